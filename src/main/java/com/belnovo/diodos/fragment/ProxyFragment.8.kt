/*
 * Shows the proxy groups in a RecyclerView and keeps them in step with core service broadcasts
 * (start, stop, profile change or load, selection change), mode and theme changes, and per-node
 * speed tests. Listeners are added in onStart and removed in onStop. Coroutines launched from the
 * fragment run on the main thread under `job`, which onDestroy cancels. View-bound state is torn
 * down in onDestroyView. While a load is running or the page is hidden, refreshes are held in
 * pendingRefreshes, pendingProxySnapshot and pendingComputedRefresh, then flushed on resume, start
 * or unhide.
 */
package com.belnovo.diodos.fragment

import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.Choreographer
import android.view.View
import android.view.animation.Animation
import android.widget.HorizontalScrollView
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.caverock.androidsvg.SVGAndroidRenderer
import com.belnovo.diodos.adapter.ProxyAdapter
import com.belnovo.diodos.adapter.ProxyGroupAdapter
import com.belnovo.diodos.design.FlyMainDesign
import com.belnovo.diodos.manager.ProviderManager
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.ClashManager
import com.belnovo.diodos.model.Proxy
import com.belnovo.diodos.model.ProxyDisplayMode
import com.belnovo.diodos.remote.Broadcasts
import com.belnovo.diodos.remote.Remote
import com.belnovo.diodos.util.ModeManager
import com.belnovo.diodos.util.ProxyRefreshQueue
import com.belnovo.diodos.util.ScrollTitleTransition
import com.belnovo.diodos.util.ThemeManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 代理页面Fragment
 */
