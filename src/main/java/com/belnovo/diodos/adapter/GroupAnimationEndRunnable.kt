/*
 * Finishes a group's expand or collapse animation by snapping the views and the shared state to
 * the nearer end, then hands off to the adapter's completion step and requests layout on the given
 * list.
 */
package com.belnovo.diodos.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView

internal class GroupAnimationEndRunnable(val state: ProxyGroupAdapter.GroupAnimationState, val generation: Int, val adapter: ProxyGroupAdapter, val holder: ProxyGroupAdapter.ViewHolder, val endProgress: Float, val view: RecyclerView?) : Runnable {
    override fun run(): Unit {
        // Runs only if no newer tap has bumped the generation; otherwise a later animation owns
        // the state and this does nothing.
        if (state.generation == generation) {
            if (state.animator != null) state.animator!!.removeAllListeners()
            if (state.animator != null) state.animator!!.cancel()
            state.animator = null
            adapter.removeParentScrollSnapListener(state)
            val itemCard: MaterialCardView = holder.itemView as MaterialCardView
            // End progress rounds to the nearer end: 0.6 finishes expanded with icons at 90
            // degrees, and 0.4 finishes collapsed with the list and divider gone and icons at 0.
            val finalExpanded: Boolean = endProgress >= 0.5f
            state.progress = if (finalExpanded) 1.0f else 0.0f
            state.siblingTranslationY = 0.0f
            itemCard.setClipBounds(null)
            holder.expandIcon.setRotation(if (finalExpanded) 90.0f else 0.0f)
            holder.expandIconVertical.setRotation(if (finalExpanded) 90.0f else 0.0f)
            val proxiesToFinish: View = holder.proxiesRecyclerView
            val dividerToFinish: View = holder.divider
            if (finalExpanded) {
                proxiesToFinish.setVisibility(View.VISIBLE)
                dividerToFinish.setVisibility(View.VISIBLE)
            } else {
                proxiesToFinish.setVisibility(View.GONE)
                dividerToFinish.setVisibility(View.GONE)
            }
            // Alpha and scale are reset to 1 in both cases so the next expand starts from a normal
            // appearance.
            proxiesToFinish.setAlpha(1.0f)
            proxiesToFinish.setScaleY(1.0f)
            dividerToFinish.setAlpha(1.0f)
            adapter.completeInteractiveGroupAnimation(holder, state)
            if (view != null) view.requestLayout()
        }
    }
}
