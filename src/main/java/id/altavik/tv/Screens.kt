/*
 * Shared view builders that screens compose in code, with no XML layouts: a dp-to-pixel converter,
 * styled text, rounded backgrounds, the logo chip and a focus-aware button. The converter
 * truncates its result, so at density 1.5, `dp(5)` gives 7.
 */
package id.altavik.tv

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT as WRAP
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

// --- View helpers. ---

fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

/**
 * `sizeSp` goes to `textSize`, which reads it as sp. Bold is applied on top of the view's current
 * typeface.
 */
fun textView(context: Context, text: CharSequence, sizeSp: Float, color: Int = Palette.TEXT, bold: Boolean = false): TextView =
    TextView(context).apply {
        this.text = text
        textSize = sizeSp
        setTextColor(color)
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

fun rounded(color: Int, radiusPx: Int): GradientDrawable =
    GradientDrawable().apply {
        setColor(color)
        cornerRadius = radiusPx.toFloat()
    }

/** The app's logo on a white rounded chip. */
fun logoChip(context: Context): View =
    LinearLayout(context).apply {
        background = rounded(Color.WHITE, context.dp(12))
        setPadding(context.dp(12), context.dp(6), context.dp(12), context.dp(6))
        addView(ImageView(context).apply {
            setImageResource(R.drawable.logo)
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
        }, LinearLayout.LayoutParams(WRAP, context.dp(34)))
    }

fun button(context: Context, text: String, onClick: () -> Unit): Button =
    Button(context).apply {
        this.text = text
        isAllCaps = false
        textSize = 20f
        setPadding(context.dp(28), context.dp(14), context.dp(28), context.dp(14))
        // The focused entry must come first, because a state list uses the first entry that
        // matches and the empty array matches every state. A focused button shows dark text on
        // gold; otherwise it shows white text on the card colour.
        setTextColor(ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf()),
            intArrayOf(Palette.BACKGROUND, Palette.TEXT),
        ))
        // Uses the same first-match order as the text colours. Swapping the entries would hide the
        // focus highlight that the remote's focus movement depends on.
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), rounded(Palette.GOLD, context.dp(12)))
            addState(intArrayOf(), rounded(Palette.CARD, context.dp(12)))
        }
        setOnClickListener { onClick() }
    }