class ProxyFragment : Fragment(R.layout.fragment_proxy), CoroutineScope,
    ModeManager.OnModeChangeListener,
    ThemeManager.OnThemeChangeListener,
    com.belnovo.diodos.remote.Broadcasts.Observer,
    com.belnovo.diodos.remote.Broadcasts.ProxySelectionObserver {

    /**
     * Parent of every coroutine launched through this fragment's own scope, so cancelling it in
     * onDestroy stops them all at once.
     */
    private val job = kotlinx.coroutines.Job()
    /**
     * Dispatchers.Main lets launched work touch views and adapters directly.
     */
    override val coroutineContext = Dispatchers.Main + job

    internal lateinit var modeManager: ModeManager
    private lateinit var proxyGroupAdapter: ProxyGroupAdapter
    /**
     * Cleared in onDetach.
     */
    private var mainDesign: FlyMainDesign? = null  // 缓存引用，避免重复检查
    internal lateinit var displayModeManager: ProviderManager
    private lateinit var proxyGroupTabAdapter: SVGAndroidRenderer

    // UI组件
    private var recyclerView: RecyclerView? = null
    // 缓存上一次应用的深色模式，避免每次 applyProxyPageTheme 都重复设置
    private var appliedPageDarkMode: Boolean? = null

    // 当前显示模式
    private var currentDisplayMode = ProxyDisplayMode.DEFAULT
    /**
     * onProxyGroupTabSelected compares against this, so tapping the already selected tab does
     * nothing.
     */
    private var selectedProxyGroup: String? = null

    internal var deferredBindJob: Job? = null

    // 代理数据管理
    private var clashManager: ClashManager? = null
    private var loadProxyGroupsJob: Job? = null
    /**
     * Keyed as "group:proxy", so one test at a time can run per node in a group.
     */
    internal val activeSpeedTestJobs = mutableMapOf<String, Job>()
    /**
     * onHiddenChanged reloads when the current service state differs from this one.
     */
    private var lastLoadedServiceState: Broadcasts.ClashState? = null
    private var hasLoadedProxyGroups = false
    internal var loadingIndicatorJob: Job? = null
    private var pendingProxySnapshot: PendingProxySnapshot? = null
    private val pendingRefreshes = ProxyRefreshQueue()
    private var pendingComputedRefresh = false
    /**
     * Selection broadcasts with a generation at or below this are dropped. For example, after 5 is
     * handled, a late 4 is ignored.
     */
    private var lastHandledSelectionGeneration = 0L
    private val alphabetIndexFrameCallback = Choreographer.FrameCallback {
        // The flag is cleared before the call, so the call itself may schedule another frame.
        alphabetIndexFrameScheduled = false
        ensureAlphabetIndexVisible()
    }
    /**
     * onDestroyView checks this to remove a callback still waiting for the next frame.
     */
    private var alphabetIndexFrameScheduled = false

    internal var currentMode: String? = null

    /**
     * Per-group counter of selection attempts, raised on every tap in onProxySelected.
     */
    private val selectionAttemptIds = mutableMapOf<String, Long>()

    internal var speedTestButton: ImageView? = null
    internal var speedTestAnimation: Animation? = null

    // scroll title transition controller
    private var responsiveLayoutChangeListener: View.OnLayoutChangeListener? = null
    private var titleTransition: ScrollTitleTransition.Controller? = null

    private val overrideChangedListener = Runnable {
        // The flag is set before the refresh is attempted; onDestroyView clears it with the other
        // pending state.
        pendingComputedRefresh = true
        refreshForOverrideChangedIfVisible()
    }

    /**
     * 滚动到指定代理节点
     */
    fun performScrollToNode(groupName: String, proxyName: String) {
        // Any failure is swallowed, so a scroll request never crashes the page.
        try {
            val groupAdapter = proxyGroupAdapter.adapterCache[groupName]
            val groupPosition = proxyGroupAdapter.findGroupPosition(groupName)
            var recyclerViewForScroll: RecyclerView? = null
            // -1 means the group is not in the list.
            if (groupPosition != -1) {
                try {
                    // This returns a holder only for a group row that is laid out, so a group
                    // scrolled off screen gets no node scroll.
                    val viewHolder =
                        proxyGroupAdapter.recyclerViewRef?.findViewHolderForAdapterPosition(
                            groupPosition
                        )
                    if (viewHolder is ProxyGroupAdapter.ViewHolder) {
                        recyclerViewForScroll = viewHolder.proxiesRecyclerView
                    }
                } catch (e: Exception) {
                    Log.w("ProxyGroupAdapter", "获取RecyclerView失败: ${e.message}")
                }
            }

            // Both the cached node adapter and the visible nested list are needed before the
            // offset can be computed.
            if (groupAdapter != null && recyclerViewForScroll != null) {
                calculateAndScrollToNodePosition(
                    groupName,
                    proxyName,
                    groupAdapter,
                    recyclerViewForScroll
                )
            }
        } catch (e: Exception) {
        }
    }

    /**
     * ModeManager.OnModeChangeListener 实现
     */
    override fun onModeChanged(mode: String?) {
        // Mode broadcasts can arrive after the fragment is detached.
        if (!isAdded) return

        // 更新内部模式缓存，供复合组逻辑过滤
        currentMode = mode
        // Caches are cleared synchronously before the async work runs, so that work rebuilds them
        // for the new mode.
        clearProxyGroupCachesForModeChange()

        launch { modeChangedWork(this@ProxyFragment) }
    }

    /**
     * Fragment生命周期：暂停时保存滚动位置
     */
    override fun onPause() {
        super.onPause()

        // 保存Tab模式的滚动位置
        try {
            // Only TAB mode has the horizontal tab strip whose offset is worth keeping.
            if (currentDisplayMode == ProxyDisplayMode.TAB) {
                val scrollView =
                    view?.findViewById<HorizontalScrollView>(R.id.proxy_group_tabs_scroll)
                scrollView?.let { sv ->
                    val scrollX = sv.scrollX
                    (displayModeManager.scope as SharedPreferences).edit()
                        .putInt("tab_scroll_position", scrollX).apply()
                }
            }
        } catch (e: Exception) {
            Log.e("ProxyFragment", "保存标签滚动位置失败: ${e.message}")
        }
    }

    fun onProxyGroupTabSelected(groupName: String) {
        try {
            if (selectedProxyGroup != groupName) {
                selectedProxyGroup = groupName

                // The display mode is persisted together with the chosen group.
                saveDisplayMode(currentDisplayMode, groupName)

                proxyGroupTabAdapter.setSelectedGroup(groupName)

                scrollToProxyGroupTab(groupName, true)

                // 切换所选组到 TAB 模式
                proxyGroupAdapter.setDisplayMode(ProxyDisplayMode.TAB, groupName)

                // 更新字母索引位置
                updateUnifiedAlphabetIndexPosition(groupName)
                ensureAlphabetIndexVisible()
            }
        } catch (e: Exception) {
            Log.e("ProxyFragment", "切换代理组失败: ${e.message}")
        }
    }

    /**
     * Fragment生命周期：恢复时刷新主题与数据
     */
    override fun onResume() {
        super.onResume()

        // 检查是否需要重新应用主题（处理深色模式切换场景）
        if (appliedPageDarkMode != ThemeManager.getCurrentIsDarkMode(requireContext())) {
            applyProxyPageTheme()
        }

        // The mode is synced first, then override, snapshot and queued refreshes are applied, so
        // each step sees the current mode.
        syncModeFromManagerIfNeeded()
        refreshForOverrideChangedIfVisible()
        applyPendingProxySnapshot()
        flushPendingProxyRefreshes()
        // Icons are fetched only when the page is visible and groups exist.
        if (!isHidden && hasLoadedProxyGroups) {
            downloadConfigIcons(proxyGroupAdapter.proxyGroups.toList())
        }
    }

    /**
     * Fragment生命周期：启动时添加监听器
     */
    override fun onStart() {
        super.onStart()

        // Each registration here has a matching removal in onStop.
        modeManager.addModeChangeListener(this)
        ThemeManager.addThemeChangeListener(this)
        Remote.broadcasts.addObserver(this)
        Remote.broadcasts.overrideChangedListeners.add(overrideChangedListener)
        refreshForOverrideChangedIfVisible()
        applyPendingProxySnapshot()
        flushPendingProxyRefreshes()
    }

    /**
     * Broadcasts.Observer 实现
     */
    override fun onStarted() {
        launch { startedWork(this@ProxyFragment) }
    }

    override fun onStopped(by: String?) {
        // The computed-group refresh stops synchronously, before the launched stop work runs.
        stopComputedGroupNowRefresh()

        launch { stoppedWork(this@ProxyFragment) }
    }

    override fun onProfileChanged() {
        resetProxyRuntimeStateForProfileChange()
        // A running core can serve groups at once; any other state only schedules a loading
        // indicator.
        when (Remote.broadcasts.state.value) {
            com.belnovo.diodos.remote.Broadcasts.ClashState.Running -> {
                loadProxyGroups(false)
            }
            com.belnovo.diodos.remote.Broadcasts.ClashState.Idle,
            com.belnovo.diodos.remote.Broadcasts.ClashState.Paused,
            com.belnovo.diodos.remote.Broadcasts.ClashState.Stopped -> {
                scheduleLoadingIfNeeded()
            }
        }
    }

    override fun onProfileLoaded() {
        resetProxyRuntimeStateForProfileChange()
        // The argument is true only when nothing renderable is on screen yet.
        loadProxyGroups(!hasRenderableProxyContent())
    }

    fun onProxySelected(groupName: String, proxy: Proxy, type: Proxy.Type, currentName: String?) {
        val isUrlTest = type == Proxy.Type.URLTEST
        val isSmart = type == Proxy.Type.SMART
        // 再次选中自动组当前节点时清除固定选择
        val clearSelection = (isUrlTest || isSmart) && currentName != null && proxy.name == currentName
        // The first tap in a group yields 1 and the next yields 2, so the launched work carries
        // which attempt it belongs to.
        val attemptId = (selectionAttemptIds[groupName] ?: 0L) + 1L
        selectionAttemptIds[groupName] = attemptId
        val group = proxyGroupAdapter.proxyGroups.firstOrNull { it.name == groupName }
        // Captured before the optimistic UI update below, so it holds the group's prior now and
        // pinned values.
        val snapshot = group?.let { ProxyGroupAdapter.GroupSelectionSnapshot(it.now, it.pinned) }
        // The list updates immediately; the remote change happens later in proxySelectedWork.
        if (clearSelection) {
            proxyGroupAdapter.clearGroupSelection(groupName)
        } else {
            proxyGroupAdapter.updateProxySelectionInGroup(groupName, proxy.name)
        }
        launch {
            proxySelectedWork(this@ProxyFragment, groupName, attemptId, snapshot, clearSelection, proxy)
        }
    }

    override fun onProxySelectionChanged(groupName: String, proxyName: String, generation: Long) {
        if (generation <= lastHandledSelectionGeneration) return
        lastHandledSelectionGeneration = generation
        // While the group list is loading, queue the group for a later refresh.
        if (loadProxyGroupsJob?.isActive == true) {
            pendingRefreshes.add(groupName)
            return
        }
        invalidatePendingProxyReadsAfterSelection()
        launch { proxySelectionChangedWork(this@ProxyFragment, groupName, proxyName) }
    }

    /**
     * 触发速度测试
     */
    fun onProxySpeedTest(
        groupName: String, proxyName: String, adapter: ProxyAdapter?, isGlobSpeed: Boolean
    ): Job {
        val key = "$groupName:$proxyName"
        // Restarting a test on the same node cancels the earlier run.
        activeSpeedTestJobs[key]?.cancel()
        val groupAdapterForTest = proxyGroupAdapter.adapterCache[groupName]
        groupAdapterForTest?.startSpeedTest(proxyName)
        // Identity check: a node shown in a second adapter also shows the spinner, without
        // starting it twice in the same adapter.
        if (adapter != null && adapter !== groupAdapterForTest)
            adapter.startSpeedTest(proxyName)  // 同一节点在另一个适配器中也显示测速

        val job = launch {
            speedTestJobWork(proxyName, groupName, this@ProxyFragment, isGlobSpeed, key, groupAdapterForTest, adapter)
        }
        // The job is stored so that teardown can cancel it, and it is returned to the caller.
        activeSpeedTestJobs[key] = job
        return job
    }

    /**
     * Fragment生命周期：停止时移除监听器
     */
    override fun onStop() {
        super.onStop()

        modeManager.removeModeChangeListener(this)
        ThemeManager.removeThemeChangeListener(this)
        Remote.broadcasts.removeObserver(this)
        Remote.broadcasts.overrideChangedListeners.remove(overrideChangedListener)
        // true here and in onDestroyView, false when merely hidden.
        stopProxyPageReadWork(true)

        // The core preview is released only when a manager exists and the service has stopped.
        if (clashManager != null && Remote.broadcasts.state.value == com.belnovo.diodos.remote.Broadcasts.ClashState.Stopped) {
            launch { releaseCorePreviewIfStoppedWork(this@ProxyFragment) }
        }
    }

    /**
     * The isDarkMode argument is unused; applyProxyPageTheme reads the theme itself.
     */
    override fun onThemeChanged(isDarkMode: Boolean) = run { applyProxyPageTheme() }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        applyProxyPageTheme()
        // Tied to the view lifecycle, so this work ends with the view rather than with `job`.
        viewLifecycleOwner.lifecycleScope.launch { viewCreatedWork(this@ProxyFragment) }
    }

    override fun onDestroyView() {
        stopProxyPageReadWork(true)
        // 取消仍在运行的速度测试协程
        activeSpeedTestJobs.values.forEach { it.cancel() }
        activeSpeedTestJobs.clear()
        hasLoadedProxyGroups = false
        pendingProxySnapshot = null
        // Pending work is dropped because it refers to views that are going away.
        pendingRefreshes.full = false
        pendingRefreshes.groups.clear()
        pendingComputedRefresh = false
        responsiveLayoutChangeListener?.let { listener -> recyclerView?.removeOnLayoutChangeListener(listener) }
        responsiveLayoutChangeListener = null
        titleTransition?.detach()
        titleTransition = null
        // A frame callback still scheduled would otherwise run against a destroyed view.
        if (alphabetIndexFrameScheduled) {
            Choreographer.getInstance().removeFrameCallback(alphabetIndexFrameCallback)
            alphabetIndexFrameScheduled = false
        }
        // 清空 RecyclerView adapter 并重置 RecycledViewPool
        recyclerView?.adapter = null
        // Clearing the adapter and pool releases the recycled row views.
        recyclerView?.recycledViewPool?.clear()
        // Guarded because the lateinit adapter may never have been assigned.
        if (::proxyGroupAdapter.isInitialized) {
            proxyGroupAdapter.cancelAllGroupAnimations()
            proxyGroupAdapter.mainHandler.removeCallbacksAndMessages(null)
            proxyGroupAdapter.pendingDelayUpdates.clear()
            proxyGroupAdapter.adapterCache.clear()
            proxyGroupAdapter.proxyGroups.clear()
            proxyGroupAdapter.recyclerViewRef = null
        }
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()

        activeSpeedTestJobs.values.forEach { it.cancel() }
        activeSpeedTestJobs.clear()
        loadProxyGroupsJob?.cancel()
        loadProxyGroupsJob = null
        deferredBindJob?.cancel()
        deferredBindJob = null
        loadingIndicatorJob?.cancel()
        loadingIndicatorJob = null
        stopComputedGroupNowRefresh()

        // Cancelled after the individually tracked jobs so that every child is stopped.
        job.cancel()

        // 清理速度测试动画资源
        speedTestButton?.clearAnimation()
        speedTestAnimation = null

    }

    /**
     * Fragment生命周期：分离时清理引用
     */
    override fun onDetach() {
        super.onDetach()

        // 清理缓存引用
        mainDesign = null
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            // view is checked because unhide can occur without a view.
            if (view != null && (appliedPageDarkMode != ThemeManager.getCurrentIsDarkMode(requireContext()))) applyProxyPageTheme()

            syncModeFromManagerIfNeeded()
            refreshForOverrideChangedIfVisible()
            applyPendingProxySnapshot()

            // Reloads when groups were never loaded or the service state changed, unless a load is
            // already running.
            if ((!hasLoadedProxyGroups || lastLoadedServiceState != Remote.broadcasts.state.value) &&
                loadProxyGroupsJob?.isActive != true
            ) {
                loadProxyGroups(!hasRenderableProxyContent())
            } else if (hasLoadedProxyGroups) {
                // 已加载代理组时补一次图标下载
                downloadConfigIcons(proxyGroupAdapter.proxyGroups.toList())
            }
            // 切回页面后补刷待处理的代理刷新
            flushPendingProxyRefreshes()
        } else if (view != null) {
            // Only reads are stopped while the view stays alive; listeners remain until onStop.
            stopProxyPageReadWork(false)
        }
    }

}
