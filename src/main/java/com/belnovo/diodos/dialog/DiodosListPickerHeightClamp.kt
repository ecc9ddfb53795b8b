/*
 * Runnable that shrinks a NestedScrollView to maxHeight when its current height is larger, and
 * leaves smaller views unchanged.
 */
package com.belnovo.diodos.dialog

import androidx.core.widget.NestedScrollView

/**
 * Caps the scroll view's height at [maxHeight] once its measured height exceeds it.
 */
internal class DiodosListPickerHeightClamp(
    private val view: NestedScrollView,
    private val maxHeight: Int,
) : Runnable {
    override fun run() {
        // Reads the laid-out height, which is zero before layout, so no clamp happens then.
        val h = view.height
        if (h > maxHeight) {
            view.layoutParams = view.layoutParams.apply { height = maxHeight }
        }
    }
}
