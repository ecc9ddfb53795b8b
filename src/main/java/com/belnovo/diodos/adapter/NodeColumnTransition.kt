/*
 * Captures where group cards and their nested node views sit before a list change, then animates
 * each one from that old place to its new one after the next layout. capture walks the visible
 * cards and each card's inner proxy list, storing card tops and node bounds keyed by adapter
 * position. playAfterLayout adds a pre-draw listener that, once layout settles, compares those
 * records with the new positions and builds one Item per moved view. A single ValueAnimator drives
 * every Item through apply, and its end listener snaps views to rest and clears the list tag that
 * holds the running animator. capture must run before the data change and playAfterLayout after
 * it.
 */
package com.belnovo.diodos.adapter

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.RectF
import android.view.View
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.meta.R

/**
 * Slides group cards and their proxy nodes from their captured positions to the positions
 * of the next layout, all driven by one spring animator.
 *
 * [groups] maps a group's adapter position to its captured top, [nodes] maps a node's key
 * (group position in the high 32 bits, node position in the low 32 bits) to its captured
 * bounds in the list.
 */
class NodeColumnTransition(
    val list: RecyclerView,
    val groups: HashMap<Int, Float>,
    val nodes: HashMap<Long, RectF>,
    val itemAnimator: RecyclerView.ItemAnimator?,
) {
    /**
     * Start pose of one animated view: translation, uniform scale and an alpha flag, all reached
     * at progress 1 and returning to neutral at progress 0.
     */
    class Item(
        val view: View,
        val fromX: Float,
        val fromY: Float,
        val fromScale: Float,
        val fromAlpha: Float,
    )

    /**
     * The work happens on a later pre-draw pass, when the new child positions exist.
     */
    fun playAfterLayout() {
        list.viewTreeObserver.addOnPreDrawListener(PreDrawListener(this))
    }

    private class PreDrawListener(private val transition: NodeColumnTransition) : ViewTreeObserver.OnPreDrawListener {
        // Waits for a pass without a pending layout, but for at most four frames.
        private var frames = 0

        override fun onPreDraw(): Boolean {
            val list = transition.list
            // The counter only increments while a layout is pending, so passes 1 to 3 return early
            // and the fourth proceeds even if a layout is still requested; returning true lets
            // each of those frames draw.
            if (list.isLayoutRequested && ++frames < 4) return true
            if (list.viewTreeObserver.isAlive) {
                list.viewTreeObserver.removeOnPreDrawListener(this)
            }
            // Puts back the constructor's item animator only when the list currently has none,
            // leaving any other animator in place.
            if (list.itemAnimator == null) {
                list.itemAnimator = transition.itemAnimator
            }
            val items = ArrayList<Item>()
            var offset = 0f

            // Group cards slide from their captured top; a card without one reuses the
            // offset of the card before it.
            val groupOffsets = HashMap<View, Float>()
            transition.forEachGroup { pos, card ->
                offset = transition.groups[pos]?.let { it - card.top.toFloat() } ?: offset
                // Cards that did not move get no Item and no entry in groupOffsets.
                if (offset != 0f) {
                    groupOffsets[card] = offset
                    items += Item(card, 0f, offset, 1f, 1f)
                }
            }

            val bounds = RectF()
            // bounds is reused across calls, and its values are copied into a new Item before the
            // next call; with mark off, positions leave out any translation still on the views.
            val collect = fun(pos: Int, index: Int, card: View, child: View) {
                transition.boundsInList(child, bounds, mark = false)
                if (bounds.bottom < 0 || bounds.top > list.height) return
                // The card's own slide offset is subtracted from the node's Y because the node
                // moves with the card's translation and would otherwise be displaced twice.
                val dropped = groupOffsets[card] ?: 0f
                // Same key layout as capture: group 2 and node 5 give 0x0000000200000005.
                val home = transition.nodes[(index.toLong() and 0xffffffffL) or (pos.toLong() shl 32)]
                if (home != null) {
                    // Example: captured width 120 over current width 100 gives 1.2; 200 over 100
                    // would be clamped to 1.25.
                    val scale = (home.width() / bounds.width().coerceAtLeast(1f)).coerceIn(0.8f, 1.25f)
                    items += Item(
                        child,
                        home.centerX() - bounds.centerX(),
                        home.centerY() - bounds.centerY() - dropped,
                        scale,
                        1f,
                    )
                } else {
                    // Node without captured bounds: fade and scale in.
                    items += Item(child, 0f, 0f, 0.94f, fromAlpha = 0f)
                }
            }

            // Only groups with a visible proxy list contribute their node views.
            transition.forEachGroup { pos, card ->
                val holder = transition.list.getChildViewHolder(card) as ProxyGroupAdapter.ViewHolder
                val proxies = holder.proxiesRecyclerView
                if (proxies.visibility == View.VISIBLE) {
                    for (slot in 0 until proxies.childCount) {
                        val child = proxies.getChildAt(slot) ?: continue
                        val index = proxies.getChildAdapterPosition(child)
                        // Children without an adapter position are skipped, so they get no Item.
                        if (index != RecyclerView.NO_POSITION) {
                            collect(pos, index, card, child)
                        }
                    }
                }
            }

            if (items.isNotEmpty()) {
                // Places every view at its start pose before this frame draws, so no view is drawn
                // at its final position first.
                for (item in items) apply(item, 1f)

                val drive = ValueAnimator.ofFloat(0f, 1f)
                drive.duration = SPRING.durationMs
                drive.interpolator = SPRING
                drive.addUpdateListener {
                    // Reverses the animated value so progress runs from 1 at the start to 0 at
                    // rest.
                    val progress = 1f - (it.animatedValue as Float)
                    for (item in items) apply(item, progress)
                }
                drive.addListener(StartDriverListener(items, transition))
                // Stores the running animator on the list under this id; StartDriverListener
                // clears it at the end.
                list.setTag(R.id.proxy_groups_recycler_view, drive)
                drive.start()
            }
            return true
        }
    }

    private class StartDriverListener(
        private val items: ArrayList<Item>,
        private val owner: NodeColumnTransition,
    ) : AnimatorListenerAdapter() {
        /**
         * Set by cancel, which ValueAnimator follows with onAnimationEnd; it keeps a cancelled run
         * from snapping views to rest.
         */
        var cancelled = false

        override fun onAnimationCancel(animation: Animator) {
            cancelled = true
        }

        override fun onAnimationEnd(animation: Animator) {
            if (!cancelled) {
                // Snap every view to rest.
                for (item in items) apply(item, 0f)
            }
            // Clears the tag only if it still holds this animator, so a newer driver stored since
            // then is kept.
            if (owner.list.getTag(R.id.proxy_groups_recycler_view) === animation) {
                owner.list.setTag(R.id.proxy_groups_recycler_view, null)
            }
        }
    }

    /**
     * Visits on-screen cards whose holder is a ProxyGroupAdapter.ViewHolder with a binding adapter
     * position and skips every other child.
     */
    fun forEachGroup(action: (position: Int, card: View) -> Unit) {
        val count = list.childCount
        for (slot in 0 until count) {
            val card = list.getChildAt(slot) ?: continue
            val holder = list.getChildViewHolder(card) as? ProxyGroupAdapter.ViewHolder ?: continue
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) action(position, card)
        }
    }

    fun boundsInList(view: View, out: RectF, mark: Boolean) {
        // Sums each ancestor's position relative to its parent, minus scroll and, with
        // [mark], plus its translation, until the list is reached.
        var left = 0f
        var top = 0f
        var current: View = view
        while (current !== list) {
            left += current.left - current.scrollX
            top += current.top - current.scrollY
            if (mark) {
                left += current.translationX
                top += current.translationY
            }
            // If the chain reaches a parent that is not a View before reaching the list, the sum
            // stops there.
            val parent = current.parent as? View ?: break
            current = parent
        }
        // Only with mark does the box take on scaleX around its unscaled center; for example,
        // width 100 at scale 0.8 gives an 80-wide box centred where the 100-wide one was.
        val scale = if (mark) view.scaleX else 1f
        val width = view.width * scale
        val height = view.height * scale
        val centerX = left + view.width / 2f
        val centerY = top + view.height / 2f
        out.set(centerX - width / 2f, centerY - height / 2f, centerX + width / 2f, centerY + height / 2f)
    }

    companion object {
        val SPRING = SpringCurve()

        /**
         * Interpolates linearly toward rest, with progress 1 as the start pose and 0 as identity.
         * For fade-in items, alpha is 1 − 1.6 × progress, so it stays 0 until progress drops to
         * 0.625 and reaches 1 at 0.
         */
        fun apply(item: Item, progress: Float) {
            item.view.translationX = item.fromX * progress
            item.view.translationY = item.fromY * progress
            val scale = 1f + (item.fromScale - 1f) * progress
            item.view.scaleX = scale
            item.view.scaleY = scale
            item.view.alpha =
                if (item.fromAlpha >= 1f) 1f else (1 - progress * 1.6f).coerceIn(0f, 1f)
        }

        /**
         * Records the current top of every group card and the bounds of every visible node,
         * adding each visited view to [views].
         */
        fun capture(
            list: RecyclerView,
            itemAnimator: RecyclerView.ItemAnimator?,
            views: ArrayList<View>,
        ): NodeColumnTransition {
            // Node bounds are taken with mark on, so views still mid-animation are recorded where
            // they appear, including translation and scale.
            val groups = HashMap<Int, Float>()
            val nodes = HashMap<Long, RectF>()
            val transition = NodeColumnTransition(list, groups, nodes, itemAnimator)
            transition.forEachGroup { pos, card ->
                groups[pos] = card.top + card.translationY
                views += card
            }
            val height = list.height.toFloat()
            transition.forEachGroup { pos, card ->
                val holder = transition.list.getChildViewHolder(card) as ProxyGroupAdapter.ViewHolder
                val proxies = holder.proxiesRecyclerView
                if (proxies.visibility == View.VISIBLE) {
                    for (slot in 0 until proxies.childCount) {
                        val child = proxies.getChildAt(slot) ?: continue
                        val index = proxies.getChildAdapterPosition(child)
                        if (index != RecyclerView.NO_POSITION) {
                            val bounds = RectF()
                            transition.boundsInList(child, bounds, mark = true)
                            // Every visited node view goes into views, but only nodes that overlap
                            // the list's height get recorded bounds.
                            views += child
                            if (bounds.bottom >= 0f && bounds.top <= height) {
                                nodes[(index.toLong() and 0xffffffffL) or (pos.toLong() shl 32)] = bounds
                            }
                        }
                    }
                }
            }
            return transition
        }
    }
}
