/*
 * Window insets of a design's surface, in pixels and in layout direction (start and end rather
 * than left and right), read by the data-binding layouts as padding.
 */
package com.belnovo.diodos.design.ui

data class Insets(
    @JvmField val start: Int,
    @JvmField val top: Int,
    @JvmField val end: Int,
    @JvmField val bottom: Int,
) {
    companion object {
        @JvmField
        val EMPTY = Insets(0, 0, 0, 0)
    }
}
