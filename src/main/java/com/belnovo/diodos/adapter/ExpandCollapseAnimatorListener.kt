/*
 * Finishes a group's expand or collapse animation when its animator ends by passing the target
 * progress, generation, state and holder to the adapter.
 */
package com.belnovo.diodos.adapter

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

internal class ExpandCollapseAnimatorListener(
    private val targetProgress: Float,
    private val generation: Int,
    private val state: ProxyGroupAdapter.GroupAnimationState,
    private val holder: ProxyGroupAdapter.ViewHolder,
    private val adapter: ProxyGroupAdapter
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        // A newer animation has changed the generation, so this stale end is ignored and does not
        // clear the newer animator.
        if (state.generation != generation) {
            return
        }

        state.animator = null
        adapter.finishInteractiveGroupAnimation(targetProgress, generation, state, holder)
    }
}
