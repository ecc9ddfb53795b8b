/*
 * Holds a two-color card gradient and turns it into a GradientDrawable, either an oval or a
 * rectangle with optional rounded corners.
 */
package com.belnovo.diodos.view.cards.base

import android.graphics.drawable.GradientDrawable

/**
 * Gradient colors for a card, from [start] to [end].
 */
data class CardTheme(
    val start: Int,
    val end: Int
) {
    fun toDrawable(cornerRadius: Float = 0f, oval: Boolean = false): GradientDrawable {
        // BR_TL puts start at the bottom-right corner and end at the top-left.
        return GradientDrawable(GradientDrawable.Orientation.BR_TL, intArrayOf(start, end)).apply {
            shape = if (oval) GradientDrawable.OVAL else GradientDrawable.RECTANGLE
            // Corner radius only applies to rectangles
            if (!oval) {
                this.cornerRadius = cornerRadius
            }
        }
    }
}
