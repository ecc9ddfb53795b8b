/*
 * Passes each frame's animated Float to adjustRecyclerViewBottomMargin, so the margin follows the
 * animator. Both kinds behave the same. The animator must produce Float values, or the cast
 * throws.
 */
package com.belnovo.diodos.fragment

import android.animation.ValueAnimator

class BottomMarginUpdateListener(private val fragment: DashboardNewFragment, private val kind: Int) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        when (kind) {
            0 -> {
                val floatValue = animator.animatedValue as Float
                fragment.adjustRecyclerViewBottomMargin(floatValue)
            }
            else -> {
                val floatValue = animator.animatedValue as Float
                fragment.adjustRecyclerViewBottomMargin(floatValue)
            }
        }
    }
}
