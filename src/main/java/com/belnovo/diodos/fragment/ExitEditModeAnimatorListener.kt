/*
 * Runs cleanup on the shared DashboardNewFragment state when an edit-mode exit animation ends,
 * with the kind of cleanup chosen by classId.
 */
package com.belnovo.diodos.fragment

import android.view.View

internal class ExitEditModeAnimatorListener(
    private val fragment: DashboardNewFragment,
    private val classId: Int
) : android.animation.Animator.AnimatorListener {

    override fun onAnimationStart(animation: android.animation.Animator) {}

    /**
     * A classId of 0 only hides the edit-mode hint. A classId of 1 clears isEditModeAnimating and
     * both stored animators. Any other value does the same and first resets the RecyclerView
     * bottom margin to 0.
     */
    override fun onAnimationEnd(animation: android.animation.Animator) {
        when (classId) {
            0 -> fragment.editModeHint.visibility = View.GONE
            1 -> {
                fragment.isEditModeAnimating = false
                fragment.currentCardsAnimator = null
                fragment.currentHintAnimator = null
            }
            else -> {
                fragment.adjustRecyclerViewBottomMargin(0f)
                fragment.isEditModeAnimating = false
                fragment.currentCardsAnimator = null
                fragment.currentHintAnimator = null
            }
        }
    }

    override fun onAnimationCancel(animation: android.animation.Animator) {}

    override fun onAnimationRepeat(animation: android.animation.Animator) {}
}
