/*
 * Fixed UI colours, parsed once when the object is first used and shared by the screen helpers.
 */
package id.altavik.tv

import android.graphics.Color

/**
 * The TV's own UI colours.
 */
object Palette {
    val BACKGROUND = Color.parseColor("#052E23")
    val CARD = Color.parseColor("#0B3B2E")
    val GOLD = Color.parseColor("#FFD050")
    val TEXT = Color.WHITE
    val MUTED = Color.parseColor("#B7D3C8")
}
