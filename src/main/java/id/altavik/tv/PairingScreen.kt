/*
 * Builds a two-column pairing layout once, in the initializer of `view`: on the left a logo, a
 * title, a subtitle and three numbered steps, and on the right a card with the pairing code, a
 * status line, an expiry note and a QR code of `registerUrl`. The same initializer assigns the two
 * fields `codeView` and `statusView`. Callers then change only those two views, through `showCode`
 * and `showStatus`. As with any Android view, these updates belong on the main thread.
 */
package id.altavik.tv

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT as MATCH
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT as WRAP
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The pairing screen: the box's pairing code plus a QR code, and three numbered steps.
 */
class PairingScreen(context: Context, registerUrl: String) {

    /**
     * Assigned inside the `apply` block of `view` below. Kotlin accepts this because `apply` is
     * inline and runs its block exactly once. These declarations must stay above `view`, because
     * property initializers run in order.
     */
    private val codeView: TextView
    private val statusView: TextView

    val view: View = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(Palette.BACKGROUND)
        setPadding(context.dp(56), context.dp(40), context.dp(56), context.dp(40))

        // Left: identity + the steps
        val left = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }
        left.addView(logoChip(context), LinearLayout.LayoutParams(WRAP, WRAP).apply {
            bottomMargin = context.dp(12)
        })
        left.addView(textView(context, context.getString(R.string.pairing_title), 34f, Palette.TEXT, bold = true))
        left.addView(textView(context, context.getString(R.string.pairing_subtitle), 20f,
            color = Palette.MUTED), LinearLayout.LayoutParams(WRAP, WRAP).apply {
            topMargin = context.dp(4)
            bottomMargin = context.dp(20)
        })
        for ((i, step) in listOf(
            context.getString(R.string.pairing_step1, registerUrl.removePrefix("https://")),
            context.getString(R.string.pairing_step2),
            context.getString(R.string.pairing_step3),
        ).withIndex()) {
            left.addView(stepRow(context, i + 1, step), LinearLayout.LayoutParams(MATCH, WRAP).apply {
                bottomMargin = context.dp(14)
            })
        }
        // Both columns get zero width, so they split the free space by weight. The 48dp left
        // margin of the right column is taken off first. With 900px free, the left column gets
        // 1.25/2.25, about 500px, and the right gets about 400px.
        addView(left, LinearLayout.LayoutParams(0, WRAP, 1.25f))

        // Right: the code card
        val right = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            background = rounded(Palette.CARD, context.dp(20))
            setPadding(context.dp(28), context.dp(24), context.dp(28), context.dp(24))
        }
        right.addView(textView(context, context.getString(R.string.pairing_code_label), 18f,
            color = Palette.MUTED))
        // Shows this placeholder until `showCode` is called. The monospace bold face and single
        // line keep every group the same width, so the card does not jump when the code arrives.
        codeView = textView(context, "··· ···", 48f, Palette.GOLD, bold = true).apply {
            maxLines = 1
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            letterSpacing = 0.08f
            gravity = Gravity.CENTER
        }
        right.addView(codeView)
        statusView = textView(context, context.getString(R.string.pairing_waiting), 18f).apply {
            gravity = Gravity.CENTER
        }
        right.addView(statusView, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = context.dp(4) })
        right.addView(textView(context, context.getString(R.string.pairing_expiry), 14f, color = Palette.MUTED).apply {
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(WRAP, WRAP).apply { bottomMargin = context.dp(18) })

        // The QR code of the registration address.
        val qrSize = context.dp(150)
        // The bitmap is requested at the same pixel size as the view's layout size. This means it
        // is normally shown without rescaling.
        val qr = ImageView(context).apply {
            setImageBitmap(QrCode.bitmap(registerUrl, qrSize))
        }
        right.addView(qr, LinearLayout.LayoutParams(qrSize, qrSize))
        right.addView(textView(context, context.getString(R.string.pairing_qr_caption), 14f,
            color = Palette.MUTED), LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = context.dp(6) })

        addView(right, LinearLayout.LayoutParams(0, WRAP, 1f).apply { leftMargin = context.dp(48) })
    }

    /**
     * Splits the code into groups of three from the left. For example, "123456" becomes "123 456"
     * and "1234567" becomes "123 456 7". An empty code clears the text.
     */
    fun showCode(code: String) {
        // Shown in groups of three.
        codeView.text = code.chunked(3).joinToString(" ")
    }

    fun showStatus(text: String) {
        statusView.text = text
    }

    /**
     * Builds one step row: a 36dp gold circle holding the number, then the text. The text has
     * weight 1, so long steps wrap beside the badge instead of pushing it away. `Gravity.TOP`
     * keeps the badge level with the first line.
     */
    private fun stepRow(context: Context, number: Int, text: String): View =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.TOP
            addView(textView(context, number.toString(), 20f, Palette.BACKGROUND, bold = true).apply {
                gravity = Gravity.CENTER
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Palette.GOLD)
                }
            }, LinearLayout.LayoutParams(context.dp(36), context.dp(36)))
            addView(textView(context, text, 21f).apply {
                setLineSpacing(0f, 1.15f)
                setPadding(0, 0, 0, context.dp(6))
            }, LinearLayout.LayoutParams(0, WRAP, 1f).apply { leftMargin = context.dp(16) })
        }
}
