/*
 * Runs a group's expand or collapse once the host's next pre-draw comes, after the layout that
 * GroupClickListener requested. It measures the card, collects the parent rows below it, and
 * drives a ValueAnimator that feeds progress into the adapter's applyProgress, easing the height
 * and the expand icons' rotation on two timelines. A scroll of the parent list snaps the animation
 * to its target through ScrollSnapListener, and ExpandCollapseAnimatorListener settles it when the
 * animator ends.
 */
package com.belnovo.diodos.adapter

import android.animation.ValueAnimator
import android.graphics.Rect
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView

/**
 * Takes every value it needs at scheduling time and reads the view sizes only when it runs, so
 * the heights reflect the layout at that moment. layoutHost is the view whose pre-draw starts it:
 * the parent list, or the card itself when the card has no parent list.
 */
internal class ExpandCollapsePreDrawListener(
    private val layoutHost: View,
    private val state: ProxyGroupAdapter.GroupAnimationState,
    private val generation: Int,
    private val adapter: ProxyGroupAdapter,
    private val recyclerView: RecyclerView,
    private val cardView: MaterialCardView,
    private val divider: View,
    private val parentRecyclerView: RecyclerView?,
    private val currentPosition: Int,
    private val targetProgress: Float,
    private val holder: ProxyGroupAdapter.ViewHolder,
    private val rapidTap: Boolean,
    private val expandIcon: ImageView,
    private val expandIconVertical: ImageView
) : Runnable {
    override fun run() {
        if (state.generation != generation) return
        // Generation alone is not enough here: if the holder was rebound and a new state was
        // stored for this list, this runnable belongs to the old binding.
        if (adapter.groupAnimationStates[recyclerView] !== state) return

        // For example, a 400px card with a 300px list and a 2px divider gives endHeight 302
        // and stableHeight 98, which is the part of the card that stays visible when the group
        // is collapsed.
        val startHeight = cardView.height
        val endHeight = maxOf(0, recyclerView.height + divider.height)
        val stableHeight = maxOf(0, startHeight - endHeight)

        // Drop views that are no longer children of the parent list, then collect the rows below
        state.itemsBelow.removeAll { it.parent !== parentRecyclerView }
        // Rows are tested with isPositionBelowAnimatedRow against currentPosition, and the !in
        // check keeps a view from being added twice when it survived the pruning above.
        if (parentRecyclerView != null && currentPosition >= 0) {
            val childCount = parentRecyclerView.childCount
            for (index in 0 until childCount) {
                val child = parentRecyclerView.getChildAt(index)
                if (adapter.isPositionBelowAnimatedRow(currentPosition, parentRecyclerView.getChildAdapterPosition(child), parentRecyclerView)
                    && child !in state.itemsBelow
                ) {
                    state.itemsBelow.add(child)
                }
            }
        }

        // Clamped because progress may have been written outside 0..1 after construction.
        val startProgress = state.progress.coerceIn(0f, 1f)
        val distance = kotlin.math.abs(targetProgress - startProgress)

        // A remaining distance under 0.001 finishes straight away, with no animator and no
        // scroll listener.
        if (distance < 0.001f) {
            adapter.finishInteractiveGroupAnimation(targetProgress, generation, state, holder)
            return
        }

        // Any scroll of the parent during the animation jumps straight to the target. The old
        // listener is removed first so that only one snap listener per state is ever attached.
        if (parentRecyclerView != null) {
            adapter.removeParentScrollSnapListener(state)
            val snapListener = ScrollSnapListener(targetProgress, generation, state, holder, adapter)
            parentRecyclerView.addOnScrollListener(snapListener)
            state.scrollSnapParent = parentRecyclerView
            state.scrollSnapListener = snapListener
        }

        val speedMultiplier = if (rapidTap) 0.65f else 1f
        // Duration scales with the remaining distance: a full toggle takes 350ms, or 227ms on
        // a rapid tap (350 × 0.65 = 227.5, truncated). A 0.1 distance would give 35ms, so it
        // is raised to the 70ms floor.
        val duration = (EXPAND_COLLAPSE_DURATION_MS * distance * speedMultiplier).toLong().coerceIn(70, EXPAND_COLLAPSE_DURATION_MS)
        val startRotation = expandIcon.rotation
        val startRotationVertical = expandIconVertical.rotation
        val endRotation = 90f * targetProgress
        // Capped by duration so the icon never outlasts the height change. For a full rapid
        // tap this gives 195ms against 227ms; for a 0.1 distance, 30ms becomes 70ms. The
        // coerceIn range is valid because duration is already at least 70.
        val rotationDuration = (ICON_ROTATION_DURATION_MS * distance * speedMultiplier).toLong().coerceIn(70, duration)

        val width = cardView.width
        // Built once and passed to every frame; it is the header-only clip area.
        val contractedRect = Rect(0, 0, width, stableHeight)
        // Applying the start progress before the animator starts means the first drawn frame
        // already matches where the previous animation stopped.
        adapter.applyProgress(state, contractedRect, stableHeight, endHeight, cardView, recyclerView, divider, parentRecyclerView, currentPosition, startProgress)

        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = duration
        // The animator stays linear because easing is applied by hand below, which lets the
        // same raw fraction also drive the separate rotation timeline.
        animator.interpolator = LinearInterpolator()
        animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(anim: ValueAnimator) {
                if (state.generation != generation) return
                val primaryFraction = anim.animatedFraction
                val primaryProgress = startProgress + (targetProgress - startProgress) * ProxyGroupAdapter.SYNC_INTERPOLATOR.getInterpolation(primaryFraction)
                adapter.applyProgress(state, contractedRect, stableHeight, endHeight, cardView, recyclerView, divider, parentRecyclerView, currentPosition, primaryProgress)

                // Maps the animator fraction onto the shorter rotation timeline. With 350ms
                // and 300ms, fraction 0.5 gives 175/300 ≈ 0.58, and rotation reaches 1 at
                // fraction ≈ 0.86, then holds.
                val rotationFraction = (primaryFraction * duration / rotationDuration).coerceIn(0f, 1f)
                val iconProgress = ProxyGroupAdapter.SPRING_INTERPOLATOR.getInterpolation(rotationFraction)
                // Starting from the icon's current rotation lets an interrupted toggle
                // continue from wherever the icon had turned to, instead of snapping back.
                expandIcon.rotation = startRotation + (endRotation - startRotation) * iconProgress
                expandIconVertical.rotation = startRotationVertical + (endRotation - startRotationVertical) * iconProgress
            }
        })
        animator.addListener(ExpandCollapseAnimatorListener(targetProgress, generation, state, holder, adapter))
        // Stored so that a snap can end it early.
        state.animator = animator
        animator.start()
    }

    companion object {
        private const val EXPAND_COLLAPSE_DURATION_MS = 350L
        private const val ICON_ROTATION_DURATION_MS = 300L
    }
}
