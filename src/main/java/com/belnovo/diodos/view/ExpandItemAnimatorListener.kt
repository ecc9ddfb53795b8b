/*
 * Cleans up when a height animation ends. For classId 0 the view keeps its visibility. Any other
 * classId hides the view and resets it. Both paths restore WRAP_CONTENT and drop the view from
 * heightAnimators.
 */
package com.belnovo.diodos.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.view.ViewGroup

class ExpandItemAnimatorListener (
    private val view: View,
    private val controller: PosterDashboardController,
    private val classId: Int
) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animator: Animator) {
        when (classId) {
            0 -> {
                val layoutParams = view.layoutParams
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                view.layoutParams = layoutParams
                controller.heightAnimators.remove(view)
            }
            else -> {
                // Hidden before its height returns to WRAP_CONTENT, so it never shows at full
                // size. Alpha and translation are reset so the next show starts from a known
                // state.
                view.visibility = View.GONE
                val layoutParams = view.layoutParams
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                view.layoutParams = layoutParams
                view.alpha = 0f
                view.translationY = 0f
                controller.heightAnimators.remove(view)
                // Runs after the view is GONE, so the divider check sees the final visibility.
                controller.updateLastDividerVisibility()
            }
        }
    }
}
