/*
 * Shows proxy groups in a RecyclerView, either as a plain list or as a tab strip over a single
 * nested list, and keeps the view's insets, scroll positions and saved display mode in step with
 * layout and preferences. Async work runs as coroutine jobs held in fields. Two generation
 * counters, proxyContentGeneration and refreshQueueGeneration, are bumped on every reset, so
 * results of work started earlier can be told apart from current work. A profile or override
 * change must call resetProxyRuntimeStateForProfileChange before loadProxyGroups is launched, so
 * no stale job, queue entry or cached load marker survives into the new load.
 */
package com.belnovo.diodos.fragment

import android.content.SharedPreferences
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import com.caverock.androidsvg.SVGAndroidRenderer
import com.belnovo.diodos.adapter.ProxyGroupAdapter
import com.belnovo.diodos.manager.ProviderManager
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.Proxy
import com.belnovo.diodos.model.ProxyDisplayMode
import com.belnovo.diodos.remote.Broadcasts
import com.belnovo.diodos.remote.Remote
import com.belnovo.diodos.util.ModeManager
import com.belnovo.diodos.util.ProxyRefreshQueue
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.view.FadingEdgeHorizontalScrollView
import com.belnovo.diodos.widget.AlphabetIndexView
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Because the fragment is its own CoroutineScope, every bare launch below runs in this scope, and
 * the job fields are how the fragment cancels that work.
 */
