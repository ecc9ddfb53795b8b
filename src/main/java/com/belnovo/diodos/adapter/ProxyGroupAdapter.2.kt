/*
 * Shows proxy groups as cards, each with a header and a nested grid of nodes driven by a
 * ProxyAdapter. Binding picks a palette from the tunnel switch and the proxy type, and repaints a
 * holder only when that palette object changes. Expanding or collapsing a group runs
 * PerformExpandCollapseRunnable, which measures the card, collects the parent rows below it, and
 * drives a ValueAnimator that feeds progress into applyExpandCollapseProgress. Each
 * GroupAnimationState carries a generation counter, and every deferred callback compares against
 * it so that stale work is dropped. submitList snapshots the visible groups through
 * ProxyDiffAnimator before diffing and restores them after commit, and recycling releases both the
 * animation state and the nested holders.
 */
package com.belnovo.diodos.adapter

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.activity.ProxyDragCallback
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.Proxy
import com.google.android.material.card.MaterialCardView
import kotlin.math.max

/**
 * The primary constructor receives the node adapter factory and the base palette; horizontal and
 * tunnelSwitchChecked stay mutable so that setTo can change them.
 */
class ProxyGroupAdapter(
    private var horizontal: Boolean,
    private var tunnelSwitchChecked: Boolean,
    private val nodeAdapterFactory: NodeAdapterFactory,
    private val palette: ProxyThemePalette
) : ListAdapter<Proxy, ProxyGroupAdapter.ViewHolder>(DIFF) {

    /**
     * Convenience constructor whose factory builds a ProxyAdapter for each group's proxies with
     * the given meta, paired with ProxyThemePalette.default().
     */
    constructor(
        horizontal: Boolean,
        tunnelSwitchChecked: Boolean,
        meta: Meta
    ) : this(horizontal, tunnelSwitchChecked, NodeAdapterFactory { proxies -> ProxyAdapter(proxies, meta) }, ProxyThemePalette.default())

    /**
     * Shared by submitList, onViewRecycled and onAttachedToRecyclerView, so its snapshots and
     * pending runnables outlive any single holder.
     */
    private val animator = ProxyDiffAnimator()

    fun interface NodeAdapterFactory {
        fun create(proxies: Array<Proxy>): ProxyAdapter
    }

    /**
     * Mutable record for one group's expand/collapse. Callbacks capture generation when they are
     * created and return early once it has moved on, so several overlapping taps never apply
     * conflicting frames.
     */
    internal class GroupAnimationState(progress: Float) {
        /**
         * The clamp applies only in this initializer and later writes are not clamped, which is
         * why PerformExpandCollapseRunnable clamps again before it reads the value.
         */
        var progress: Float = progress.coerceIn(0f, 1f)
        var stableHeight: Int = 0
        var generation: Int = 0
        var pendingHeavyWork: Runnable? = null
        var pendingFinalize: Runnable? = null
        var finalizeView: MaterialCardView? = null
        var animator: ValueAnimator? = null
        var interactiveTrack: InteractiveGestureTrack? = null
        var scrollSnapListener: RecyclerView.OnScrollListener? = null
        var scrollSnapParent: RecyclerView? = null
        var layoutChangeListener: View.OnLayoutChangeListener? = null
        var layoutChangeView: MaterialCardView? = null
        /**
         * Parent-list children positioned below the animated group; the list is pruned and
         * refilled on every run.
         */
        val itemsBelow: MutableList<View> = java.util.ArrayList()
    }
    /**
     * PerformExpandCollapseRunnable looks states up by the nested proxies RecyclerView and
     * compares them by identity, so replacing the entry makes older runnables for that list give
     * up.
     */
    internal val groupAnimationStates = LinkedHashMap<View, GroupAnimationState>()

    /**
     * Deferred finisher that undoes the clip, alpha and scale left by a partial animation, then
     * hands the state to completeInteractiveGroupAnimation.
     */
    private class FinishInteractiveGroupAnimationRunnable(
        private val state: GroupAnimationState,
        private val generation: Int,
        private val cardView: MaterialCardView,
        private val recyclerView: RecyclerView,
        private val divider: View,
        private val adapter: ProxyGroupAdapter,
        private val holder: ViewHolder
    ) : Runnable {
        override fun run() {
            if (state.generation != generation) return
            cardView.clipBounds = null
            recyclerView.alpha = 1f
            recyclerView.scaleY = 1f
            divider.alpha = 1f
            adapter.completeInteractiveGroupAnimation(holder, state)
        }
    }

    /**
     * Takes every value it needs at scheduling time and reads the view sizes only when it runs, so
     * the heights reflect the layout at that moment.
     */
    private class PerformExpandCollapseRunnable(
        private val state: GroupAnimationState,
        private val generation: Int,
        private val adapter: ProxyGroupAdapter,
        private val recyclerView: RecyclerView,
        private val cardView: MaterialCardView,
        private val divider: View,
        private val parentRecyclerView: RecyclerView?,
        private val currentPosition: Int,
        private val targetProgress: Float,
        private val holder: ViewHolder,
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
                    if (isPositionBelowAnimatedRow(currentPosition, parentRecyclerView.getChildAdapterPosition(child), parentRecyclerView)
                        && child !in state.itemsBelow
                    ) {
                        state.itemsBelow.add(child)
                    }
                }
            }

            // Clamped again because progress may have been written outside 0..1 after
            // construction.
            val startProgress = state.progress.coerceIn(0f, 1f)
            val distance = kotlin.math.abs(targetProgress - startProgress)

            // A remaining distance under 0.001 finishes straight away, with no animator and no
            // scroll listener.
            if (distance < 0.001f) {
                finishInteractiveGroupAnimation(targetProgress, generation, state, holder, adapter)
                return
            }

            // Any scroll of the parent during the animation jumps straight to the target. The old
            // listener is removed first so that only one snap listener per state is ever attached.
            if (parentRecyclerView != null) {
                removeParentScrollSnapListener(state)
                val snapListener = ParentScrollSnapListener(targetProgress, generation, state, holder, adapter)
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
            applyExpandCollapseProgress(state, contractedRect, stableHeight, endHeight, cardView, recyclerView, divider, adapter, parentRecyclerView, currentPosition, startProgress)

            val animator = ValueAnimator.ofFloat(0f, 1f)
            animator.duration = duration
            // The animator stays linear because easing is applied by hand below, which lets the
            // same raw fraction also drive the separate rotation timeline.
            animator.interpolator = LinearInterpolator()
            animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(anim: ValueAnimator) {
                    if (state.generation != generation) return
                    val primaryFraction = anim.animatedFraction
                    val primaryProgress = startProgress + (targetProgress - startProgress) * SYNC_INTERPOLATOR.getInterpolation(primaryFraction)
                    applyExpandCollapseProgress(state, contractedRect, stableHeight, endHeight, cardView, recyclerView, divider, adapter, parentRecyclerView, currentPosition, primaryProgress)
                    
                    // Maps the animator fraction onto the shorter rotation timeline. With 350ms
                    // and 300ms, fraction 0.5 gives 175/300 ≈ 0.58, and rotation reaches 1 at
                    // fraction ≈ 0.86, then holds.
                    val rotationFraction = (primaryFraction * duration / rotationDuration).coerceIn(0f, 1f)
                    val iconProgress = SPRING_INTERPOLATOR.getInterpolation(rotationFraction)
                    // Starting from the icon's current rotation lets an interrupted toggle
                    // continue from wherever the icon had turned to, instead of snapping back.
                    expandIcon.rotation = startRotation + (endRotation - startRotation) * iconProgress
                    expandIconVertical.rotation = startRotationVertical + (endRotation - startRotationVertical) * iconProgress
                }
            })
            animator.addListener(ExpandCollapseListener(targetProgress, generation, state, holder, adapter))
            // Stored so that ParentScrollSnapListener can end it early.
            state.animator = animator
            animator.start()
        }
    }

    /**
     * Android calls onAnimationEnd after onAnimationCancel, so a cancelled animation reaches
     * finishInteractiveGroupAnimation twice with the same target and generation.
     */
    private class ExpandCollapseListener(
        private val targetProgress: Float,
        private val generation: Int,
        private val state: GroupAnimationState,
        private val holder: ViewHolder,
        private val adapter: ProxyGroupAdapter
    ) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            finishInteractiveGroupAnimation(targetProgress, generation, state, holder, adapter)
        }

        override fun onAnimationCancel(animation: Animator) {
            finishInteractiveGroupAnimation(targetProgress, generation, state, holder, adapter)
        }
    }

    /**
     * onScrolled also fires with zero deltas after a layout pass of the parent, not only on user
     * scrolling.
     */
    private class ParentScrollSnapListener(
        private val targetProgress: Float,
        private val generation: Int,
        private val state: GroupAnimationState,
        private val holder: ViewHolder,
        private val adapter: ProxyGroupAdapter
    ) : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            if (state.generation != generation) return
            if (dx == 0 && dy == 0) return
            // end() jumps to the final fraction, which fires the update listener and
            // ExpandCollapseListener before the explicit finish below runs.
            state.animator?.end()
            finishInteractiveGroupAnimation(targetProgress, generation, state, holder, adapter)
        }
    }

    /**
     * Pairs a parent list's ItemAnimator with a use count that starts at 1.
     */
    private class ParentItemAnimatorSuspension(val animator: RecyclerView.ItemAnimator?) {
        var useCount = 1
    }

    /**
     * Splits spacing across the columns so that every cell gets the same total horizontal inset.
     * With spacing 2 and 3 spans, integer division gives left/right 0/2, 0/1 and 1/0, and every
     * row after the first gets a top gap.
     */
    class NodeGridSpacing(private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val layoutManager = parent.layoutManager
            val spanCount = (layoutManager as? GridLayoutManager)?.spanCount ?: 1
            // A single-column grid, or any layout manager that is not a grid, gets no offsets at
            // all.
            if (spanCount <= 1) {
                outRect.setEmpty()
                return
            }
            // The adapter position is NO_POSITION for views that are being removed, so the layout
            // position is used in its place.
            val position = parent.getChildAdapterPosition(view).takeIf { it >= 0 }
                ?: parent.getChildLayoutPosition(view)
            val column = position % spanCount
            outRect.left = spacing * column / spanCount
            outRect.right = spacing - (column + 1) * spacing / spanCount
            outRect.top = if (position < spanCount) 0 else spacing
            outRect.bottom = 0
        }
    }

    fun setTo(horizontal: Boolean, tunnelSwitchChecked: Boolean) {
        this.horizontal = horizontal
        this.tunnelSwitchChecked = tunnelSwitchChecked
        // Rebinds every row with no payload, so each goes through the full onBindViewHolder.
        notifyItemRangeChanged(0, itemCount)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val proxy = getItem(position)
        val nextPalette = ProxyThemePalette.select(
            ProxyThemePalette.themeType(tunnelSwitchChecked, proxy.type),
            palette
        )
        // Compares by reference: palettes are repainted only when select returns a different
        // object.
        if (holder.appliedPalette !== nextPalette) {
            applyPalette(holder, nextPalette)
            holder.appliedPalette = nextPalette
        }
        holder.bind(proxy, position, horizontal)
    }

    /**
     * Order matters: animation state and pending runnables are released before the nested holders
     * are recycled, using the visible range that the grid still reports.
     */
    override fun onViewRecycled(holder: ViewHolder) {
        unbindGroupAnimationState(holder)
        animator.clear(holder)
        animator.cancelRunnable(holder.proxiesRecyclerView)
        (holder.proxiesRecyclerView.adapter as? ProxyAdapter)?.let { adapterForNode ->
            val layoutManager = holder.proxiesRecyclerView.layoutManager as? GridLayoutManager
            adapterForNode.recycleAllViewHolders(
                holder.proxiesRecyclerView,
                layoutManager?.findFirstVisibleItemPosition() ?: RecyclerView.NO_POSITION,
                layoutManager?.findLastVisibleItemPosition() ?: RecyclerView.NO_POSITION
            )
        }
        super.onViewRecycled(holder)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // Clearing makeFrom and makeTo discards snapshots left over from an earlier attachment.
        animator.makeFrom.clear()
        animator.makeTo.clear()
        super.onAttachedToRecyclerView(recyclerView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.listview_proxy_group, parent, false)
        return ViewHolder(view).apply {
            // Horizontal mode always uses a single column; otherwise the count comes from
            // ProxyNaming for the current tunnel switch state.
            updateLayoutManager(if (horizontal) 1 else ProxyNaming.columnCount(tunnelSwitchChecked))
            applyPalette(this, palette)
            // Recording the palette here lets the first bind skip repainting when select returns
            // this same object.
            appliedPalette = palette
            setupSwipeGesture()
        }
    }

    override fun onViewAttachedToWindow(holder: ViewHolder) {
        super.onViewAttachedToWindow(holder)
        // Pending relayouts for the nested list run once it is back in a window.
        triggerPendingRelayouts(holder.proxiesRecyclerView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        // A swipe update refreshes only the nested holders that are on screen and skips the full
        // rebind. Any other payload falls through to super, which performs a full bind.
        if (payloads.any { it == ProxyAdapter.PAYLOAD_SWIPE_UPDATE }) {
            val adapterForNode = holder.proxiesRecyclerView.adapter as? ProxyAdapter
            if (adapterForNode != null) {
                val layoutManager = holder.proxiesRecyclerView.layoutManager as? GridLayoutManager
                val firstVisible = layoutManager?.findFirstVisibleItemPosition() ?: RecyclerView.NO_POSITION
                val lastVisible = layoutManager?.findLastVisibleItemPosition() ?: RecyclerView.NO_POSITION
                
                // Both ends are NO_POSITION when the grid is empty or not yet laid out, so the
                // loop is skipped.
                if (firstVisible != RecyclerView.NO_POSITION && lastVisible != RecyclerView.NO_POSITION) {
                    for (i in firstVisible..lastVisible) {
                        val vh = holder.proxiesRecyclerView.findViewHolderForAdapterPosition(i) as? ProxyAdapter.ViewHolder
                        if (vh != null) {
                            adapterForNode.updateSwipeState(vh)
                        }
                    }
                }
            }
            return
        }
        super.onBindViewHolder(holder, position, payloads)
    }

    /**
     * The snapshot must be taken, and previousList captured, before super replaces currentList. A
     * null list skips the restore, and otherwise every row is rebound once the diff commits.
     */
    override fun submitList(list: MutableList<Proxy>?) {
        val previousList = currentList
        val visibleGroupCount = animator.createSnapshots(
            holder = null,
            recyclerView = null,
            pool = null
        )
        super.submitList(list) {
            list ?: return@submitList
            animator.restoreSnapshotAreas(previousList, list, visibleGroupCount)
            notifyItemRangeChanged(0, itemCount)
        }
    }

    /**
     * Same as the single-argument form, but it runs commitCallback instead of rebinding all rows;
     * when list is null the early return skips commitCallback as well.
     */
    override fun submitList(list: MutableList<Proxy>?, commitCallback: Runnable?) {
        val previousList = currentList
        val visibleGroupCount = animator.createSnapshots(
            holder = null,
            recyclerView = null,
            pool = null
        )
        super.submitList(list) {
            list ?: return@submitList
            animator.restoreSnapshotAreas(previousList, list, visibleGroupCount)
            commitCallback?.run()
        }
    }

    private fun applyPalette(holder: ViewHolder, palette: ProxyThemePalette) {
        holder.layoutHorizontal.backgroundTintList = palette.groupBackground
        holder.currentContainerVertical.backgroundTintList = palette.groupBackground
        holder.layoutVertical.backgroundTintList = palette.groupBackground
        // The card variant is cleared to transparent with no tint, so only the outer containers
        // carry the group background.
        holder.layoutVerticalCard.setBackgroundColor(Color.TRANSPARENT)
        holder.layoutVerticalCard.backgroundTintList = null
        holder.nameTextView.setTextColor(palette.groupName)
        holder.nameTextViewVertical.setTextColor(palette.groupName)
        holder.nameTextViewVerticalCard.setTextColor(palette.groupName)
        holder.typeTextView.setTextColor(palette.tertiaryText)
        holder.typeTextViewCard.setTextColor(palette.tertiaryText)
        holder.lockIcon.imageTintList = ColorStateList.valueOf(palette.currentText)
        holder.lockIconVertical.imageTintList = ColorStateList.valueOf(palette.currentText)
        holder.lockIconVerticalCard.imageTintList = ColorStateList.valueOf(palette.currentText)
        holder.currentTextView.setTextColor(palette.currentText)
        holder.currentTextViewVertical.setTextColor(palette.currentText)
        holder.currentTextViewVerticalCard.setTextColor(palette.currentText)
        holder.expandIcon.imageTintList = ColorStateList.valueOf(palette.currentText)
        holder.expandIconVertical.imageTintList = ColorStateList.valueOf(palette.currentText)
        (holder.proxiesRecyclerView.adapter as? ProxyAdapter)?.updatePalette(palette)
    }

    /**
     * Holds the three header layouts (horizontal, vertical and vertical card) that share one row,
     * plus the nested node grid and divider used by the expand/collapse animation.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var itemTouchHelper: ItemTouchHelper? = null
        val layoutHorizontal: View = view.findViewById(R.id.layout_horizontal)
        val iconImageView: ImageView = view.findViewById(R.id.group_icon)
        val nameTextView: TextView = view.findViewById(R.id.group_name)
        val currentContainer: View = view.findViewById(R.id.group_current_container)
        val lockIcon: ImageView = view.findViewById(R.id.group_lock)
        val currentTextView: TextView = view.findViewById(R.id.group_current)
        val expandIcon: ImageView = view.findViewById(R.id.expand_icon)
        val layoutVertical: View = view.findViewById(R.id.layout_vertical)
        val iconImageViewVertical: ImageView = view.findViewById(R.id.group_icon_vertical)
        val nameTextViewVertical: TextView = view.findViewById(R.id.group_name_vertical)
        val metaRow: View = view.findViewById(R.id.group_meta_row)
        val typeTextView: TextView = view.findViewById(R.id.group_type)
        val metaSeparator: View = view.findViewById(R.id.group_meta_separator)
        val currentContainerVertical: View = view.findViewById(R.id.group_current_vertical_container)
        val lockIconVertical: ImageView = view.findViewById(R.id.group_lock_vertical)
        val currentTextViewVertical: TextView = view.findViewById(R.id.group_current_vertical)
        val expandIconVertical: ImageView = view.findViewById(R.id.expand_icon_vertical)
        val layoutVerticalCard: View = view.findViewById(R.id.layout_vertical_card)
        val iconImageViewVerticalCard: ImageView = view.findViewById(R.id.group_icon_vertical_card)
        val nameTextViewVerticalCard: TextView = view.findViewById(R.id.group_name_vertical_card)
        val typeTextViewCard: TextView = view.findViewById(R.id.group_type_card)
        val currentContainerVerticalCard: View = view.findViewById(R.id.group_current_vertical_card_container)
        val lockIconVerticalCard: ImageView = view.findViewById(R.id.group_lock_vertical_card)
        val currentTextViewVerticalCard: TextView = view.findViewById(R.id.group_current_vertical_card)
        val proxiesRecyclerView: RecyclerView = view.findViewById(R.id.proxies_recycler_view)
        val divider: View = view.findViewById(R.id.divider)
        var appliedPalette: ProxyThemePalette? = null
        var swipeGestureAdapter: ProxyAdapter? = null

        /**
         * Nested scrolling is turned off so the parent list handles scrolling. The item animator
         * is removed so node changes never animate, and the 2dp gap becomes whole pixels, for
         * example 6px at density 3.
         */
        init {
            proxiesRecyclerView.layoutManager = GridLayoutManager(itemView.context, 1).apply {
                setItemPrefetchEnabled(true)
                initialPrefetchItemCount = 4
            }
            proxiesRecyclerView.setNestedScrollingEnabled(false)
            proxiesRecyclerView.setHasFixedSize(true)
            proxiesRecyclerView.itemAnimator = null
            proxiesRecyclerView.setItemViewCacheSize(2)
            val spacing = (2 * itemView.context.resources.displayMetrics.density).toInt()
            proxiesRecyclerView.addItemDecoration(NodeGridSpacing(spacing))
        }

        /**
         * Safe to call repeatedly: the ItemTouchHelper is rebuilt only when the nested adapter
         * instance has changed, and it is detached when there is no adapter.
         */
        fun setupSwipeGesture() {
            val adapter = proxiesRecyclerView.adapter as? ProxyAdapter
            if (adapter == null) {
                itemTouchHelper?.attachToRecyclerView(null)
                itemTouchHelper = null
                swipeGestureAdapter = null
                return
            }
            if (itemTouchHelper != null && swipeGestureAdapter === adapter) return
            itemTouchHelper?.attachToRecyclerView(null)
            itemTouchHelper = ItemTouchHelper(ProxyDragCallback(adapter)).apply {
                attachToRecyclerView(proxiesRecyclerView)
            }
            swipeGestureAdapter = adapter
        }

        /**
         * Spans are clamped to at least 1. An existing grid is reused, with prefetch set to two
         * rows, for example 6 items for 3 spans; a newly created grid keeps the default prefetch.
         */
        fun updateLayoutManager(spanCount: Int) {
            val resolvedSpanCount = max(1, spanCount)
            val currentLayoutManager = proxiesRecyclerView.layoutManager as? GridLayoutManager
            if (currentLayoutManager == null) {
                proxiesRecyclerView.layoutManager = GridLayoutManager(itemView.context, resolvedSpanCount)
                return
            }
            if (currentLayoutManager.spanCount != resolvedSpanCount) {
                currentLayoutManager.spanCount = resolvedSpanCount
                currentLayoutManager.initialPrefetchItemCount = resolvedSpanCount * 2
            }
        }
    }

    companion object {
        private const val EXPAND_COLLAPSE_DURATION_MS = 350L
        private const val ICON_ROTATION_DURATION_MS = 300L
        /**
         * The FastOutSlowIn curve eases the icon rotation, and AccelerateDecelerate eases the
         * height progress.
         */
        private val SPRING_INTERPOLATOR = androidx.interpolator.view.animation.FastOutSlowInInterpolator()
        private val SYNC_INTERPOLATOR = android.view.animation.AccelerateDecelerateInterpolator()

        /**
         * Rows match by ProxyDiffAnimator.identity, which lets a changed group animate in place,
         * while content equality decides whether a rebind is needed.
         */
        private val DIFF = object : DiffUtil.ItemCallback<Proxy>() {
            override fun areItemsTheSame(oldItem: Proxy, newItem: Proxy): Boolean {
                return ProxyDiffAnimator.identity(oldItem) == ProxyDiffAnimator.identity(newItem)
            }

            override fun areContentsTheSame(oldItem: Proxy, newItem: Proxy): Boolean {
                return oldItem == newItem
            }
        }
    }
}
