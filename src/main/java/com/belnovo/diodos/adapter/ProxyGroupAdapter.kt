/*
 * Binds a list of proxy groups to a RecyclerView in one of three display modes. LIST shows each
 * group as a card whose nested node list expands and collapses, CARD shows header-only cards that
 * open a group through a callback, and TAB shows a single page for the selected group with its
 * nodes always visible. Each group's nested list is backed by a ProxyAdapter cached under the
 * group name, so selection, pinned and delay changes reach the visible node rows without rebinding
 * the outer list. Expanded flags and the column count persist in a private preferences file.
 * Expand/collapse state is kept per nested list in GroupAnimationState, whose generation counter
 * turns delayed callbacks of a canceled state into no-ops; bind, detach, recycle, data replacement
 * and mode switches all cancel or settle that state before views are reused.
 */
package com.belnovo.diodos.adapter

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.animation.PathInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.core.app.NavUtilsMerged
import androidx.core.view.doOnPreDraw
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belnovo.diodos.manager.ProxyIconManager
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.Proxy
import com.belnovo.diodos.model.ProxyDisplayMode
import com.belnovo.diodos.model.ProxyGroup
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.view.ProxyListLayoutManager
import com.google.android.material.card.MaterialCardView
import kotlin.math.max

/**
 * Reports selections, speed tests, group taps and current-node taps through constructor
 * callbacks; all of them take the group name first, except onProxyGroupClick, which receives the
 * group and its card.
 */