class ProxyFragment : Fragment(), CoroutineScope,
    ModeManager.OnModeChangeListener, ThemeManager.OnThemeChangeListener,
    Broadcasts.Observer, Broadcasts.ProxySelectionObserver {

    lateinit var alphabetIndexView: AlphabetIndexView
    /**
     * Holds at most one job, because scheduleComputedGroupNowRefresh stops the previous one before
     * it assigns a new one.
     */
    var computedGroupNowRefreshJob: Job? = null
    var deferredBindJob: Job? = null
    lateinit var displayModeManager: ProviderManager
    lateinit var emptyView: View
    var hasLoadedProxyGroups = false
    var lastLoadedProfileUuid: UUID? = null
    var lastLoadedServiceState: Broadcasts.ClashState? = null
    var loadProxyGroupsJob: Job? = null
    var loadingIndicatorJob: Job? = null
    var pendingComputedRefresh = false
    var pendingGroupRefreshJob: Job? = null
    /**
     * Forces the next visible override refresh to run even when the broadcast generation already
     * matches lastHandledOverrideGeneration.
     */
    var pendingOverrideRefresh = false
    var pendingProxySnapshot: PendingProxySnapshot? = null
    /**
     * Captured when work is scheduled and passed along with it, so that work can be compared
     * against later increments made by a reset.
     */
    var proxyContentGeneration = 0L
    lateinit var proxyGroupAdapter: ProxyGroupAdapter
    lateinit var proxyGroupTabAdapter: SVGAndroidRenderer
    lateinit var proxyGroupTabsScroll: FadingEdgeHorizontalScrollView
    /**
     * A value of zero or less means setProxyRecyclerInsets keeps the list's current bottom
     * padding.
     */
    var proxyRecyclerBottomInset = 0
    lateinit var recyclerView: RecyclerView
    var refreshQueueGeneration = 0L
    lateinit var tabLayoutContainer: View
    lateinit var titleBar: View
    /**
     * Insertion-ordered map of running speed-test jobs. A reset cancels every job in it and then
     * empties it.
     */
    val activeSpeedTestJobs = LinkedHashMap<Any, Job>()
    val pendingRefreshes = ProxyRefreshQueue()
    var currentDisplayMode = ProxyDisplayMode.LIST

    // Override generation that the last visible refresh has already handled.
    var lastHandledOverrideGeneration = 0L

    fun refreshForOverrideChangedIfVisible() {
        val overrideChangedGeneration = Remote.broadcasts.overrideChangedGeneration
        // Nothing to do when no refresh is pending and the broadcast generation was already
        // handled. For example, if the last handled generation is 3 and the broadcast is at 4, the
        // method goes on. If the page is hidden at that moment, nothing is recorded, so the next
        // visible call still sees 4 ≠ 3 and refreshes.
        if (!pendingOverrideRefresh && overrideChangedGeneration == lastHandledOverrideGeneration) {
            return
        }
        // Only refresh while the page is actually shown; otherwise the pending state is kept.
        if (isAdded && view != null && !isHidden &&
            lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        ) {
            pendingOverrideRefresh = false
            // Recording the generation before launching means a second call for the same
            // generation returns early instead of starting another load.
            lastHandledOverrideGeneration = overrideChangedGeneration
            // The reset runs first so that cancelled jobs and cleared queues cannot race with the
            // fresh load launched next.
            resetProxyRuntimeStateForProfileChange()
            launch {
                loadProxyGroups()
            }
        }
    }

    fun resetProxyRuntimeStateForProfileChange() {
        // Bumped so that queued refresh work from before the reset can be recognised as stale.
        refreshQueueGeneration++
        pendingGroupRefreshJob?.cancel()
        pendingGroupRefreshJob = null
        pendingProxySnapshot = null
        pendingRefreshes.full = false
        pendingRefreshes.groups.clear()
        pendingComputedRefresh = false
        // Bumping the generation invalidates results of loads that are still in flight.
        proxyContentGeneration++
        loadProxyGroupsJob?.cancel()
        loadProxyGroupsJob = null
        deferredBindJob?.cancel()
        deferredBindJob = null
        stopComputedGroupNowRefresh()
        cancelScheduledLoading()
        activeSpeedTestJobs.values.forEach { it.cancel() }
        activeSpeedTestJobs.clear()
        stopSpeedTestAnimation()
        // Clearing the loaded flag and the last profile and service markers makes the next load
        // treat its data as new, never as a repeat of the previous profile.
        hasLoadedProxyGroups = false
        lastLoadedServiceState = null
        lastLoadedProfileUuid = null
    }

    fun resolveAvailableWidthDp(widthPx: Int): Int {
        // The measured width minus the list's horizontal padding is converted to dp. For example,
        // 1080 px with 24 px of padding on each side at density 3 gives 1032 / 3 = 344 dp. A width
        // of 0 or less falls back to the screen width, converted to pixels and back again.
        val availablePx = if (widthPx > 0) {
            widthPx - recyclerView.paddingLeft - recyclerView.paddingRight
        } else {
            (resources.configuration.screenWidthDp * resources.displayMetrics.density).toInt()
        }
        val availableDp = (availablePx / resources.displayMetrics.density).toInt()
        // Never returns less than 1, so callers dividing by the width cannot get zero.
        return if (availableDp < 1) 1 else availableDp
    }

    // Column counts offered for node cards; large screens get wider options.
    fun resolveNodeColumnOptions(widthPx: Int): List<Int> {
        val configuration = resources.configuration
        // Both the smallest width and the current width must reach 600 dp, so a phone in landscape
        // still gets 1, 2 or 3 columns.
        val isLargeScreen = configuration.smallestScreenWidthDp >= 600 && configuration.screenWidthDp >= 600
        if (!isLargeScreen) {
            return listOf(1, 2, 3)
        }
        // For example, 900 dp of usable width offers 1, 3 or 6 columns, while 700 dp offers 1, 2
        // or 4.
        return if (resolveAvailableWidthDp(widthPx) >= 840) listOf(1, 3, 6) else listOf(1, 2, 4)
    }

    fun resolveProxyTabFlowTopInset(): Int {
        val tabTopInset = resolveProxyTabTopInset()
        var tabHeight = resources.getDimensionPixelSize(R.dimen.proxy_tab_height)
        if (::tabLayoutContainer.isInitialized && tabLayoutContainer.height > 0) {
            tabHeight = tabLayoutContainer.height
        }
        // The content starts below the tab strip: tab top inset plus tab height plus gap. The tab
        // height is the measured container height once laid out, otherwise the dimension. For
        // example, 100 + 48 + 8 = 156 px, which is kept if it is at least
        // main_page_content_top_inset.
        val flowTop = tabTopInset + tabHeight + resources.getDimensionPixelSize(R.dimen.proxy_tab_content_gap)
        val minTop = resources.getDimensionPixelSize(R.dimen.main_page_content_top_inset)
        return if (flowTop < minTop) minTop else flowTop
    }

    fun resolveProxyTabTopInset(): Int {
        val titleHeight = titleBar.height.takeIf { it > 0 }
            ?: resources.getDimensionPixelSize(R.dimen.main_page_content_top_inset)
        // The tabs are pulled up under the title bar by proxy_tab_title_pull_up. The title height
        // falls back to the content top inset before layout, and a negative result, such as 40 −
        // 60, is clamped to 0.
        val inset = titleHeight - resources.getDimensionPixelSize(R.dimen.proxy_tab_title_pull_up)
        return if (inset < 0) 0 else inset
    }

    fun restoreTabScrollPosition() {
        try {
            val scrollPosition = (displayModeManager.scope as SharedPreferences).getInt("tab_scroll_position", 0)
            // Only a positive stored offset is applied. The post delays the scroll until the tab
            // strip has been laid out, and any failure, including the preferences cast, is only
            // logged.
            if (scrollPosition > 0) {
                val scrollView = view?.findViewById<HorizontalScrollView>(R.id.proxy_group_tabs_scroll)
                scrollView?.post {
                    scrollView.scrollX = scrollPosition
                }
            }
        } catch (e: Exception) {
            Log.w("ProxyFragment", "恢复标签滚动位置失败: ${e.message}")
        }
    }

    fun saveDisplayMode(mode: ProxyDisplayMode, selectedGroup: String) {
        try {
            val prefs = displayModeManager.scope as SharedPreferences
            // An empty group name leaves the previously saved selected_group in place. Both
            // branches save the mode and a timestamp, and apply() writes them in the background.
            if (selectedGroup.isNotEmpty()) {
                prefs.edit().run {
                    putString("display_mode", mode.name)
                    putString("selected_group", selectedGroup)
                    putLong("last_update_time", System.currentTimeMillis())
                    apply()
                }
            } else {
                prefs.edit().run {
                    putString("display_mode", mode.name)
                    putLong("last_update_time", System.currentTimeMillis())
                    apply()
                }
            }
        } catch (e: Exception) {
            Log.w("ProxyFragment", "Failed to save display mode: ${e.message}")
        }
    }

    fun scheduleComputedGroupNowRefresh(groupName: String?) {
        // Stopping first keeps a single computed-group refresh alive even when this call returns
        // early.
        stopComputedGroupNowRefresh()
        if (!canReadProxyPage()) {
            return
        }
        // Computed groups are refreshed only while the service reports RunningWithProfile.
        if (Remote.broadcasts.state.value != Broadcasts.ClashState.RunningWithProfile) {
            return
        }
        if (!::proxyGroupAdapter.isInitialized) {
            return
        }
        // Only fallback / url-test groups pick their current node themselves.
        val computedGroups = proxyGroupAdapter.proxyGroups.toList().filter {
            it.type == Proxy.Type.FALLBACK || it.type == Proxy.Type.URLTEST
        }
        if (computedGroups.isEmpty()) {
            return
        }
        // A null or blank name means all computed groups.
        val targetGroup = if (groupName == null || groupName.isBlank()) null else groupName
        var groupNames = computedGroups
            .filter { targetGroup == null || it.name == targetGroup }
            .map { it.name }
        // A name that matches no computed group falls back to all of them. For example, url-test
        // group A and fallback group B with the name "C" give [A, B].
        if (groupNames.isEmpty()) {
            groupNames = computedGroups.map { it.name }
        }
        // Taking the generation now lets refreshComputedGroupNow detect that a reset happened
        // while it was running.
        val generation = proxyContentGeneration
        computedGroupNowRefreshJob = launch {
            refreshComputedGroupNow(generation, groupNames)
        }
    }

    fun scheduleLoadingIfNeeded() {
        // No loading indicator is scheduled when there is already content to show, and a new
        // request replaces any pending indicator job.
        if (hasRenderableProxyContent()) {
            return
        }
        loadingIndicatorJob?.cancel()
        loadingIndicatorJob = launch {
            showLoading()
        }
    }

    fun scrollToProxyGroup(position: Int, smooth: Boolean) {
        try {
            if (smooth) {
                recyclerView.smoothScrollToPosition(position)
            } else {
                // Stopping an ongoing fling first keeps it from carrying the list away from the
                // position it jumps to.
                recyclerView.stopScroll()
                recyclerView.scrollToPosition(position)
            }
        } catch (e: Exception) {
            Log.w("ProxyFragment", "滚动到代理组失败: ${e.message}")
        }
    }

    fun scrollToProxyGroupTab(groupName: String, smooth: Boolean) {
        try {
            // Tab scrolling applies only in TAB mode and only after the tab strip view has been
            // bound. Errors are logged, not thrown.
            if (currentDisplayMode != ProxyDisplayMode.TAB) {
                return
            }
            if (!::proxyGroupTabsScroll.isInitialized) {
                return
            }
            if (proxyGroupTabsScroll.width == 0) {
                // Not laid out yet; retry once the tabs have a width.
                proxyGroupTabsScroll.post { scrollToProxyGroupTab(groupName, smooth) }
            } else {
                proxyGroupTabAdapter.scrollToGroup(groupName, proxyGroupTabsScroll, smooth)
            }
        } catch (e: Exception) {
            Log.w("ProxyFragment", "滚动到代理组标签失败: ${e.message}")
        }
    }

    /** Applies the top inset to the list, the empty view and the index bar, and the bottom inset to the list. */
    fun setProxyRecyclerInsets(topInset: Int) {
        val recyclerView = recyclerView
        val recLayoutParams = recyclerView.layoutParams as ViewGroup.MarginLayoutParams
        // The list is positioned by padding, not margin, so any top margin is reset to 0. The
        // layout params are reassigned only when they changed, so no extra layout pass is
        // requested.
        if (recLayoutParams.topMargin != 0) {
            recLayoutParams.topMargin = 0
            recyclerView.layoutParams = recLayoutParams
        }
        // A positive stored bottom inset wins, otherwise the current bottom padding is kept.
        val targetBottom = proxyRecyclerBottomInset.takeIf { it > 0 } ?: recyclerView.paddingBottom
        val currentTop = recyclerView.paddingTop
        val currentBottom = recyclerView.paddingBottom
        // A changed top inset updates top and bottom padding in one call. Otherwise only a
        // differing bottom padding is rewritten.
        if (currentTop != topInset) {
            recyclerView.setPadding(recyclerView.paddingLeft, topInset, recyclerView.paddingRight, targetBottom)
        } else if (currentBottom != targetBottom) {
            recyclerView.setPadding(
                recyclerView.paddingLeft,
                recyclerView.paddingTop,
                recyclerView.paddingRight,
                targetBottom,
            )
        }
        val emptyView = emptyView
        if (emptyView.paddingTop != topInset) {
            emptyView.setPadding(
                emptyView.paddingLeft,
                topInset,
                emptyView.paddingRight,
                emptyView.paddingBottom,
            )
        }
        setViewTopMargin(alphabetIndexView, topInset)
        val adapter = proxyGroupAdapter
        // Negative values are clamped to 0 before being handed to the adapter.
        val bottomInset = if (targetBottom < 0) 0 else targetBottom
        // Only a changed bottom inset touches the adapter, which avoids needless rebinding.
        if (adapter.tabModeBottomInset != bottomInset) {
            adapter.tabModeBottomInset = bottomInset
            if (adapter.displayMode == ProxyDisplayMode.TAB) {
                // In tab mode the single item hosts the nested list, so it must pick up the new inset.
                val holder = adapter.recyclerViewRef?.findViewHolderForAdapterPosition(0)
                    as? ProxyGroupAdapter.ViewHolder
                if (holder != null) {
                    adapter.applyTabModeRecyclerBehavior(holder)
                } else if (adapter.itemCount > 0) {
                    adapter.notifyItemChanged(0, "tab_group_changed")
                }
            }
        }
    }

}
