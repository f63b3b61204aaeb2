/*
 * Builds a modal update prompt: a full-screen dimmed frame with a rounded card centred in it. The
 * card shows the logo, a title, the body, an optional gold note, and a row with the agree and
 * later buttons. The frame is clickable, so touches stop there and never reach the views
 * underneath. Each button runs its callback. The caller attaches `view` and then calls focus() to
 * put focus on the agree button.
 */
package id.altavik.tv

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import kotlin.math.min

/** Dialog konfirmasi pembaruan. */
class UpdatePrompt(
    context: Context,
    title: String,
    body: String,
    note: String?,
    yes: String,
    later: String,
    onYes: () -> Unit,
    onLater: () -> Unit,
) {
    /**
     * An alpha of 170 out of 255 dims the background more strongly than the side menu's scrim.
     */
    val view: FrameLayout = FrameLayout(context).apply {
        setBackgroundColor(Color.argb(170, 0, 0, 0))
        // Blok sentuh ke tampilan di bawah, seperti modal.
        isClickable = true
    }

    private val yesButton: Button

    init {
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            background = rounded(Palette.BACKGROUND, context.dp(20))
            setPadding(context.dp(44), context.dp(32), context.dp(44), context.dp(32))
            elevation = context.dp(12).toFloat()
        }
        card.addView(logoChip(context), LinearLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        card.addView(textView(context, title, 30f, Palette.TEXT, true).apply {
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = context.dp(20)
        })
        card.addView(textView(context, body, 20f, Palette.MUTED).apply {
            gravity = Gravity.CENTER
            setLineSpacing(0f, 1.15f)
        }, LinearLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = context.dp(10)
        })
        // With a null note, no view is added and the button row follows the body directly.
        if (note != null) {
            card.addView(textView(context, note, 17f, Palette.GOLD).apply {
                gravity = Gravity.CENTER
                setLineSpacing(0f, 1.15f)
            }, LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = context.dp(12)
            })
        }
        // Only the agree button is kept as a field, because focus() needs it; the later button
        // stays local.
        yesButton = button(context, yes, onYes)
        val laterButton = button(context, later, onLater)
        card.addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            addView(yesButton, LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))
            addView(laterButton, LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
                // The left margin sets a 20-unit gap between the two buttons, with agree on the
                // left.
                leftMargin = context.dp(20)
            })
        }, LinearLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = context.dp(26)
        })
        // Lebar kartu: maks 700 dp atau 80% lebar layar.
        val cardWidth = min(context.dp(700), (context.resources.displayMetrics.widthPixels * 0.8f).toInt())
        // On a 1920-pixel-wide screen, 80% is 1536, so the card is 1536 pixels wide unless dp(700)
        // is smaller. Its height follows its content.
        view.addView(card, FrameLayout.LayoutParams(cardWidth, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    /** Lempar fokus ke tombol setuju. */
    fun focus() {
        // Posting waits until the button is attached before requesting focus.
        yesButton.post { yesButton.requestFocus() }
    }
}
