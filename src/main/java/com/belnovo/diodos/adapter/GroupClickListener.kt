/*
 * Handles taps on a group card. Kind 0 toggles the group between expanded and collapsed: it saves
 * the new state in shared preferences, binds the proxies list when opening, resets the shared
 * GroupAnimationState and bumps its generation, and pauses the parent list's item animator. It
 * then estimates the list's full height to size extra layout space in the parent's layout manager,
 * and starts the animation from a one-shot pre-draw listener. Any other kind passes the group and
 * card view to onProxyGroupClick when that callback is set.
 */
package com.belnovo.diodos.adapter

import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.core.view.OneShotPreDrawListener
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.model.ProxyGroup
import com.belnovo.diodos.view.ProxyListLayoutManager
import com.google.android.material.card.MaterialCardView

internal class GroupClickListener(val adapter: ProxyGroupAdapter, val group: ProxyGroup, val holder: ProxyGroupAdapter.ViewHolder, val kind: Int) : View.OnClickListener {
    override fun onClick(view: View): Unit {
        when (kind) {
            0 -> {
                val currentGroupName: String = group.name
                // Taps are ignored while a different group is still animating
                if (!adapter.animatingGroupNames.any { it != currentGroupName }) {
                    // isExpanded is the state before this tap, so the preference key
                    // "expanded_group_<name>" is written with its inverse.
                    val isExpanded: Boolean = adapter.isGroupExpanded(currentGroupName)
                    adapter.sharedPreferences.edit().putBoolean("expanded_group_" + currentGroupName, !isExpanded).apply()
                    if (!isExpanded) {
                        // The group is looked up by name in the adapter's current list so the
                        // freshest data is bound; if no group matches, binding is skipped.
                        val targetGroup: ProxyGroup? = adapter.proxyGroups.firstOrNull { g -> g.name == currentGroupName }
                        if (targetGroup != null) adapter.bindNodeAdapter(holder, targetGroup)
                    }
                    val proxiesRecyclerView: RecyclerView = holder.proxiesRecyclerView
                    val itemCard: MaterialCardView = holder.itemView as MaterialCardView
                    val targetProgress: Float = if (!isExpanded) 1.0f else 0.0f
                    val wasVisible: Boolean = proxiesRecyclerView.visibility == View.VISIBLE
                    // State is keyed by the proxies RecyclerView; a new entry starts at progress 1
                    // if the list is already visible, else 0, so animation begins from what is on
                    // screen.
                    val state: ProxyGroupAdapter.GroupAnimationState = adapter.groupAnimationStates.getOrPut(proxiesRecyclerView) { ProxyGroupAdapter.GroupAnimationState(if (wasVisible) 1.0f else 0.0f) }
                    state.groupName = currentGroupName
                    state.targetProgress = targetProgress
                    state.snapScheduled = false
                    val now: Long = SystemClock.uptimeMillis()
                    // Rapid means the last tap on this list came at most 280 ms ago; taps at 1000
                    // and 1250 ms differ by 250, so the second is rapid. The first tap never is,
                    // since lastTapUptime starts at 0.
                    val isRapid: Boolean = state.lastTapUptime > 0L && now - state.lastTapUptime <= 280L
                    state.lastTapUptime = now
                    // Callbacks holding an older generation see a mismatch and do nothing, so a
                    // new tap supersedes any pending work from the previous one.
                    val generation: Int = ++state.generation
                    // Listeners are removed before cancel so the old animator's cancel and end
                    // callbacks do not act on the state now being reset.
                    if (state.animator != null) state.animator!!.removeAllListeners()
                    if (state.animator != null) state.animator!!.cancel()
                    state.animator = null
                    proxiesRecyclerView.animate().cancel()
                    holder.expandIcon.animate().cancel()
                    holder.expandIconVertical.animate().cancel()
                    holder.divider.animate().cancel()
                    // These sets mark the list and group as busy; the check above reads
                    // animatingGroupNames to reject taps on other groups.
                    adapter.animatingViews.add(proxiesRecyclerView)
                    adapter.animatingGroupNames.add(currentGroupName)
                    itemCard.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                    proxiesRecyclerView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                    holder.expandIcon.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                    holder.expandIconVertical.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                    holder.divider.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                    // When the card's parent is not a RecyclerView this is null, the position
                    // becomes NO_POSITION and the card itself becomes the layout host.
                    val parentRecyclerView: RecyclerView? = itemCard.getParent() as? RecyclerView
                    state.parentRecyclerView = parentRecyclerView
                    // Item animations of the parent list are paused while the group animates
                    if (parentRecyclerView != null && !state.parentItemAnimatorSuspended) {
                        // One suspension is shared per parent list with a use count: the first
                        // group stores the original itemAnimator and clears it, and later groups
                        // only add to the count. The flag stops a repeated tap on the same group
                        // from counting twice.
                        val suspension: ProxyGroupAdapter.ParentItemAnimatorSuspension? = adapter.parentItemAnimatorSuspensions[parentRecyclerView]
                        if (suspension != null) {
                            suspension.useCount++
                        } else {
                            adapter.parentItemAnimatorSuspensions[parentRecyclerView] = ProxyGroupAdapter.ParentItemAnimatorSuspension(parentRecyclerView.itemAnimator)
                            parentRecyclerView.itemAnimator = null
                        }
                        state.parentItemAnimatorSuspended = true
                    }
                    val position: Int = if (parentRecyclerView != null) parentRecyclerView.getChildAdapterPosition(itemCard) else RecyclerView.NO_POSITION
                    state.currentPosition = position
                    val proxyAdapter: ProxyAdapter? = proxiesRecyclerView.adapter as? ProxyAdapter
                    // The count is 0 when the list's adapter is not a ProxyAdapter, which gives
                    // zero rows.
                    val proxyItemCount: Int = if (proxyAdapter != null) proxyAdapter._proxies.size else 0
                    var columnCount: Int = adapter._columnCount
                    if (columnCount < 1) columnCount = 1
                    // Rows are rounded up: 10 proxies in 3 columns give (10 + 2) / 3 = 4 rows.
                    // Column count was clamped to at least 1 above, so this never divides by zero.
                    val rowCount: Int = if (columnCount != 1) (proxyItemCount + columnCount - 1) / columnCount else proxyItemCount
                    val density: Float = proxiesRecyclerView.resources.displayMetrics.density
                    // Each row is estimated at 56 dp in a single column and 88 dp in a grid; at
                    // density 2.75 that is 154 or 242 px.
                    val itemHeightPx: Int = ((if (columnCount == 1) 56 else 88) * density).toInt()
                    val dividerHeight: Int = Math.max(holder.divider.height, (1 * density).toInt())
                    // Estimated full height: with no padding, a 3 px divider and 4 rows of 242 px
                    // this is 3 + 968 = 971 px.
                    val targetRecyclerHeight: Int = proxiesRecyclerView.paddingTop + proxiesRecyclerView.paddingBottom + dividerHeight + rowCount * itemHeightPx
                    // Taking the larger of the estimate and the current height plus divider keeps
                    // a collapse from a taller list covered too.
                    val lookaheadHeight: Int = Math.max(targetRecyclerHeight, proxiesRecyclerView.height + holder.divider.height)
                    val prefetchManager: ProxyListLayoutManager? = if (parentRecyclerView != null) parentRecyclerView.layoutManager as? ProxyListLayoutManager else null
                    // Extra layout space lets the parent lay out the items below the group during the animation
                    if (prefetchManager != null && parentRecyclerView != null) {
                        var needsExtraSpace = false
                        val parentAdapter = parentRecyclerView.adapter
                        if (parentAdapter != null) {
                            val itemCount: Int = parentAdapter.itemCount
                            // Applies only when the group is not the last item; the loop skips
                            // past items that already have a bound holder to find the first one
                            // without a view.
                            if (itemCount > 0 && position != RecyclerView.NO_POSITION && position < itemCount - 1) {
                                var nextPosition: Int = position + 1
                                while (nextPosition < itemCount && parentRecyclerView.findViewHolderForAdapterPosition(nextPosition) != null) {
                                    nextPosition++
                                }
                                // An unbound item below means extra space is needed. Otherwise,
                                // when expanding, it is needed only if the estimate exceeds the
                                // room below the card: with parent bottom 2000 and card bottom
                                // 1500 there are 500 px, and 971 > 500.
                                if (nextPosition < itemCount) {
                                    needsExtraSpace = true
                                } else if (!isExpanded) {
                                    val expandedHolder: RecyclerView.ViewHolder? = parentRecyclerView.findViewHolderForAdapterPosition(position)
                                    if (expandedHolder != null) {
                                        val expandedBottom: Int = expandedHolder.itemView.bottom
                                        val parentVisibleBottom: Int = parentRecyclerView.height - parentRecyclerView.paddingBottom
                                        needsExtraSpace = lookaheadHeight > parentVisibleBottom - expandedBottom
                                    }
                                }
                            }
                        }
                        if (needsExtraSpace) {
                            // Extra space is the larger of parent height plus lookahead and twice
                            // the parent height: with 2000 and 971 that is max(2971, 4000) = 4000,
                            // never below zero.
                            var extraHeight: Int = parentRecyclerView.height * 2
                            if (extraHeight < 0) extraHeight = 0
                            var extraSpace: Int = Math.max(parentRecyclerView.height + lookaheadHeight, extraHeight)
                            if (extraSpace < 0) extraSpace = 0
                            if (prefetchManager.animationExtraLayoutSpace != extraSpace) {
                                prefetchManager.animationExtraLayoutSpace = extraSpace
                                // A layout request cannot be made during a layout pass, so it is
                                // posted as RecyclerRunnable kind 1, which only requests layout.
                                if (parentRecyclerView.isComputingLayout) {
                                    parentRecyclerView.post(RecyclerRunnable(parentRecyclerView, 1))
                                } else {
                                    parentRecyclerView.requestLayout()
                                }
                            }
                        } else if (prefetchManager.animationExtraLayoutSpace != 0) {
                            prefetchManager.animationExtraLayoutSpace = 0
                            if (parentRecyclerView.isComputingLayout) {
                                parentRecyclerView.post(RecyclerRunnable(parentRecyclerView, 1))
                            } else {
                                parentRecyclerView.requestLayout()
                            }
                        }
                    }
                    // Both views are shown even when collapsing, so the coming layout and pre-draw
                    // pass include them.
                    proxiesRecyclerView.setVisibility(View.VISIBLE)
                    holder.divider.setVisibility(View.VISIBLE)
                    val layoutHost: ViewGroup = parentRecyclerView ?: itemCard
                    // The listener runs once just before the host's next draw, after the layouts
                    // requested above, and carries the generation so a later tap can void it.
                    OneShotPreDrawListener.add(layoutHost, ExpandCollapsePreDrawListener(layoutHost, state, generation, adapter, proxiesRecyclerView, itemCard, holder.divider, parentRecyclerView, position, targetProgress, holder, isRapid, holder.expandIcon, holder.expandIconVertical))
                }
            }
            else -> adapter.onProxyGroupClick?.invoke(group, holder.itemView)
        }
    }
}
