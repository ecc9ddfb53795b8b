/*
 * The commit that ends a liquid tap animation of the bottom navigation once its bubble has
 * settled (ProxyFragmentFrameCallback, phase 3): run at once or handed to the blur container's
 * backdrop handoff. A commit whose generation is no longer the controller's was cancelled meanwhile
 * (cancelPendingBubbleHandoff) and does nothing.
 */
package com.belnovo.diodos.activity

import com.belnovo.diodos.navigation.ModernBottomNavigationController

class NavigationBubbleCommit(
    private val generation: Int,
    private val controller: ModernBottomNavigationController
) : () -> Unit {
    override fun invoke() {
        if (controller.bubbleGeneration != generation) return
        // The pill rests on the selected tab and the bubble effect is taken down.
        val selected = controller.currentSelectedIndex
        if (selected >= 0) controller.pillDrawable?.setPositionImmediate(selected.toFloat())
        controller.pillDrawable?.endDrag()
        controller.clearBubbleEffect()
    }
}
