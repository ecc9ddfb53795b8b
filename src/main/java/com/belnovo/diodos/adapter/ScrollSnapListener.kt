/*
 * Snaps a group's interactive expand or collapse animation to its target progress as soon as the
 * list starts moving.
 */
package com.belnovo.diodos.adapter

import androidx.recyclerview.widget.RecyclerView

internal class ScrollSnapListener(
    private val targetProgress: Float,
    private val generation: Int,
    private val state: ProxyGroupAdapter.GroupAnimationState,
    private val holder: ProxyGroupAdapter.ViewHolder,
    private val adapter: ProxyGroupAdapter
) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        // Both dragging and settling trigger the snap, so it fires when scrolling begins, not when
        // it stops.
        if (newState != RecyclerView.SCROLL_STATE_IDLE) {
            adapter.snapInteractiveGroupAnimation(holder, state, targetProgress, generation)
        }
    }
}
