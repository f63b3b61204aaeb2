/*
 * Builds a right-hand menu overlay: `view` is a full-screen frame holding a dimming scrim and, on
 * top of it, a fixed-width vertical panel. The panel shows the logo, title, hint, a scrollable
 * column with one button per entry, and the footer. Tapping the scrim calls onDismiss. The caller
 * attaches `view`, then calls open() to slide the panel in and focus the first button. close()
 * slides the panel out and runs its callback only once that animation ends.
 */
package id.altavik.tv

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import kotlin.math.min

/** Panel menu di sisi kanan layar. */
class SideMenu(
    context: Context,
    title: String,
    hint: String,
    footer: String,
    entries: List<Pair<String, () -> Unit>>,
    onDismiss: () -> Unit,
) {
    /**
     * Takes the smaller of dp(420) and 42% of the screen width. On a 1920-pixel-wide screen the
     * second term is 806, so the panel is 806 pixels wide unless dp(420) is smaller. open() and
     * close() reuse this width as the slide distance.
     */
    private val panelWidth = min(context.dp(420), (context.resources.displayMetrics.widthPixels * 0.42f).toInt())

    val view: FrameLayout = FrameLayout(context)
    private val panel: LinearLayout
    private val buttons: List<Button>

    init {
        // Latar belakang redup di luar panel; ketuk = tutup.
        val scrim = View(context).apply {
            // An alpha of 140 out of 255 darkens the content behind by a little over half.
            setBackgroundColor(Color.argb(140, 0, 0, 0))
            setOnClickListener { onDismiss() }
        }
        // The scrim is added before the panel, so the panel is drawn above it.
        view.addView(scrim, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Palette.BACKGROUND)
            setPadding(context.dp(28), context.dp(28), context.dp(28), context.dp(20))
            elevation = context.dp(8).toFloat()
        }
        panel.addView(logoChip(context), LinearLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        panel.addView(textView(context, title, 26f, Palette.TEXT, true), LinearLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = context.dp(16)
        })
        panel.addView(textView(context, hint, 15f, Palette.MUTED), LinearLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = context.dp(4); bottomMargin = context.dp(20)
        })

        // Buttons keep the order of `entries`, and the list is held so open() can reach the first
        // one.
        buttons = entries.map { (text, action) ->
            button(context, text, action).apply {
                // Tombol melebar satu kolom: seragam, sisi kiri-rata.
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                setPadding(context.dp(20), context.dp(12), context.dp(20), context.dp(12))
                // Both the TextView minHeight and the View minimumHeight are cleared, so the
                // 12-unit vertical padding alone sets the button height.
                minHeight = 0
                minimumHeight = 0
            }
        }
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        buttons.forEach { button ->
            list.addView(button, LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = context.dp(10) })
        }
        // A height of 0 with weight 1 gives the scroll area all the space left between the hint
        // and the footer. The footer therefore stays at the bottom, and a long entry list scrolls
        // instead of pushing it off.
        panel.addView(ScrollView(context).apply {
            isFillViewport = false
            addView(list)
        }, LinearLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        panel.addView(textView(context, footer, 14f, Palette.MUTED))

        // Gravity.END pins the panel to the right edge at full height.
        view.addView(panel, FrameLayout.LayoutParams(panelWidth, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.END))
    }

    /** Geser panel masuk & lempar fokus ke butir pertama. */
    fun open() {
        // Starts the panel exactly one panel width off the right edge, then animates it to 0 over
        // 160 ms.
        panel.translationX = panelWidth.toFloat()
        panel.animate().translationX(0f).setDuration(160).start()
        // post defers the focus request until the button is attached and laid out. With no
        // entries, nothing is focused.
        buttons.firstOrNull()?.post { buttons.first().requestFocus() }
    }

    fun close(done: () -> Unit) {
        // The slide-out takes 120 ms, and `done` runs only when it finishes.
        panel.animate().translationX(panelWidth.toFloat()).setDuration(120).withEndAction(done).start()
    }
}
