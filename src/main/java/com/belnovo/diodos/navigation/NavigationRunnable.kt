/*
 * Runs one of several deferred controller tasks, chosen by classId. Ids 0 to 2 re-run
 * adjustNavigationWidth; 3 applies a pending handoff selection; any other id attaches a backdrop
 * luminance listener to the blur container when it is a BlurredFrameLayout.
 */
package com.belnovo.diodos.navigation

import com.belnovo.diodos.util.BackdropLuminanceListener
import com.belnovo.diodos.view.BlurredFrameLayout

class NavigationRunnable(private val classId: Int, private val controller: ModernBottomNavigationController) : Runnable {
    override fun run() {
        when (classId) {
            0 -> controller.adjustNavigationWidth()
            1 -> controller.adjustNavigationWidth()
            2 -> controller.adjustNavigationWidth()
            3 -> {
                // The pending id is cleared before selecting, so a queued handoff is applied at
                // most once; with none pending, the run does nothing.
                val targetId = controller.pendingHandoffTargetItemId ?: return
                controller.pendingHandoffTargetItemId = null
                controller.setSelectedItem(targetId, true)
            }

            else -> {
                val container = controller.findBlurContainer()
                if (container is BlurredFrameLayout) {
                    container.onBackdropLuminance = BackdropLuminanceListener(4, controller)
                }
            }
        }
    }
}
