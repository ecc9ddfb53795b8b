/*
 * Drives a view's height from an integer ValueAnimator by writing each animated value into the
 * view's layout params. Every classId value takes the same path.
 */
package com.belnovo.diodos.view

import android.animation.ValueAnimator
import android.view.View

class HeightAnimatorUpdateListener(
    private val view: View,
    private val classId: Int
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animator: ValueAnimator) {
        when (classId) {
            0 -> {
                // The animator must be built with int values, because a float animator would fail
                // this cast.
                val value = animator.animatedValue as Int
                val layoutParams = view.layoutParams
                layoutParams.height = value
                // Reassigning layoutParams is what requests a new layout pass, and changing the
                // height field alone would not.
                view.layoutParams = layoutParams
            }
            1 -> {
                val value = animator.animatedValue as Int
                val layoutParams = view.layoutParams
                layoutParams.height = value
                view.layoutParams = layoutParams
            }
            else -> {
                val value = animator.animatedValue as Int
                val layoutParams = view.layoutParams
                layoutParams.height = value
                view.layoutParams = layoutParams
            }
        }
    }
}