class ProxyGroupAdapter(
  private val context: Context,
  val onProxySelected: (String, Proxy, Proxy.Type, String?) -> Unit,
  val onProxySpeedTest: (String, String?) -> Unit,
  val onProxyGroupClick: ((ProxyGroup, View) -> Unit)? = null,
  val onCurrentNodeClick: (String, String?) -> Unit,
) : RecyclerView.Adapter<ProxyGroupAdapter.ViewHolder>() {

  /**
   * Set in onAttachedToRecyclerView and cleared on detach. Used to reach visible holders, their
   * nested adapters and the recycled pool; while it is null those lookups are skipped.
   */
  var recyclerViewRef: RecyclerView? = null

  // Maps the group type to the label shown in the header
  fun getGroupTypeDisplayName(type: String): String {
    // Matching is case-insensitive, so "URL-Test" gets the same label as "url-test", and the
    // binders' Proxy.Type names (URLTEST, SELECTOR, LOADBALANCE) get the same labels as the
    // profile spellings. Unknown types are returned unchanged.
    return when (type.lowercase()) {
      "url-test", "urltest" -> "自动选择"
      "select", "selector" -> "手动选择"
      "fallback" -> "故障转移"
      "load-balance", "loadbalance" -> "负载均衡"
      "relay" -> "链式代理"
      "smart" -> "智能选择"
      else -> type
    }
  }

  /**
   * Backing list for every mode. The update methods mostly mutate these group objects in place;
   * updateProxyGroups swaps the whole content, and updateSingleGroupOptimized replaces one entry
   * when its proxy count changes.
   */
  internal val proxyGroups = arrayListOf<ProxyGroup>()
  /**
   * Holds per-group expanded flags under "expanded_group_<name>", plus the column count and the
   * dual-column flag.
   */
  internal val sharedPreferences =
    context.getSharedPreferences("proxy_group_states", Context.MODE_PRIVATE)
  /**
   * Resolves a group's drawable from its name and declared icon during a full bind.
   */
  private val iconManager = ProxyIconManager.getInstance(context)

  /**
   * Colors for the current light/dark mode. onBindViewHolder rereads them when the palette's dark
   * flag no longer matches the system, and refreshTheme rereads them unconditionally.
   */
  private var themePalette = NavUtilsMerged.read(context)

  // ProxyAdapter cache, keyed by group name
  val adapterCache = mutableMapOf<String, ProxyAdapter>()

  /**
   * Shared cubic Bezier easing curves, each built from two control points.
   */
  companion object {
    val SYNC_INTERPOLATOR = PathInterpolator(0.4f, 0f, 0.2f, 1f)
    val SPRING_INTERPOLATOR = PathInterpolator(0.22f, 1.0f, 0.36f, 1.0f)
  }

  /**
   * Column count shared by all node lists (1–6). The setter clamps the count to 1..6, so 0 becomes
   * 1 and 9 becomes 6. Only a real change is persisted, together with a dual_column_mode flag that
   * is true for any count above 1, and pushed into every cached node adapter. Visible holders'
   * layout managers pick up the count on their next bind or on a layout_change payload.
   */
  var _columnCount: Int = 1
    set(count) {
      val newCount = count.coerceIn(1, 6)
      if (field != newCount) {
        field = newCount

        sharedPreferences.edit()
          .putInt("proxy_column_count", newCount)
          .putBoolean("dual_column_mode", newCount > 1)
          .apply()

        adapterCache.values.forEach { it.setColumnCount(field) }
      }
    }

  /**
   * getItemCount reads this value, so it must only change together with a notify; setDisplayMode
   * does both.
   */
  var displayMode: ProxyDisplayMode = ProxyDisplayMode.LIST
    private set
  /**
   * Bottom inset of the host screen in pixels, added to the tab page's bottom padding.
   */
  var tabModeBottomInset = 0

  // Group shown in tab mode
  private var selectedGroupForTabMode: String = ""

  /**
   * Views and group names that take part in an expand/collapse. Cancel and complete remove one
   * list's entries; cancelAllGroupAnimations clears both sets.
   */
  internal val animatingViews = mutableSetOf<View>()
  internal val animatingGroupNames = mutableSetOf<String>()

  // Running expand/collapse animations, keyed by the group's node list
  internal val groupAnimationStates = mutableMapOf<RecyclerView, GroupAnimationState>()
  /**
   * For each outer list, the item animator taken off while group animations run and how many
   * states share that suspension. restoreParentItemAnimator puts the animator back once the count
   * reaches zero.
   */
  internal val parentItemAnimatorSuspensions = mutableMapOf<RecyclerView, ParentItemAnimatorSuspension>()
  val pendingDelayUpdates = mutableMapOf<String, MutableMap<String, Int>>()
  val mainHandler = Handler(Looper.getMainLooper())

  // First character of each group name and the position of its first group
  val alphabetIndexList = arrayListOf<String>()
  /**
   * Filled by updateProxyGroups with, for each distinct first character, the position of the first
   * group that starts with it. For example, groups Asia, Auto, Bangkok give A→0 and B→2.
   */
  val alphabetIndexMap = mutableMapOf<String, Int>()

  /**
   * Prefers a saved count in 1..6, then 2 if the dual_column_mode flag is set, then 1. Because
   * _columnCount starts at 1, a resolved 1 writes nothing back, while any other value is stored
   * again and applied.
   */
  init {
    val savedColumnCount = sharedPreferences.getInt("proxy_column_count", -1)
    val initialColumnCount = if (savedColumnCount in 1..6) {
      savedColumnCount
    } else if (sharedPreferences.getBoolean("dual_column_mode", false)) {
      2
    } else {
      1
    }
    _columnCount = initialColumnCount
  }

  /**
   * Mutable record of one nested list's expand/collapse: the animator, the group, the outer list
   * and the group's position in it, and the offset applied to rows below. progress runs from 0
   * (collapsed) to 1 (expanded). targetProgress is where onViewDetachedFromWindow snaps the
   * animation. The remaining fields track the snap, the scroll listener and the item-animator
   * suspension; generation rises with every tap so stale callbacks can tell they are outdated.
   */
  class GroupAnimationState(var progress: Float) {
    var animator: ValueAnimator? = null
    // Incremented when this state is canceled/reused so stale post() callbacks are ignored.
    var generation: Int = 0
    var lastTapUptime: Long = 0L
    var parentItemAnimatorSuspended: Boolean = false
    var parentRecyclerView: RecyclerView? = null
    var scrollSnapListener: RecyclerView.OnScrollListener? = null
    var scrollSnapParent: RecyclerView? = null
    var siblingTranslationY: Float = 0.0f
    var snapScheduled: Boolean = false
    var groupName: String = ""
    var currentPosition: Int = RecyclerView.NO_POSITION
    /**
     * It starts equal to progress, so a new state begins at rest.
     */
    var targetProgress: Float = progress
    val itemsBelow: ArrayList<View> = ArrayList()
  }

  /**
   * Pairs a parent list's ItemAnimator with a use count that starts at 1. useCount counts the
   * states that hold a suspension on the same outer list; the saved animator is reinstated only
   * when the last of them releases it.
   */
  internal class ParentItemAnimatorSuspension(val animator: RecyclerView.ItemAnimator?) {
    var useCount = 1
  }

  /**
   * A group's now and pinned values, captured so that restoreGroupSelection can write them back.
   * pinned may be null.
   */
  data class GroupSelectionSnapshot(val now: String, val pinned: String?)

  /**
   * Returns at once unless this state holds a suspension, so a second call cannot decrement
   * useCount twice. At zero the saved animator is reinstated only if the list still has none,
   * which keeps an animator set in the meantime. The flag is cleared even when no suspension entry
   * is found.
   */
  fun restoreParentItemAnimator(state: GroupAnimationState) {
    if (!state.parentItemAnimatorSuspended) return

    state.parentRecyclerView?.let { recyclerView ->
      parentItemAnimatorSuspensions[recyclerView]?.let { suspension ->
        suspension.useCount--
        if (suspension.useCount <= 0) {
          parentItemAnimatorSuspensions.remove(recyclerView)
          if (recyclerView.itemAnimator == null) {
            recyclerView.itemAnimator = suspension.animator
          }
        }
      }
    }
    state.parentItemAnimatorSuspended = false
  }

  /**
   * Applies only when the outer list uses ProxyListLayoutManager; a null parent or any other
   * manager returns at once. While the list is computing layout, finishing the extra space and the
   * relayout request are posted, so no layout is requested in the middle of a layout pass;
   * otherwise they run immediately.
   */
  fun clearParentLayoutAnimationSpace(parent: RecyclerView?) {
    val layoutManager = parent?.layoutManager as? ProxyListLayoutManager ?: return

    fun clearGhostAncestry() {
      parent.invalidate()
      parent.requestLayout()
    }

    val runnable = Runnable {
      layoutManager.animationExtraLayoutSpace = 0
      clearGhostAncestry()
    }
    if (parent.isComputingLayout) {
      parent.post(runnable)
    } else {
      runnable.run()
    }
  }

  /**
   * Resets alpha and translationY on every attached child of the outer list, not just the rows
   * below the group. Then it invalidates and requests layout, posting that step when a layout pass
   * is running.
   */
  fun restoreParentRecyclerChildrenPresentation(parent: RecyclerView?) {
    if (parent == null) return
    for (i in 0 until parent.childCount) {
      val child = parent.getChildAt(i) ?: continue
      child.alpha = 1f
      child.translationY = 0f
    }

    fun invalidatePresentation() {
      parent.invalidate()
      parent.requestLayout()
    }

    if (parent.isComputingLayout) {
      parent.post { invalidatePresentation() }
    } else {
      invalidatePresentation()
    }
  }

  /**
   * Clears view animations and property offsets on the holder's root card, so a reused holder
   * starts at rest.
   */
  fun resetHolderRootPresentation(holder: ViewHolder) {
    holder.itemView.apply {
      clearAnimation()
      alpha = 1f
      translationX = 0f
      translationY = 0f
      scaleX = 1f
      scaleY = 1f
    }
  }

  /**
   * Clears both fields even when only one was set, so a second call does nothing.
   */
  fun removeParentScrollSnapListener(state: GroupAnimationState) {
    val parent = state.scrollSnapParent
    val listener = state.scrollSnapListener
    if (parent != null && listener != null) {
      parent.removeOnScrollListener(listener)
    }
    state.scrollSnapParent = null
    state.scrollSnapListener = null
  }

  // True when the item at [position] lies in a row below the row of [animatedPosition]
  fun isPositionBelowAnimatedRow(animatedPosition: Int, position: Int, recyclerView: RecyclerView): Boolean {
    // Compares rows, not positions. With a grid of spanCount columns, positions are divided by the
    // span: with 2 columns, animated position 3 (row 1) and position 4 (row 2) give true, while
    // position 2 (row 1) gives false. Managers that are not grids count as one column, and
    // NO_POSITION on either side gives false.
    if (animatedPosition == RecyclerView.NO_POSITION || position == RecyclerView.NO_POSITION) return false
    val spanCount = (recyclerView.layoutManager as? GridLayoutManager)?.spanCount ?: 1
    return if (spanCount > 1) {
      position / spanCount > animatedPosition / spanCount
    } else {
      position > animatedPosition
    }
  }

  // Applies one animation frame: clips the card, fades the node list in and shifts the rows below it
  internal fun applyProgress(
    state: GroupAnimationState,
    clipRect: Rect,
    collapsedBottom: Int,
    expandHeight: Int,
    cardView: MaterialCardView,
    nodeList: RecyclerView,
    dividerView: View,
    parentRecyclerView: RecyclerView?,
    animatedPosition: Int,
    rawProgress: Float,
  ) {
    // Clamps the raw value, so 1.2 becomes 1. The clip bottom grows linearly from collapsedBottom
    // to collapsedBottom + expandHeight: with 100, 400 and progress 0.25 it is 200. The node
    // list's vertical scale goes from 0.92 to 1.
    val progress = rawProgress.coerceIn(0f, 1f)
    state.progress = progress
    clipRect.bottom = (expandHeight * progress + collapsedBottom).toInt()
    cardView.clipBounds = clipRect
    nodeList.alpha = progress
    nodeList.scaleY = 0.08f * progress + 0.92f
    dividerView.alpha = progress
    // Rows below start pulled up by the full expand height and reach 0 at progress 1. With
    // expandHeight 400 at progress 0.25 the offset is -300. It is stored so that rows attached
    // later can match it.
    val siblingOffset = (1f - progress) * -expandHeight
    state.siblingTranslationY = siblingOffset
    if (parentRecyclerView != null && animatedPosition != RecyclerView.NO_POSITION) {
      val itemsBelow = state.itemsBelow
      // Drops tracked views that have since been recycled or moved to another parent, so they are
      // not offset by later frames.
      itemsBelow.removeAll { it.parent !== parentRecyclerView }
      // Walks only the children attached now; rows that attach during the animation get the offset
      // from onViewAttachedToWindow.
      for (i in 0 until parentRecyclerView.childCount) {
        val child = parentRecyclerView.getChildAt(i) ?: continue
        val childPosition = parentRecyclerView.getChildAdapterPosition(child)
        if (childPosition == RecyclerView.NO_POSITION) continue
        if (isPositionBelowAnimatedRow(animatedPosition, childPosition, parentRecyclerView)) {
          if (child !in itemsBelow) {
            itemsBelow.add(child)
          }
          child.translationY = siblingOffset
          child.alpha = 1f
        } else if (child in itemsBelow) {
          child.translationY = 0f
          child.alpha = 1f
          itemsBelow.remove(child)
        }
      }
    }
  }

  /**
   * In tab mode the nested list scrolls on its own and draws into an 8dp bottom padding, rounded
   * to the nearest pixel: at density 2.625, 21.0 + 0.5 truncates to 21 px, plus the host's
   * tabModeBottomInset. setPadding runs only when the value differs, which avoids a needless
   * relayout.
   */
  fun applyTabModeRecyclerBehavior(holder: ViewHolder) {
    val recyclerView = holder.proxiesRecyclerView
    recyclerView.isNestedScrollingEnabled = true
    recyclerView.clipToPadding = false
    val bottomPadding =
      (8 * context.resources.displayMetrics.density + 0.5f).toInt() + tabModeBottomInset
    if (recyclerView.paddingBottom != bottomPadding) {
      recyclerView.setPadding(
        recyclerView.paddingLeft,
        recyclerView.paddingTop,
        recyclerView.paddingRight,
        bottomPadding,
      )
    }
  }

  /**
   * A URLTEST or SMART group with a non-empty pinned name counts as locked and shows the lock
   * icon. The current-node row is hidden only when now is empty and the group is not locked, so a
   * locked group with no current node still shows the lock. Card mode fills the card-layout views;
   * list and tab fill the vertical ones.
   */
  fun bindGroupCurrentNode(holder: ViewHolder, group: ProxyGroup) {
    val isUrlTestLocked = (group.type == Proxy.Type.URLTEST || group.type == Proxy.Type.SMART) &&
      !group.pinned.isNullOrEmpty()
    if (displayMode == ProxyDisplayMode.CARD) {
      holder.currentTextViewVerticalCard.text = group.now
      holder.lockIconVerticalCard.setVisibility(if (isUrlTestLocked) View.VISIBLE else View.GONE)
      holder.currentContainerVerticalCard.setVisibility(
        if (group.now.isEmpty() && !isUrlTestLocked) View.GONE else View.VISIBLE
      )
    } else {
      holder.currentTextViewVertical.text = group.now
      holder.lockIconVertical.setVisibility(if (isUrlTestLocked) View.VISIBLE else View.GONE)
      holder.currentContainerVertical.setVisibility(
        if (group.now.isEmpty() && !isUrlTestLocked) View.GONE else View.VISIBLE
      )
    }
  }

  /**
   * Takes the cached ProxyAdapter for the group name, or creates one with the current column
   * count.
   */
  fun bindNodeAdapter(holder: ViewHolder, group: ProxyGroup) {
    val adapter = adapterCache.getOrPut(group.name) {
      ProxyAdapter(
        context,
        group.proxies,
        ProxyClickHandler(0, this, group),
        ProxyClickHandler(1, this, group),
        group.type,
        group.pinned,
      ).also { it.setColumnCount(_columnCount) }
    }
    // The callbacks are reassigned on every bind so that they capture this bind's group.
    adapter.onItemClick = ProxyClickHandler(0, this, group)
    adapter.onSpeedTest = ProxyClickHandler(1, this, group)
    // The proxies are pushed only when the adapter holds a different list instance. A type change
    // refreshes the whole node list.
    if (adapter._proxies !== group.proxies) {
      adapter.updateProxies(group.proxies)
    }
    adapter.setColumnCount(_columnCount)
    if (adapter.groupType != group.type) {
      adapter.groupType = group.type
      adapter.notifyDataSetChanged()
    }
    adapter.updatePinnedSelection(group.pinned)
    // The adapter is set only when it differs, since setting an adapter on a RecyclerView resets
    // all of its views.
    if (holder.proxiesRecyclerView.adapter !== adapter) {
      holder.proxiesRecyclerView.adapter = adapter
    }
    adapter.setColumnCount(_columnCount)
    holder.updateLayoutManager(_columnCount)
    holder.setupSwipeGesture()
  }

  /**
   * Empties now, pinned and every selected flag of the named group; unknown names are ignored. The
   * names that were selected are collected before the flags are cleared, so the node adapter can
   * redraw exactly those rows. Nothing is notified when the group was already clear.
   */
  fun clearGroupSelection(groupName: String) {
    val groupIndex = proxyGroups.indexOfFirst { it.name == groupName }
    if (groupIndex == -1) return

    val group = proxyGroups[groupIndex]
    val selectedNames = group.proxies
      .filter { it.selected }
      .map { it.name }

    var changed = false
    if (group.now.isNotEmpty()) {
      group.now = ""
      changed = true
    }
    if (!group.pinned.isNullOrEmpty()) {
      group.pinned = null
      changed = true
    }
    if (selectedNames.isNotEmpty()) {
      group.proxies.forEach { it.selected = false }
      changed = true
    }

    if (changed) {
      syncNodeAdapterSelection(group, selectedNames)
      notifyVisibleGroupChanged(groupName)
    }
  }

  /**
   * Sends a selection_update payload, which rebinds only the header's current-node views. In tab
   * mode the single page is position 0 and is refreshed only for the group it shows, or when no
   * group is chosen yet. In the other modes the position is the group's index, and an unknown name
   * gives -1 and no notify.
   */
  fun notifyVisibleGroupChanged(groupName: String) {
    val position = when (displayMode) {
      ProxyDisplayMode.TAB -> {
        if (itemCount == 0) return
        if (selectedGroupForTabMode.isNotEmpty() && selectedGroupForTabMode != groupName) return
        0
      }

      else -> proxyGroups.indexOfFirst { it.name == groupName }
    }
    if (position >= 0) {
      notifyItemChanged(position, "selection_update")
    }
  }

  // Rebinds the tab page to another group while keeping its node list and layout manager
  fun bindTabGroupFast(holder: ViewHolder, group: ProxyGroup) {
    // Used when the tab page switches groups, so the holder, its nested list and its layout
    // manager stay in place.
    bindGroupCurrentNode(holder, group)
    val recyclerView = holder.proxiesRecyclerView
    val adapter = recyclerView.adapter as? ProxyAdapter
    if (adapter != null) {
      // Move the cached adapter from its old group key to the new one
      val oldKey = adapterCache.entries.find { it.value === adapter }?.key
      val newKey = group.name
      if (oldKey != null && oldKey != newKey) adapterCache.remove(oldKey)
      adapterCache[newKey] = adapter

      // Stops a running fling so it does not carry on over the new group's rows.
      recyclerView.stopScroll()

      adapter.onItemClick = ProxyClickHandler(0, this, group)
      adapter.onSpeedTest = ProxyClickHandler(1, this, group)
      // The list is assigned directly and the whole node list refreshed, because row count and
      // content can differ between groups.
      adapter._proxies = group.proxies
      adapter.notifyDataSetChanged()

      if (adapter.groupType != group.type) {
        adapter.groupType = group.type
        adapter.notifyDataSetChanged()
      }
      adapter.updatePinnedSelection(group.pinned)
      adapter.setColumnCount(_columnCount)
    } else {
      bindNodeAdapter(holder, group)
    }
  }

  /**
   * Copies and clears the map before tearing down, so lookups made during teardown find no state.
   * Each state's generation is bumped first, so posted snap and pre-draw callbacks that hold the
   * old value return early. Rows below are reset only while they are still children of the same
   * outer list, because recycled views may now sit elsewhere.
   */
  fun cancelAllGroupAnimations() {
    if (groupAnimationStates.isEmpty()) return
    val entries = groupAnimationStates.toList()
    groupAnimationStates.clear()
    for ((nodeList, state) in entries) {
      state.generation++
      removeParentScrollSnapListener(state)
      state.animator?.removeAllListeners()
      state.animator?.cancel()
      state.animator = null
      for (view in state.itemsBelow) {
        if (view.parent === state.parentRecyclerView) {
          view.translationY = 0f
          view.alpha = 1f
        }
      }
      state.itemsBelow.clear()
      // The enclosing group card of this node list
      var parent: ViewParent? = nodeList.parent
      var cardView: MaterialCardView? = null
      // Walks up the view tree until it reaches a MaterialCardView or a parent that is not a View.
      while (parent is View) {
        if (parent is MaterialCardView) {
          cardView = parent
          break
        }
        parent = parent.parent
      }
      cardView?.clipBounds = null
      nodeList.alpha = 1f
      nodeList.scaleY = 1f
      nodeList.setLayerType(View.LAYER_TYPE_NONE, null)
      restoreParentItemAnimator(state)
      clearParentLayoutAnimationSpace(state.parentRecyclerView)
      restoreParentRecyclerChildrenPresentation(state.parentRecyclerView)
      state.currentPosition = RecyclerView.NO_POSITION
      state.siblingTranslationY = 0f
      state.snapScheduled = false
    }
    animatingViews.clear()
    animatingGroupNames.clear()
  }

  /**
   * The same teardown as cancelAllGroupAnimations, for one holder's nested list. It returns at
   * once when that list has no state, the usual case during a bind. The root is cast to
   * MaterialCardView directly instead of being searched for.
   */
  fun cancelInteractiveGroupAnimation(holder: ViewHolder) {
    val proxiesRecyclerView = holder.proxiesRecyclerView
    val state = groupAnimationStates.remove(proxiesRecyclerView) ?: return
    state.generation++
    removeParentScrollSnapListener(state)
    state.animator?.removeAllListeners()
    state.animator?.cancel()
    state.animator = null
    for (view in state.itemsBelow) {
      if (view.parent === state.parentRecyclerView) {
        view.translationY = 0f
        view.alpha = 1f
      }
    }
    state.itemsBelow.clear()
    (holder.itemView as MaterialCardView).clipBounds = null
    restoreParentItemAnimator(state)
    clearParentLayoutAnimationSpace(state.parentRecyclerView)
    restoreParentRecyclerChildrenPresentation(state.parentRecyclerView)
    state.currentPosition = RecyclerView.NO_POSITION
    state.siblingTranslationY = 0f
    state.snapScheduled = false
    animatingViews.remove(proxiesRecyclerView)
    animatingGroupNames.remove(state.groupName)
  }

  /**
   * Final cleanup once a group has settled. Rows below return to translation 0, layer types set
   * for the animation drop back to none, and the outer list gets back its item animator, layout
   * space and child presentation. The state stays in groupAnimationStates with a null animator, so
   * onViewAttachedToWindow no longer matches it.
   */
  fun completeInteractiveGroupAnimation(holder: ViewHolder, state: GroupAnimationState) {
    removeParentScrollSnapListener(state)
    for (view in state.itemsBelow) {
      if (view.parent === state.parentRecyclerView) {
        view.translationY = 0f
      }
    }
    state.itemsBelow.clear()
    state.currentPosition = RecyclerView.NO_POSITION
    state.siblingTranslationY = 0f
    state.snapScheduled = false
    (holder.itemView as MaterialCardView).setLayerType(View.LAYER_TYPE_NONE, null)
    val proxiesRecyclerView = holder.proxiesRecyclerView
    proxiesRecyclerView.setLayerType(View.LAYER_TYPE_NONE, null)
    holder.expandIcon.setLayerType(View.LAYER_TYPE_NONE, null)
    holder.expandIconVertical.setLayerType(View.LAYER_TYPE_NONE, null)
    holder.divider.setLayerType(View.LAYER_TYPE_NONE, null)
    restoreParentItemAnimator(state)
    clearParentLayoutAnimationSpace(state.parentRecyclerView)
    restoreParentRecyclerChildrenPresentation(state.parentRecyclerView)
    animatingViews.remove(proxiesRecyclerView)
    animatingGroupNames.remove(state.groupName)
  }

  // Settles an interrupted animation in the expanded (progress >= 0.5) or collapsed state
  internal fun finishInteractiveGroupAnimation(
    progress: Float,
    generation: Int,
    state: GroupAnimationState,
    holder: ViewHolder,
  ) {
    // A stale call, where the state was canceled or reused after the snap was scheduled, does
    // nothing.
    if (state.generation != generation) return
    val cardView = holder.itemView as MaterialCardView
    // Settles by threshold: 0.6 opens fully, and 0.4 closes.
    val expanded = progress >= 0.5f
    state.progress = if (expanded) 1f else 0f
    holder.expandIcon.rotation = if (expanded) 90f else 0f
    holder.expandIconVertical.rotation = if (expanded) 90f else 0f
    val proxiesRecyclerView = holder.proxiesRecyclerView
    val dividerView = holder.divider
    if (expanded) {
      cardView.clipBounds = null
      proxiesRecyclerView.visibility = View.VISIBLE
      dividerView.visibility = View.VISIBLE
      proxiesRecyclerView.alpha = 1f
      proxiesRecyclerView.scaleY = 1f
      dividerView.alpha = 1f
      completeInteractiveGroupAnimation(holder, state)
    } else {
      proxiesRecyclerView.visibility = View.GONE
      dividerView.visibility = View.GONE
      // When collapsing, the clip and the faded values are cleared only at the next pre-draw of
      // the outer list (or of the card when there is none), that is, after the GONE node list has
      // gone through layout.
      val preDrawTarget: View = state.parentRecyclerView ?: cardView
      preDrawTarget.doOnPreDraw {
        // Checked again because the state can be canceled before that frame arrives.
        if (state.generation != generation) return@doOnPreDraw
        cardView.clipBounds = null
        proxiesRecyclerView.alpha = 1f
        proxiesRecyclerView.scaleY = 1f
        dividerView.alpha = 1f
        completeInteractiveGroupAnimation(holder, state)
      }
    }
  }

  /**
   * Keeps a reference for holder and pool lookups.
   */
  override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
    super.onAttachedToRecyclerView(recyclerView)
    recyclerViewRef = recyclerView
  }

  /**
   * Gives back any item animator still suspended on this list, whatever its useCount, then drops
   * the reference.
   */
  override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
    super.onDetachedFromRecyclerView(recyclerView)
    parentItemAnimatorSuspensions.remove(recyclerView)?.let { suspension ->
      if (recyclerView.itemAnimator == null) {
        recyclerView.itemAnimator = suspension.animator
      }
    }
    recyclerViewRef = null
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    val view = LayoutInflater.from(parent.context).inflate(R.layout.item_proxy_group, parent, false)
    return ViewHolder(view)
  }

  /**
   * Tab mode reports one page when any group exists. As a side effect, it points
   * selectedGroupForTabMode at the first group when the chosen name is empty or no longer present.
   * With no groups it reports 0.
   */
  override fun getItemCount(): Int {
    return when (displayMode) {
      ProxyDisplayMode.TAB -> proxyGroups.getOrNull(0)?.let {
        if (selectedGroupForTabMode.isEmpty() || proxyGroups.none { g -> g.name == selectedGroupForTabMode }) {
          selectedGroupForTabMode = it.name
        }
        1
      } ?: 0
      ProxyDisplayMode.LIST -> proxyGroups.size
      ProxyDisplayMode.CARD -> proxyGroups.size
    }
  }

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    // Re-read the palette when the dark mode changed since it was loaded
    val isDarkMode = ThemeManager.getCurrentIsDarkMode(context)
    // isDarkMode is the current dark flag. Comparing it with the cached palette avoids rereading
    // colors on every bind.
    if (themePalette.dark != isDarkMode) {
      themePalette = NavUtilsMerged.read(context)
    }
    val palette = themePalette
    // Compared with equals; a holder already painted with an equal palette skips all the color
    // setters below.
    val paletteChanged = holder.appliedPalette != palette

    val nameTextView = holder.nameTextView
    val metaSeparatorView = holder.metaSeparator
    val typeTextViewCard = holder.typeTextViewCard
    val typeTextView = holder.typeTextView
    val currentNodeTextViewVertical = holder.currentTextViewVertical
    val currentNodeTextView = holder.currentTextView
    val nameTextViewVerticalCard = holder.nameTextViewVerticalCard
    val nameTextViewVertical = holder.nameTextViewVertical
    val dividerView = holder.divider
    val expandIconVertical = holder.expandIconVertical
    val expandIcon = holder.expandIcon
    val proxiesRecyclerView = holder.proxiesRecyclerView
    val cardView = holder.itemView as MaterialCardView

    if (paletteChanged) {
      holder.appliedPalette = palette
      cardView.setCardBackgroundColor(palette.card)
      nameTextView.setTextColor(palette.groupName)
      nameTextViewVertical.setTextColor(palette.groupName)
      nameTextViewVerticalCard.setTextColor(palette.groupName)
      currentNodeTextView.setTextColor(palette.groupDetail)
      currentNodeTextViewVertical.setTextColor(palette.groupDetail)
      holder.currentTextViewVerticalCard.setTextColor(palette.groupDetail)
      typeTextView.setTextColor(palette.groupDetail)
      typeTextViewCard.setTextColor(palette.groupDetail)
      (metaSeparatorView as? TextView)?.setTextColor(palette.groupDetail)
      val detailTint = ColorStateList.valueOf(palette.groupDetail)
      holder.lockIcon.imageTintList = detailTint
      holder.lockIconVertical.imageTintList = detailTint
      holder.lockIconVerticalCard.imageTintList = detailTint
      val expandTint = ColorStateList.valueOf(palette.expand)
      expandIcon.imageTintList = expandTint
      expandIconVertical.imageTintList = expandTint
      dividerView.setBackgroundColor(palette.divider)
      proxiesRecyclerView.setBackgroundColor(palette.nodeList)
    }

    // Tab mode always shows the selected group, whatever the position
    val group = when (displayMode) {
      ProxyDisplayMode.TAB -> {
        // Falls back to the first group and remembers its name. With no groups the bind returns
        // after only the colors have been applied.
        proxyGroups.firstOrNull { it.name == selectedGroupForTabMode } ?: proxyGroups.getOrNull(0)
          ?.also {
            selectedGroupForTabMode = it.name
          } ?: return
      }

      ProxyDisplayMode.CARD -> {
        // An out-of-range position is logged and the bind is abandoned, which leaves the holder's
        // previous content.
        proxyGroups.getOrNull(position) ?: run {
          Log.w(
            "ProxyGroupAdapter",
            "卡片模式无法获取代理组: position=$position, size=${proxyGroups.size}"
          )
          return
        }
      }

      ProxyDisplayMode.LIST -> {
        proxyGroups.getOrNull(position) ?: run {
          Log.w(
            "ProxyGroupAdapter",
            "列表模式无法获取代理组: position=$position, size=${proxyGroups.size}"
          )
          return
        }
      }
    }

    // hasValidIcon only means the group declares an icon; hasIcon means the manager resolved a
    // drawable. List and tab show a generic apps icon when a declared icon could not be resolved,
    // while card mode hides it.
    val hasValidIcon = !(group.icon.isNullOrBlank())
    val currentColumns = _columnCount
    val groupIcon = iconManager.getProxyGroupIcon(group.name, group.icon)
    val hasIcon = groupIcon != null
    val currentMode = displayMode
    val currentType = group.type

    val cardLayout = holder.layoutVerticalCard
    val verticalLayout = holder.layoutVertical
    val horizontalLayout = holder.layoutHorizontal

    if (currentMode == ProxyDisplayMode.CARD) {
      horizontalLayout.visibility = View.GONE
      verticalLayout.visibility = View.GONE
      cardLayout.visibility = View.VISIBLE

      val iconView = holder.iconImageViewVerticalCard
      if (hasIcon) {
        iconView.visibility = View.VISIBLE
        iconView.setImageDrawable(groupIcon)
      } else {
        iconView.visibility = View.GONE
      }
      nameTextViewVerticalCard.text = group.name
      typeTextViewCard.text = getGroupTypeDisplayName(currentType.toString())

      bindGroupCurrentNode(holder, group)
    } else {
      // List and tab mode
      horizontalLayout.visibility = View.GONE
      verticalLayout.visibility = View.VISIBLE
      cardLayout.visibility = View.GONE

      val iconView = holder.iconImageViewVertical
      if (hasIcon) {
        iconView.visibility = View.VISIBLE
        iconView.setImageDrawable(groupIcon)
      } else if (hasValidIcon) {
        iconView.visibility = View.VISIBLE
        iconView.setImageResource(R.drawable.ic_baseline_apps)
      } else {
        iconView.visibility = View.GONE
      }
      nameTextViewVertical.text = group.name
      holder.metaRow.visibility = View.VISIBLE
      typeTextView.text = getGroupTypeDisplayName(currentType.toString())
      metaSeparatorView.visibility = View.VISIBLE

      bindGroupCurrentNode(holder, group)
    }

    // Card mode never expands inline, tab mode always shows the nodes, and list mode reads the
    // stored flag, which defaults to collapsed.
    val isExpanded = when (currentMode) {
      ProxyDisplayMode.CARD -> false
      ProxyDisplayMode.LIST -> {
        val groupName = group.name
        isGroupExpanded(groupName)
      }

      ProxyDisplayMode.TAB -> true
    }

    if (isExpanded) {
      bindNodeAdapter(holder, group)
    } else {
      // Collapsed groups keep no node adapter
      proxiesRecyclerView.adapter = null
    }
    // Runs for collapsed groups too, so the nested list always has a manager with the current span
    // count.
    holder.updateLayoutManager(currentColumns)

    // Holders are reused across mode switches, so the non-tab modes undo the tab scrolling and
    // clipping settings. They keep the same 8dp bottom padding.
    if (displayMode == ProxyDisplayMode.TAB) {
      applyTabModeRecyclerBehavior(holder)
    } else {
      proxiesRecyclerView.isNestedScrollingEnabled = false
      proxiesRecyclerView.clipToPadding = true
      val defaultBottomPadding =
        (8 * context.resources.displayMetrics.density + 0.5f).toInt()
      if (proxiesRecyclerView.paddingBottom != defaultBottomPadding) {
        proxiesRecyclerView.setPadding(
          proxiesRecyclerView.paddingLeft,
          proxiesRecyclerView.paddingTop,
          proxiesRecyclerView.paddingRight,
          defaultBottomPadding,
        )
      }
    }

    // Runs on every bind; setOnTouchListener replaces the previous listener instead of adding
    // another.
    holder.setupSwipeGesture()

    // Reset visual state left over from a previous binding or animation
    val holderCardView = holder.itemView as MaterialCardView
    // Any animation still tracked for this holder's nested list is torn down before the views
    // below are reset.
    cancelInteractiveGroupAnimation(holder)
    resetHolderRootPresentation(holder)
    // Restores wrap-content in case the card's height was set to a fixed value.
    holderCardView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
    // Reset layer types that may have been set to HW during animations
    holderCardView.setLayerType(View.LAYER_TYPE_NONE, null)
    proxiesRecyclerView.clearAnimation()
    proxiesRecyclerView.animate().cancel()
    proxiesRecyclerView.alpha = 1f
    proxiesRecyclerView.scaleY = 1f
    proxiesRecyclerView.translationY = 0f
    proxiesRecyclerView.setLayerType(View.LAYER_TYPE_NONE, null)
    expandIcon.clearAnimation()
    expandIcon.animate().cancel()
    expandIcon.setLayerType(View.LAYER_TYPE_NONE, null)
    expandIconVertical.clearAnimation()
    expandIconVertical.animate().cancel()
    expandIconVertical.setLayerType(View.LAYER_TYPE_NONE, null)
    dividerView.clearAnimation()
    dividerView.animate().cancel()
    dividerView.alpha = 1f
    dividerView.scaleY = 1f
    dividerView.setLayerType(View.LAYER_TYPE_NONE, null)

    when (currentMode) {
      ProxyDisplayMode.LIST -> {
        dividerView.visibility = if (isExpanded) View.VISIBLE else View.GONE
        expandIcon.visibility = View.VISIBLE
        expandIconVertical.visibility = View.VISIBLE

        if (isExpanded) {
          proxiesRecyclerView.visibility = View.VISIBLE
          expandIcon.rotation = 90f // Expanded state
          expandIconVertical.rotation = 90f // Expanded state
        } else {
          proxiesRecyclerView.visibility = View.GONE
          expandIcon.rotation = 0f // Collapsed state
          expandIconVertical.rotation = 0f // Collapsed state
        }
      }

      ProxyDisplayMode.TAB -> {
        // Tab mode: no header, no expand indicators, node list always visible
        horizontalLayout.visibility = View.GONE
        verticalLayout.visibility = View.GONE
        dividerView.visibility = View.GONE
        proxiesRecyclerView.visibility = View.VISIBLE
        expandIcon.visibility = View.GONE
        expandIconVertical.visibility = View.GONE
      }

      ProxyDisplayMode.CARD -> {
        // Card mode: no expand indicators and no node list
        dividerView.visibility = View.GONE
        proxiesRecyclerView.visibility = View.GONE
        expandIcon.visibility = View.GONE
        expandIconVertical.visibility = View.GONE
        expandIcon.rotation = 0f
        expandIconVertical.rotation = 0f
      }
    }

    // List mode: toggles the stored expanded state of the group and animates the node list.
    // GroupClickListener reads the stored flag at click time rather than the isExpanded captured
    // at bind, so repeated clicks toggle correctly before a rebind lands.
    val headerClickListener = GroupClickListener(this, group, holder, 0)

    // Card mode: opens the group
    val cardClickListener = GroupClickListener(this, group, holder, 1)

    when (currentMode) {
      ProxyDisplayMode.LIST -> {
        horizontalLayout.setOnClickListener(headerClickListener)
        verticalLayout.setOnClickListener(headerClickListener)
        cardLayout.setOnClickListener(null)
      }

      ProxyDisplayMode.TAB -> {
        horizontalLayout.setOnClickListener(null)
        verticalLayout.setOnClickListener(null)
        cardLayout.setOnClickListener(null)
      }

      ProxyDisplayMode.CARD -> {
        horizontalLayout.setOnClickListener(cardClickListener)
        verticalLayout.setOnClickListener(cardClickListener)
        cardLayout.setOnClickListener(cardClickListener)
      }
    }
    // Reads group.now when clicked, so in-place selection updates made after the bind are
    // reflected.
    val currentNodeClickListener = CurrentNodeClickListener(0, this, group)
    currentNodeTextViewVertical.setOnClickListener(currentNodeClickListener)
    currentNodeTextView.setOnClickListener(currentNodeClickListener)

    // Clicks are taken by the inner header layouts, not by the card root.
    holder.itemView.isClickable = false
    holder.itemView.isFocusable = false

    // Cards in card mode sit flush. The other modes get a 12dp bottom gap, truncated to whole
    // pixels: 31.5 at density 2.625 gives 31. Assigning the params back requests a new layout.
    holder.itemView.layoutParams
      .let { it as? ViewGroup.MarginLayoutParams }
      ?.apply {
        bottomMargin = if (displayMode == ProxyDisplayMode.CARD) {
          0
        } else {
          (12 * holder.itemView.context.resources.displayMetrics.density).toInt()
        }
        holder.itemView.layoutParams = this
      }

    // Shared element name for the card transition
    if (displayMode == ProxyDisplayMode.CARD) {
      // Built from the group name, so transition names are distinct as long as group names are.
      holder.itemView.transitionName = "proxy_group_card_${group.name}"
    }
  }

  override fun onBindViewHolder(
    holder: ViewHolder,
    position: Int,
    payloads: MutableList<Any>,
  ) {
    // An empty payload list, or one with no known token, falls through to a full bind. Any list
    // that contains delay_update returns with no change, even if other tokens were merged into it.
    // Otherwise only the first match is handled, in the order tab_group_changed, selection_update,
    // layout_change.
    if (payloads.isEmpty()) {
      super.onBindViewHolder(holder, position, payloads)
      return
    }

    // Delay changes are handled by the node adapters themselves
    if (payloads.contains("delay_update")) {
      return
    }

    when {
      payloads.contains("tab_group_changed") -> {
        groupAtAdapterPosition(position)?.let { group ->
          bindTabGroupFast(holder, group)
        }
      }

      payloads.contains("selection_update") -> {
        groupAtAdapterPosition(position)?.let { group ->
          bindGroupCurrentNode(holder, group)
        }
      }

      payloads.contains("layout_change") -> {
        val adapter = holder.proxiesRecyclerView.adapter as? ProxyAdapter
        adapter?.setColumnCount(_columnCount)
        holder.updateLayoutManager(_columnCount)
      }

      else -> {
        super.onBindViewHolder(holder, position, payloads)
      }
    }
  }

  override fun onViewAttachedToWindow(holder: ViewHolder) {
    super.onViewAttachedToWindow(holder)

    val rv = holder.itemView.parent as? RecyclerView
    if (rv == null) {
      holder.itemView.translationY = 0f
      holder.itemView.alpha = 1f
      return
    }

    // A running animation in the same parent list, if any
    val state = groupAnimationStates.values.find {
      // Picks the first state in this outer list that has a live animator and a known position.
      it.parentRecyclerView === rv && it.animator != null && it.currentPosition != RecyclerView.NO_POSITION
    }
    if (state == null) {
      holder.itemView.translationY = 0f
      holder.itemView.alpha = 1f
      return
    }

    // Rows attached below the animating group follow its sibling offset
    val pos = rv.getChildAdapterPosition(holder.itemView)
    val itemsBelow = state.itemsBelow
    // A row that scrolls in below the animating group takes the current sibling offset, so it
    // lines up with rows already shifted. Any other row is reset and untracked.
    if (pos != RecyclerView.NO_POSITION &&
      isPositionBelowAnimatedRow(state.currentPosition, pos, rv)
    ) {
      if (holder.itemView !in itemsBelow) {
        itemsBelow.add(holder.itemView)
      }
      holder.itemView.translationY = state.siblingTranslationY
      holder.itemView.alpha = 1f
    } else {
      holder.itemView.translationY = 0f
      holder.itemView.alpha = 1f
      itemsBelow.remove(holder.itemView)
    }
  }

  /**
   * A holder that leaves the window mid-animation is snapped to its target state, immediately or
   * at the next post when layout is running, instead of being left half clipped.
   */
  override fun onViewDetachedFromWindow(holder: ViewHolder) {
    val viewHolder = holder
    val proxiesRecyclerView = viewHolder.proxiesRecyclerView
    val state = groupAnimationStates[proxiesRecyclerView]
    if (state?.animator != null) {
      snapInteractiveGroupAnimation(viewHolder, state, state.targetProgress, state.generation)
    }
    // Always reset presentation state so a detached holder cannot keep alpha/translation
    // from a previous binding.
    resetHolderRootPresentation(viewHolder)
    super.onViewDetachedFromWindow(viewHolder)
  }

  /**
   * Recycled holders lose any tracked animation and transforms before they enter the pool.
   */
  override fun onViewRecycled(holder: ViewHolder) {
    val viewHolder = holder
    cancelInteractiveGroupAnimation(viewHolder)
    resetHolderRootPresentation(viewHolder)
    super.onViewRecycled(viewHolder)
  }

  /**
   * Writes the snapshot back and recomputes the selected flags: URLTEST and SMART groups mark the
   * pinned node, others the now node. A null pinned or an empty now selects nothing. For example,
   * a select group restored with now "A" marks only A. Unknown group names are ignored.
   */
  fun restoreGroupSelection(
    groupName: String,
    snapshot: GroupSelectionSnapshot,
  ) {
    val group = proxyGroups.firstOrNull { it.name == groupName } ?: return

    val changedNames = LinkedHashSet<String>()
    group.now = snapshot.now
    group.pinned = snapshot.pinned

    // Url-test and smart groups select their pinned node, the others the current one
    val expectedSelectedName: String? =
      if (group.type == Proxy.Type.URLTEST || group.type == Proxy.Type.SMART) {
        snapshot.pinned
      } else {
        if (snapshot.now.isNotEmpty()) snapshot.now else null
      }

    group.proxies.forEach { p ->
      val shouldSelect = (expectedSelectedName != null && p.name == expectedSelectedName)
      if (p.selected != shouldSelect) {
        p.selected = shouldSelect
        changedNames += p.name
      }
    }

    // The redraw set is the flipped names plus the snapshot's now and pinned;
    // syncNodeAdapterSelection drops empty strings and duplicates.
    syncNodeAdapterSelection(group, changedNames + snapshot.now + (snapshot.pinned ?: ""))

    notifyVisibleGroupChanged(groupName)
  }

  /**
   * Each cached node adapter gets a palette read from its own context, then a full refresh.
   * Clearing the recycled pool makes pooled holders be recreated instead of reused. The final
   * notify rebinds every visible group, and holders whose applied palette differs are recolored.
   */
  fun refreshTheme() {
    themePalette = NavUtilsMerged.read(context)

    adapterCache.values.forEach { adapter ->
      adapter.themePalette = NavUtilsMerged.read(adapter.context)
      adapter.notifyDataSetChanged()
    }

    // Drop pooled holders so they are rebound with the new colors
    recyclerViewRef?.recycledViewPool?.clear()

    notifyDataSetChanged()
  }

  // Provide new adapter data and force a full group-list rebind.
  fun updateProxyGroups(groups: List<ProxyGroup>) {
    // Runs first because the full notify below rebinds every holder, and pending callbacks must
    // not act on reused views.
    cancelAllGroupAnimations()
    val newNames = groups.map { it.name }.toSet()
    // Collects the ProxyAdapter instances attached to visible holders' nested lists.
    val activeAdapterNames = mutableSetOf<ProxyAdapter>()
    val activeRecyclerView = recyclerViewRef
    if (activeRecyclerView != null) {
      for (i in 0 until activeRecyclerView.childCount) {
        val holder =
          activeRecyclerView.getChildViewHolder(activeRecyclerView.getChildAt(i)) as? ViewHolder
            ?: continue
        val adapterGripping = holder.proxiesRecyclerView.adapter as? ProxyAdapter
        if (adapterGripping != null) {
          activeAdapterNames.add(adapterGripping)
        }
      }
    }

    // Keep only cached adapters of groups that still exist and are attached to a visible holder
    val adapterIterator = adapterCache.entries.iterator()
    while (adapterIterator.hasNext()) {
      val entry = adapterIterator.next()
      val key = entry.key
      val value = entry.value
      // A cached adapter survives only if its group is still present and its adapter is on a
      // visible holder. A collapsed or off-screen group therefore loses its adapter and gets a
      // fresh one on its next expanded bind.
      if (key !in newNames || value !in activeAdapterNames) adapterIterator.remove()
    }

    proxyGroups.clear()
    proxyGroups.addAll(groups)

    // Index of first characters for the fast-scroll bar
    alphabetIndexList.clear()
    alphabetIndexMap.clear()
    if (proxyGroups.isNotEmpty()) {
      val seen = mutableSetOf<String>()
      // An empty name is indexed under "#". Otherwise the first code point is taken whole, so a
      // surrogate pair stays one entry, with a one-character fallback if that fails.
      proxyGroups.forEachIndexed { index, group ->
        val char = if (group.name.isEmpty()) "#"
        else try {
          group.name.codePointAt(0).let { String(Character.toChars(it)) }
        } catch (_: Exception) {
          group.name.take(1)
        }
        // Keeps the position of the first occurrence; later groups with the same character add
        // nothing.
        if (char !in seen) {
          seen.add(char)
          alphabetIndexList.add(char)
          alphabetIndexMap[char] = index
        }
      }
    }
    notifyDataSetChanged()
  }

  // Refresh only one group to avoid rebinding every card.
  // Optimized: Avoid full adapter notification by comparing data
  fun updateSingleGroupOptimized(newGroup: ProxyGroup) {
    // Matches by name; an unknown group is ignored, not inserted.
    val index = proxyGroups.indexOfFirst { it.name == newGroup.name }
    if (index == -1) return

    val oldGroup = proxyGroups[index]
    var changed = false

    // Check key properties that actually affect UI
    if (oldGroup.now != newGroup.now) {
      oldGroup.now = newGroup.now
      changed = true
    }
    if (oldGroup.pinned != newGroup.pinned) {
      oldGroup.pinned = newGroup.pinned
      changed = true
    }

    // Replace the group if the proxy count changed, else update delays, selection and order
    if (oldGroup.proxies.size != newGroup.proxies.size) {
      // The replacement puts a new object and a new proxies list in place; the cached adapter
      // receives that list below through updateProxies.
      proxyGroups[index] = newGroup
      changed = true
    } else {
      // Delay and selected flags are copied onto the existing proxy objects, matched by name.
      // Names found only on the old side are left untouched.
      val oldProxiesById = newGroup.proxies.associateBy { it.name }
      Unit
        .also {
          oldGroup.proxies.forEach { oldProxy ->
            oldProxiesById[oldProxy.name]?.let { newProxy ->
              if (oldProxy.delay != newProxy.delay) {
                oldProxy.delay = newProxy.delay
                changed = true
              }
              if (oldProxy.selected != newProxy.selected) {
                oldProxy.selected = newProxy.selected
                changed = true
              }
            }
          }
        }
      // Order changed: take the new order, reusing the existing proxy instances
      if (oldGroup.proxies.zip(newGroup.proxies).any { (old, new) -> old.name != new.name }) {
        // Each entry of the new order reuses the old instance with the same name, or takes the new
        // instance when there is none.
        oldGroup.proxies = newGroup.proxies.map { newProxy ->
          oldGroup.proxies.firstOrNull { it.name == newProxy.name } ?: newProxy
        }
        changed = true
      }
    }

    // Pushes proxies and pinned into the cached adapter, if any, then rebinds the whole group row
    // with no payload.
    if (changed) {
      val updatedGroup = proxyGroups[index]

      adapterCache[updatedGroup.name]?.apply {
        updateProxies(updatedGroup.proxies)
        updatePinnedSelection(updatedGroup.pinned)
      }

      notifyItemChanged(index)
    }
  }

  /**
   * Holds the three alternative headers (horizontal, vertical and card) and the nested node list;
   * onBindViewHolder decides which header each mode shows. All views are looked up once, when the
   * holder is created.
   */
  class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    // Palette last applied to this holder, to skip re-applying the same colors
    var appliedPalette: ProxyThemePalette? = null

    val layoutHorizontal: View = itemView.findViewById(R.id.layoutHorizontal)
    val layoutVertical: View = itemView.findViewById(R.id.layoutVertical)
    val layoutVerticalCard: View = itemView.findViewById(R.id.layoutVerticalCard)
    val nameTextView: TextView = itemView.findViewById(R.id.nameTextView)
    val nameTextViewVertical: TextView = itemView.findViewById(R.id.nameTextViewVertical)
    val nameTextViewVerticalCard: TextView = itemView.findViewById(R.id.nameTextViewVerticalCard)
    val currentTextView: TextView = itemView.findViewById(R.id.currentTextView)
    val currentTextViewVertical: TextView = itemView.findViewById(R.id.currentTextViewVertical)
    val currentTextViewVerticalCard: TextView = itemView.findViewById(R.id.currentTextViewVerticalCard)
    val currentContainerVertical: View = itemView.findViewById(R.id.currentContainerVertical)
    val currentContainerVerticalCard: View = itemView.findViewById(R.id.currentContainerVerticalCard)
    val typeTextView: TextView = itemView.findViewById(R.id.typeTextView)
    val typeTextViewCard: TextView = itemView.findViewById(R.id.typeTextViewCard)
    val metaRow: View = itemView.findViewById(R.id.metaRow)
    val metaSeparator: View = itemView.findViewById(R.id.metaSeparator)
    val lockIcon: ImageView = itemView.findViewById(R.id.lockIcon)
    val lockIconVertical: ImageView = itemView.findViewById(R.id.lockIconVertical)
    val lockIconVerticalCard: ImageView = itemView.findViewById(R.id.lockIconVerticalCard)
    val iconImageViewVertical: ImageView = itemView.findViewById(R.id.iconImageViewVertical)
    val iconImageViewVerticalCard: ImageView = itemView.findViewById(R.id.iconImageViewVerticalCard)
    val expandIcon: ImageView = itemView.findViewById(R.id.expandIcon)
    val expandIconVertical: ImageView = itemView.findViewById(R.id.expandIconVertical)
    val divider: View = itemView.findViewById(R.id.divider)
    val proxiesRecyclerView: RecyclerView = itemView.findViewById(R.id.proxiesRecyclerView)

    // Keeps the parent from intercepting touches while a gesture is in progress
    fun setupSwipeGesture() {
      // Returns false for every event, so touches still reach normal handling. A DOWN stops
      // ancestors from intercepting, and UP or CANCEL allows it again.
      val touchListener = View.OnTouchListener { v, event ->
        when (event.action) {
          MotionEvent.ACTION_DOWN -> {
            v.parent?.requestDisallowInterceptTouchEvent(true)
            false
          }

          MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
            v.parent?.requestDisallowInterceptTouchEvent(false)
            false
          }

          else -> false
        }
      }

      itemView.setOnTouchListener(touchListener)
    }

    /**
     * Spans are clamped to at least 1. An existing grid is reused, since a fresh manager starts
     * without the old scroll position, with prefetch set to two rows, for example 6 items for 3
     * spans; a newly created grid keeps the default prefetch.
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

  /**
   * A missing key counts as collapsed.
   */
  fun isGroupExpanded(groupName: String): Boolean {
    return sharedPreferences.getBoolean("expanded_group_$groupName", false)
  }

  fun getGroupNames(): List<String> {
    return proxyGroups.map { it.name }
  }

  /**
   * Returns -1 for an unknown name. This is the index in the group list, which in tab mode is not
   * the adapter position.
   */
  fun findGroupPosition(groupName: String): Int {
    return proxyGroups.indexOfFirst { it.name == groupName }
  }

  /**
   * Sets now, and for URLTEST or SMART groups also pinned, to the chosen proxy, then makes it the
   * only selected node. Nothing is notified when all of these already matched.
   */
  fun updateProxySelectionInGroup(groupName: String, selectedProxy: String) {
    val groupIndex = proxyGroups.indexOfFirst { it.name == groupName }
    if (groupIndex == -1) return
    val group = proxyGroups[groupIndex]
    val oldNow = group.now
    val selectionChangedNames = LinkedHashSet<String>()
    var hasChanged = false

    if (oldNow != selectedProxy) {
      group.now = selectedProxy
      hasChanged = true
    }

    if (group.type == Proxy.Type.URLTEST || group.type == Proxy.Type.SMART) {
      if (group.pinned != selectedProxy) {
        group.pinned = selectedProxy
        hasChanged = true
      }
    }

    group.proxies.forEach { proxy ->
      val shouldBeSelected = proxy.name == selectedProxy
      if (proxy.selected != shouldBeSelected) {
        proxy.selected = shouldBeSelected
        selectionChangedNames += proxy.name
        hasChanged = true
      }
    }

    if (hasChanged) {
      syncNodeAdapterSelection(
        group,
        buildList {
          // The redraw set holds the previous now, the new choice and every proxy whose flag
          // flipped. Switching from A to B in a select group gives A, B, B, A, which
          // syncNodeAdapterSelection reduces to A and B.
          if (oldNow.isNotEmpty()) add(oldNow)
          add(selectedProxy)
          addAll(selectionChangedNames)
        },
      )
      notifyVisibleGroupChanged(groupName)
    }
  }

  /**
   * Animations are canceled even when the mode turns out unchanged. itemCount is read before and
   * after the assignment; in tab mode that read can replace an empty or unknown tab name with the
   * first group's name.
   */
  fun setDisplayMode(mode: ProxyDisplayMode, tabGroupName: String = "") {
    cancelAllGroupAnimations()
    val oldMode = displayMode
    val oldTabGroupName = selectedGroupForTabMode
    val oldItemCount = itemCount

    displayMode = mode
    selectedGroupForTabMode = tabGroupName
    val newItemCount = itemCount

    // The comparison uses the adjusted name, so passing "" while the first group is already shown
    // returns without a notify.
    if (oldMode == displayMode && oldTabGroupName == selectedGroupForTabMode) return

    // Switching between tabs: rebind the single page in place
    if (
      oldMode == ProxyDisplayMode.TAB &&
      displayMode == ProxyDisplayMode.TAB &&
      oldItemCount == 1 && newItemCount == 1
    ) {
      // A tab-to-tab switch rebinds the existing page in place when its holder is found, and
      // otherwise sends a tab_group_changed payload. Every other change does a full notify.
      val existingHolder = recyclerViewRef
        ?.findViewHolderForAdapterPosition(0) as? ViewHolder
      val group = groupAtAdapterPosition(0)

      if (existingHolder != null && group != null) {
        bindTabGroupFast(existingHolder, group)
      } else if (itemCount > 0) {
        notifyItemChanged(0, "tab_group_changed")
      }
    } else {
      notifyDataSetChanged()
    }
  }

  /**
   * Stale generations and repeated requests are ignored; snapScheduled is cleared again when
   * completion runs. Listeners are removed before cancel, so cancel does not fire them on top of
   * the snap.
   */
  fun snapInteractiveGroupAnimation(
    holder: ViewHolder,
    state: GroupAnimationState,
    targetProgress: Float,
    generation: Int,
  ) {
    if (state.generation != generation || state.snapScheduled) return
    state.snapScheduled = true
    val parentRecyclerView = state.parentRecyclerView
    // The runnable rechecks the generation because a posted run can arrive after the state was
    // canceled.
    val runnable = GroupAnimationEndRunnable(state, generation, this, holder, targetProgress, parentRecyclerView)
    if (parentRecyclerView != null && parentRecyclerView.isComputingLayout) {
      parentRecyclerView.post(runnable)
    } else {
      runnable.run()
    }
  }

  /**
   * Tab mode ignores the position and returns the selected group, or the first one. Other modes
   * index directly and return null when the position is out of range.
   */
  fun groupAtAdapterPosition(position: Int): ProxyGroup? =
    when (displayMode) {
      ProxyDisplayMode.TAB ->
        proxyGroups.firstOrNull { it.name == selectedGroupForTabMode }
          ?: proxyGroups.getOrNull(0)
      else -> proxyGroups.getOrNull(position)
    }

  /**
   * Looks for the group's node adapter in the cache, then on a visible holder showing the group,
   * and caches what it finds.
   */
  fun syncNodeAdapterSelection(group: ProxyGroup, selectedNames: Collection<String>) {
    var adapter = adapterCache[group.name]
    if (adapter == null) {
      // Not cached: look for a visible holder showing this group
      adapter = recyclerViewRef?.let { rv ->
        (0 until rv.childCount).firstNotNullOfOrNull { i ->
          val holder = rv.getChildViewHolder(rv.getChildAt(i)) as? ViewHolder ?: return@firstNotNullOfOrNull null
          val g = groupAtAdapterPosition(holder.bindingAdapterPosition) ?: return@firstNotNullOfOrNull null
          if (g.name != group.name) return@firstNotNullOfOrNull null
          holder.proxiesRecyclerView.adapter as? ProxyAdapter
        }
      }?.also { found ->
        adapterCache[group.name] = found
      }
    }
    // With no adapter, no node rows are on screen to update.
    if (adapter == null) return

    if (adapter._proxies !== group.proxies) {
      adapter.updateProxies(group.proxies)
    }
    adapter.updatePinnedSelection(group.pinned)
    // Each non-empty name is notified once, so A, B, A, "" redraws A and B.
    selectedNames
      .filter { it.isNotEmpty() }
      .distinct()
      .forEach { proxyName ->
        adapter.notifySelectionChanged(proxyName)
      }
  }

  /**
   * Clears the proxy's testing mark in the cached adapter and stores the delay on the group's
   * proxy and on the adapter's entry. At most the one node row is redrawn, with a delay_update
   * payload; the outer list is never notified. Without a cached adapter only the group data
   * changes.
   */
  fun updateProxyDelay(delay: Int, groupName: String, proxyName: String) {
    val adapter = adapterCache[groupName]

    val proxyWasInTesting = adapter?.testingProxies?.remove(proxyName) ?: false

    // Update the delay stored in the group
    val group = proxyGroups.getOrNull(findGroupPosition(groupName))
    var groupProxyDelayChanged = false
    group?.proxies?.firstOrNull { it.name == proxyName }?.let { proxy ->
      if (proxy.delay != delay) {
        proxy.delay = delay
        groupProxyDelayChanged = true
      }
    }

    // Update the adapter item and redraw it
    val proxyIndex = adapter?._proxies?.indexOfFirst { it.name == proxyName } ?: -1
    // The row is redrawn only when the testing mark was removed or one of the stored delays
    // actually changed.
    if (adapter != null && proxyIndex != -1) {
      val proxyItem = adapter._proxies[proxyIndex]
      val proxyDelayChanged = proxyItem.delay != delay
      proxyItem.delay = delay

      // Only redraw when the testing state or a delay value changed
      if (proxyWasInTesting || groupProxyDelayChanged || proxyDelayChanged) {
        adapter.notifyItemChanged(proxyIndex, "delay_update")
      }
    }
  }
}
