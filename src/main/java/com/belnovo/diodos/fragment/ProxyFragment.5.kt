package com.belnovo.diodos.fragment

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Icon
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.caverock.androidsvg.SVGAndroidRenderer
import com.belnovo.diodos.adapter.ProxyAdapter
import com.belnovo.diodos.adapter.ProxyGroupAdapter
import com.belnovo.diodos.core.model.ProxySort
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.ProxyDisplayMode
import com.belnovo.diodos.model.ProxyGroup
import com.belnovo.diodos.remote.Broadcasts
import com.belnovo.diodos.remote.Remote
import com.belnovo.diodos.util.ModeManager
import com.belnovo.diodos.util.ProxyRefreshQueue
import com.belnovo.diodos.util.ThemeColorManager
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.widget.AlphabetIndexView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

import kotlin.coroutines.CoroutineContext
import kotlin.math.abs

/**
 * 代理页面Fragment
 * 支持标签页、卡片、列表三种显示模式
 */
class ProxyFragment : Fragment(), CoroutineScope, ModeManager.OnModeChangeListener, ThemeManager.OnThemeChangeListener, Broadcasts.Observer, Broadcasts.ProxySelectionObserver {
    /**
     * Identifies the conditions a proxy list was loaded under. Data-class equality compares all
     * four fields, so applyPendingProxySnapshot treats a snapshot as stale when any of generation,
     * Clash state, sort or mode has changed since it was taken.
     */
    private data class ProxyLoadKey(
        val generation: Long,
        val state: Broadcasts.ClashState,
        val sort: ProxySort,
        val mode: String
    )

    /**
     * Holds groups that were fetched but not yet bound, tagged with the key they were loaded
     * under. It lives in pendingProxySnapshot until applyPendingProxySnapshot either binds it or
     * discards it.
     */
    private data class PendingProxySnapshot(
        val key: ProxyLoadKey,
        val groups: List<ProxyGroup>
    )
    
    /**
     * These lateinit fields are assigned in initViews and setupAdapter during onViewCreated.
     * Methods that can run earlier guard with isInitialized checks, as in nodeColumnCount,
     * applyProxyPageTheme and applyProxyTopAreaBackground.
     */
    private lateinit var proxyGroupAdapter: ProxyGroupAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var titleBar: View
    private lateinit var tabLayoutContainer: View
    private lateinit var proxyTopScrim: View
    private lateinit var loadingView: View
    private lateinit var loadingProgress: ProgressBar
    private lateinit var emptyTitle: TextView
    private lateinit var emptySubtitle: TextView
    private lateinit var emptyIcon: ImageView
    
    // 标签页控件（可点击的置顶标签）
    private var proxyGroupTabAdapter: SVGAndroidRenderer? = null
    
    // 按钮控件
    private lateinit var speedTestButton: ImageView
    /**
     * Typed as View: its icon is the child mode_switch_icon, which updateModeSwitchIcon updates.
     * The tint loop in applyProxyPageTheme skips it unless the instance itself is an ImageView.
     */
    private lateinit var modeSwitchIconButton: View
    /**
     * Besides toggling columns, its measured width is the available-width input for
     * resolveNodeColumnOptions and applyResponsiveProxyLayout.
     */
    private lateinit var layoutSwitchButton: View
    private lateinit var locateCurrentNodeButton: ImageView
    private lateinit var proxyGroupDropdownButton: ImageView
    
    // 右侧字母指示器
    private var alphabetIndexView: AlphabetIndexView? = null
    /**
     * Reset to null in applyProxyPageTheme whenever the theme changes.
     */
    private var alphabetHintColor: Int? = null
    /**
     * The highlighted group in CARD mode. bindProxyGroupsToUi resets it to the first group when it
     * is no longer in the list, and to null when the list is empty.
     */
    private var activeCardGroup: String? = null
    
    /**
     * Replaced by loadProxySort() in onViewCreated before the adapter is built, so this default
     * only holds before the view exists.
     */
    private var currentSort = ProxySort.PINYIN_ASC  // 默认按拼音排序
    /**
     * Read once when the fragment is constructed and afterwards kept in sync by onModeChanged. It
     * is part of ProxyLoadKey, so a mode change invalidates any pending snapshot.
     */
    private var currentMode: String = Remote.broadcasts.mode
    /**
     * Decides which top controls are shown, the outer span count, and whether the card-group
     * listeners are active.
     */
    private var currentDisplayMode: ProxyDisplayMode = ProxyDisplayMode.TAB  // 默认标签页模式
    private var liveRunning: Boolean = false
    /**
     * Part of ProxyLoadKey. A snapshot taken under a different generation value no longer matches
     * and is discarded.
     */
    private var proxyContentGeneration: Long = 0
    /**
     * At most one snapshot waits at a time. It is cleared when bound, when discarded as stale, and
     * in onDestroyView.
     */
    private var pendingProxySnapshot: PendingProxySnapshot? = null
    /**
     * Refresh requests that wait for a bind. applyPendingProxySnapshot adds a null entry when it
     * drops a stale snapshot, and drains the queue through flushPendingProxyRefreshes after a
     * successful bind.
     */
    private val pendingRefreshes = ProxyRefreshQueue()
    /**
     * Cancelled before a snapshot is bound directly and again in onDestroyView, so a delayed bind
     * cannot run after its data was already applied or the view is gone.
     */
    private var deferredBindJob: Job? = null
    /**
     * The dark-mode state at the last successful applyProxyPageTheme. It is null until the first
     * one.
     */
    private var appliedPageDarkMode: Boolean? = null
    private var startLocateGroupName: String? = null
    private var startLocateNodeName: String? = null
    
    // 协程作用域
    private val job = Job()
    /**
     * Every coroutine started by launch here runs on the main thread as a child of job.
     * onDestroyView cancels the children of job, so a launch after the view is recreated still runs.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job
    
    companion object {
        /**
         * The static field holds a Fragment, and with it its views, which is why the lint warning
         * is suppressed. It is set in onViewCreated and cleared in onDestroyView.
         */
        @android.annotation.SuppressLint("StaticFieldLeak")
        private var instance: ProxyFragment? = null
        
        /**
         * Returns null whenever no view of this fragment currently exists.
         */
        fun getInstance(): ProxyFragment? = instance
    }
    
    /**
     * Only calls super; all view setup happens in onViewCreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
    
    /**
     * 在onStart时注册观察者
     * 确保从下载界面返回时能够接收节点更新广播
     */
    override fun onStart() {
        super.onStart()
        // Observers registered here are removed in onStop and again in onDestroyView, so either
        // path leaves the fragment unregistered.
        Remote.broadcasts.addObserver(this)
        Remote.broadcasts.modeObservers.add(this)
        Remote.broadcasts.proxySelectionObservers.add(this)
    }

    override fun onStop() {
        // Scheduled loading is cancelled first, so no queued load runs while the fragment is
        // stopped and no longer receives broadcasts.
        cancelScheduledLoading()
        Remote.broadcasts.removeObserver(this)
        Remote.broadcasts.modeObservers.remove(this)
        Remote.broadcasts.proxySelectionObservers.remove(this)
        super.onStop()
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // The static instance is published before setup, so getInstance() is non-null during the
        // setup calls below.
        instance = this
        // The sort is loaded before setupAdapter, which passes currentSort to the adapter through
        // setSort.
        currentSort = loadProxySort()
        
        // The order matters. initViews fills the lateinit views every later step uses.
        // setupAdapter must precede setupListeners, which registers adapter callbacks and starts
        // loadProxies. It must also precede setupThemeSupport, whose applyProxyPageTheme returns
        // early until proxyGroupAdapter is initialized.
        initViews(view)
        setupTopArea()  // 初始化顶部区域
        setupAlphabetIndexView()  // 设置右侧字母指示器
        setupAdapter()
        setupListeners()
        setupThemeSupport()
        setupModeSupport()

        // Posted so it runs after the first layout pass. During onViewCreated the button's width
        // is still 0, which would yield the narrowest column options.
        layoutSwitchButton.post { applyResponsiveProxyLayout(layoutSwitchButton.width) }
    }
    
    override fun onDestroyView() {
        // Teardown order: cancel the deferred bind, drop queued refreshes and the pending
        // snapshot, and cancel scheduled loading. Only then are the coroutines of job cancelled, so
        // nothing queued can rebind into views that are being destroyed.
        deferredBindJob?.cancel()
        deferredBindJob = null
        // 立即清除队列和待应用快照
        pendingRefreshes.clear()
        pendingProxySnapshot = null
        cancelScheduledLoading()
        job.cancelChildren()
        Remote.broadcasts.removeObserver(this)
        Remote.broadcasts.modeObservers.remove(this)
        Remote.broadcasts.proxySelectionObservers.remove(this)
        // 移除主题变化监听器
        ThemeManager.removeThemeChangeListener(this)
        // Cleared before super, so getInstance() no longer returns a fragment whose views are
        // being released.
        instance = null
        super.onDestroyView()
    }
    
    /**
     * 初始化视图控件
     */
    private fun initViews(view: View) {
        recyclerView = view.findViewById(R.id.recycler_view)
        titleBar = view.findViewById(R.id.home_title_bar)
        tabLayoutContainer = view.findViewById(R.id.tab_layout_container)
        proxyTopScrim = view.findViewById(R.id.proxy_top_scrim)
        loadingView = view.findViewById(R.id.loading_view)
        loadingProgress = view.findViewById(R.id.loading_progress)
        emptyTitle = view.findViewById(R.id.empty_title)
        emptySubtitle = view.findViewById(R.id.empty_desc)
        emptyIcon = view.findViewById(R.id.empty_icon)
        speedTestButton = view.findViewById(R.id.btn_speed_test)
        modeSwitchIconButton = view.findViewById(R.id.mode_switch_icon_button)
        layoutSwitchButton = view.findViewById(R.id.layout_switch_button)
        locateCurrentNodeButton = view.findViewById(R.id.locate_current_node_button)
        proxyGroupDropdownButton = view.findViewById(R.id.proxy_group_dropdown_button)
        
        // 设置全局等待指示器的主题色
        applyThemeColorToLoadingIndicator()
    }
    
    /**
     * 设置顶部标题栏和标签
     */
    private fun setupTopArea() {
        // 设置查看全部分组按钮
        proxyGroupDropdownButton.setOnClickListener {
            // Passes the clicked button, which the dropdown receives as its view argument.
            showProxyGroupDropdown(it)
        }
        // Brings the top area in line with the initial display mode before any data is loaded.
        updateTopAreaForMode()
    }
    
    /**
     * 根据模式更新顶部区域显示
     */
    private fun updateTopAreaForMode(restoreTabPosition: Boolean = true, updateLayoutSwitch: Boolean = true) {
        // TAB mode shows the group tabs and the dropdown button. CARD and LIST hide both.
        val isTabMode = currentDisplayMode == ProxyDisplayMode.TAB
        
        if (isTabMode) {
            // 标签页模式：直接显示
            tabLayoutContainer.visibility = View.VISIBLE
            proxyGroupDropdownButton.visibility = View.VISIBLE
            // Posted so the tabs update after the container has become visible. Dropdown
            // availability is checked afterwards because it depends on the tab adapter's
            // itemCount.
            tabLayoutContainer.post {
                updateGroupTabs()
                updateProxyGroupDropdownAvailability()
            }
        } else {
            // 卡片和列表模式：隐藏标签页和下拉按钮
            tabLayoutContainer.visibility = View.GONE
            proxyGroupDropdownButton.visibility = View.GONE
        }
        
        // 更新布局切换图标
        if (updateLayoutSwitch) {
            // Callers that refresh the icon themselves can skip this through updateLayoutSwitch =
            // false.
            updateLayoutSwitchIcon()
        }
        // Must run after the two visibilities above are set, because it derives the top-area state
        // from them.
        updateProxyTopAreaVisibility()
        applyProxyTopAreaBackground(isTabMode)
    }
    
    private fun updateProxyGroupDropdownAvailability() {
        val isTabMode = currentDisplayMode == ProxyDisplayMode.TAB
        // Counts as having no tabs when the tab adapter is null.
        val hasTabs = proxyGroupTabAdapter?.itemCount?.let { it > 0 } ?: false
        // The dropdown shows only in TAB mode with at least one tab. For example, TAB mode with
        // zero tabs hides it.
        proxyGroupDropdownButton.visibility = if (isTabMode && hasTabs) View.VISIBLE else View.GONE
    }

    private fun updateProxyTopAreaVisibility() {
        // The top area counts as visible if either the container or the dropdown is visible. So
        // the container and scrim become visible when only the dropdown is, and both are hidden
        // when neither is.
        val topAreaVisible =
            tabLayoutContainer.visibility == View.VISIBLE ||
                proxyGroupDropdownButton.visibility == View.VISIBLE
        tabLayoutContainer.isVisible = topAreaVisible
        proxyTopScrim.isVisible = topAreaVisible
    }

    private fun displayTabName(groupName: String): String {
        // Tab labels go through ProxyNames.displayName, while the click callbacks below receive
        // groupName as given.
        return com.belnovo.diodos.util.ProxyNames.displayName(groupName)
    }

    private fun setupGroupTabs() {
        // A tab click scrolls the group list to that group, then marks it selected with the tab
        // scrolled to center. A long click does nothing.
        proxyGroupTabAdapter = SVGAndroidRenderer(
            onTabClick = { groupName ->
                proxyGroupAdapter?.scrollToGroup(groupName)
                updateSelectedGroup(groupName, scrollTabToCenter = true)
            },
            onTabLongClick = { groupName ->
                // 可以实现标签页左右滑动查看功能
            }
        )
    }
    
    /**
     * 设置适配器
     */
    private fun setupAdapter() {
        // 初始化标签页适配器
        setupGroupTabs()
        
        // The group adapter reports user actions back through these callbacks. Sort changes are
        // persisted, applied to currentSort and the output button, then trigger a reload.
        proxyGroupAdapter = ProxyGroupAdapter(
            context = requireContext(),
            onProxyClick = { proxy, group ->
                handleProxyClick(proxy, group)
            },
            onCurrentProxyVisible = { group, groupData ->
                // 使用当前的显示模式和排列方式来更新选中的组
                // 只在单模式下更新选中组
                updateSelectedGroup(group, groupData.displayMode, groupData.calculatedItemsPerLine, groupData.optimalColumns, !groupData.isScrollingUp, groupData.nodeTotalHeight)
                true
            },
            onSortChange = { newSort ->
                saveProxySort(newSort)
                currentSort = newSort
                updateOutputButtonDisplay()
                loadProxies()
            },
            onRedirectToConfig = {
                // 跳转到配置选择页面
                if (isAdded) {
                    // A safe cast, so navigation is skipped when the host is not MainActivity. The
                    // isAdded check avoids requireActivity throwing while detached.
                    val mainActivity = requireActivity() as? com.belnovo.diodos.activity.MainActivity
                    mainActivity?.navigateToConfigPage()
                }
                Unit
            },
            onRefreshProvider = { providerName ->
                val token = lifecycleToken ?: return@ProxyGroupAdapter
                launch {
                    // A provider refresh reloads proxies only on a successful response. A failed
                    // response is logged with its HTTP code and leaves the list unchanged.
                    try {
                        val resp = com.belnovo.diodos.remote.Clash.service.updateProvider(providerName)
                        if (!resp.isSuccessful) {
                            Log.e("ProxyFragment", "更新 provider 失败: $providerName, code=${resp.code()}")
                        } else {
                            loadProxies()
                        }
                    } catch (e: com.belnovo.diodos.remote.Remote.RemoteException) {
                        Log.e("ProxyFragment", "更新 provider 失败: $providerName", e)
                    } catch (e: Exception) {
                        Log.e("ProxyFragment", "更新 provider 失败: $providerName", e)
                    }
                }
            }
        )
        
        // The adapter receives the sort before any data is bound, so the first list is already
        // ordered.
        proxyGroupAdapter?.setSort(currentSort)
        
        recyclerView.apply {
            // The pools let the recycler keep up to 30 header, 200 proxy and 20 group-header
            // holders. The proxy pool is largest because proxy rows are the most numerous view
            // type.
            adapter = proxyGroupAdapter
            
            // 增加 ViewHolder 池大小
            recycledViewPool.setMaxRecycledViews(VIEW_TYPE_HEADER, 30)
            recycledViewPool.setMaxRecycledViews(VIEW_TYPE_PROXY, 200)
            recycledViewPool.setMaxRecycledViews(VIEW_TYPE_GROUP_HEADER, 20)
            
            // Keeps up to 24 off-screen items attached for rebinding without going through the
            // pool.
            setItemViewCacheSize(24)
            setHasFixedSize(false) // 网格项高度不固定，布局变化态必须允许重新测量。
            isNestedScrollingEnabled = true
            
            // 关闭动画
            itemAnimator?.apply {
                // Zero durations make change, move, add and remove updates apply instantly.
                changeDuration = 0
                moveDuration = 0
                addDuration = 0
                removeDuration = 0
            }

            // The first outer layout uses the saved span count, without animation, since nothing
            // was laid out before.
            applyOuterLayoutManager(getSavedRadiusSpanCount(), animateLayoutChange = false)
        }
    }
    
    /**
     * 设置点击监听器
     */
    private fun setupListeners() {
        // Defined as a lambda and invoked at the end of setupListeners, after the card-mode
        // listeners are registered and just before the first loadProxies.
        val setListener: () -> Unit = {
            // 设置延迟测试按钮
            speedTestButton.setOnClickListener {
                // The three candidate sources for the group are passed to
                // currentDisplayMode.getGroup.
                val currentGroup = currentDisplayMode.getGroup(
                    activeCardGroup = activeCardGroup,
                    tabGroup = proxyGroupTabAdapter?.selectedGroup,
                    selectedGroup = proxyGroupAdapter?.currentGroup
                )
                // Only CARD mode requires a resolved group. The other modes get fallbacks in the
                // next getGroup call.
                if (currentDisplayMode == ProxyDisplayMode.CARD &&
                    currentGroup == null
                ) {
                    ToastManager.showToast(ToastManager.ToastType.ERROR, "请选择一个分组")
                    return@setOnClickListener
                }

                // The second call supplies the fallbacks: GLOBAL as the default and the adapter's
                // first group for list mode.
                val groupName = currentDisplayMode.getGroup(
                    activeCardGroup = currentGroup,
                    defaultGroup = com.belnovo.diodos.Global.GLOBAL,
                    listGroup = proxyGroupAdapter?.getFirstGroupName()
                )
                
                startSpeedTest(
                    testType = SpeedTestType.SINGLE_GROUP,
                    targetGroup = groupName,
                    buttonView = speedTestButton
                )
            }
            
            // 设置模式切换图标按钮点击事件
            modeSwitchIconButton.setOnClickListener {
                // Only these two modes are offered. selectedIndex is -1 when the trimmed
                // currentMode matches neither.
                val modes = listOf(
                    Pair(GLOBAL, "全局代理"),
                    Pair(RULE, "规则代理")
                )

                BaseBottomSheetDialog
                    .ListSelection(
                        title = "选择代理模式",
                        items = modes,
                        selectedIndex = modes.indexOfFirst { it.first == currentMode.trim() }
                    ) {
                        val (selectedMode, displayName) = it
                        // Choosing the mode that is already active does nothing.
                        if (selectedMode != currentMode) {
                            // Sets the mode through Remote.broadcasts. currentMode itself is
                            // updated later by onModeChanged, not here.
                            Remote.broadcasts.mode = selectedMode
                            
                            BaseBottomSheetDialog.Interrupt.showStatus(
                                status = BaseBottomSheetDialog.Status.SUCCESS,
                                text = "已切换到${displayName}"
                            ) {
                                showEmptyWithMode(selectedMode, false)
                            }
                        }
                    }
                    .show()
            }
            
            // 设置布局切换按钮点击事件
            layoutSwitchButton.setOnClickListener {
                // LIST mode always uses one column, and updateLayoutSwitchIcon disables the button
                // there.
                if (currentDisplayMode == ProxyDisplayMode.LIST) {
                    return@setOnClickListener
                }

                // Cycles through the width-dependent options. With options [1,2,3], a current
                // count of 2 moves to 3, while 3 has no next entry and wraps to first() = 1. A
                // count missing from the options gives indexOf -1, so the next index is 0, the
                // first option.
                val radius = proxyGroupAdapter?.nodeColumnCount ?: 1
                val nodeColumnOptions = resolveNodeColumnOptions(layoutSwitchButton.width)
                val nextRadius = nodeColumnOptions.getOrElse(
                    nodeColumnOptions.indexOf(radius) + 1
                ) { nodeColumnOptions.first() }

                // The layout width is updated before the column count, so the adapter lays out the
                // new count against the current width. Then the icon, the outer layout manager
                // (animated) and the grid spacing follow.
                saveNodeLayoutRadius(nextRadius)
                proxyGroupAdapter?.setNodeLayoutWidthDp(
                    resolveAvailableWidthDp(layoutSwitchButton.width)
                )
                proxyGroupAdapter?.setNodeColumnCount(nextRadius)

                updateLayoutSwitchIcon()
                applyOuterLayoutManager(nextRadius, animateLayoutChange = true)
                updateGridSpacing(nextRadius)

            }
            
            locateCurrentNodeButton.setOnClickListener {
                // Passes the clicked view through to locateCurrentNode.
                this@ProxyFragment.locateCurrentNode(it)
            }
        }
        
        // 初始化字母指示器滑动状态
        isAlphabetScrolling = false
        
        // Card click and tab listeners are registered only when the mode is CARD at the time
        // setupListeners runs. Otherwise the card click listener is replaced by a no-op.
        if (currentDisplayMode == ProxyDisplayMode.CARD) {
            // 设置代理组卡片点击监听器 - 点击分组后自动定位到该分组
            proxyGroupAdapter?.setOnCardClickListener { groupName ->
                // 更新标签页选中状态（如果有）
                proxyGroupTabAdapter?.updateSelectedGroup(groupName)

                // Keeps the tab strip in step with the card click, then activates the group and
                // scrolls the list to it.
                applyActiveCardGroup(groupName, scrollRecyclerView = true)
            }

            proxyGroupTabAdapter?.setOnTabClickListener { groupName ->
                proxyGroupAdapter?._activeCardGroup = groupName
                // A tab click first writes the adapter's _activeCardGroup directly, then activates
                // the group with the tab scrolled to center.
                applyActiveCardGroup(groupName, scrollTabToCenter = true)
            }
        } else {
            // 移除点击监听器
            proxyGroupAdapter?.setOnCardClickListener { _ -> }
        }
        // Registers a no-op listener for current-proxy visibility through this setter.
        proxyGroupAdapter?.setOnCurrentProxyVisibleListener { _, _ -> }
        // Computed once, here. The listener below compares against this captured value, not the
        // live activeCardGroup. takeIf makes it null outside CARD mode, which disables the
        // listener's main branch.
        val activeCardGroupInternal = currentDisplayMode.getGroup(
            activeCardGroup = activeCardGroup,
            tabGroup = proxyGroupTabAdapter?.selectedGroup,
            selectedGroup = proxyGroupAdapter?.currentGroup
        )?.takeIf { currentDisplayMode == ProxyDisplayMode.CARD }
        // Called as cards scroll into view. needCalculate in CARD mode records the group as
        // auto-collapsed, so the highlight can move once collapsing ends.
        proxyGroupAdapter?.setOnActiveCardVisibleListener { groupName, needCalculate ->
            // 自动 Fallback/HealthCheck 组在滚动过程中折叠 header，记录 group 用于完成后高亮移动
            if (currentDisplayMode == ProxyDisplayMode.CARD && needCalculate) {
                proxyGroupAdapter?.recordAutoCollapsedGroups(groupName)
            }
            // Acts only when a group was reported, a captured group exists (CARD mode), and no
            // alphabet-index drag is driving the scroll.
            if (groupName != null && activeCardGroupInternal != null && !isAlphabetScrolling) {
                // 否则（记录的是其他组），只处理 fallback 组折叠时 isActiveVisible 变 true 的情况。
                // 排除拖动滚动时误把新滑出顶部的组设为 activeCardGroup 的问题。
                if (activeCardGroupInternal.equals(groupName, ignoreCase = true)) {
                    val fallbackCollapsed = com.belnovo.diodos.meta.Constants.isAutomaticProxyGroup(groupName)
                    if (!fallbackCollapsed) {
                        return@setOnActiveCardVisibleListener
                    }
                }
                // The list is scrolled only when no calculation is pending and the adapter is not
                // following a collapse. The !! relies on setupAdapter having run before
                // setupListeners.
                applyActiveCardGroup(groupName, scrollRecyclerView = !needCalculate && !proxyGroupAdapter!!.isFollowCollapsing)
            }
        }



        // Installs the button listeners, then loadProxies starts the first load.
        setListener()

        loadProxies()
    }


    /**
     * 设置模式相关的UI和功能
     */
    private fun setupModeSupport() {
        // 订阅模式变化监听器
        ModeManager.subscribe(this)
    }
    
    override fun onModeChanged(mode: String) {
        // Updated first because the icon update reads currentMode and later load keys include it.
        // This also makes any pending snapshot from the old mode stale.
        currentMode = mode
        updateModeSwitchIcon()
        showEmptyWithMode(mode, false)
        
        // 更新代理适配器的模式
        proxyGroupAdapter?.setMode(mode)
    }
    
    /**
     * 更新模式切换图标
     * 根据当前模式更新图标按钮的图标
     */
    private fun updateModeSwitchIcon() {
        // Any mode other than RULE, including unexpected values, shows the global icon.
        val iconRes = if (currentMode == RULE) {
            R.drawable.rule
        } else {
            R.drawable.global
        }
        // If the child icon view is missing, the call is skipped and the icon stays as it was.
        modeSwitchIconButton.findViewById<ImageView>(R.id.mode_switch_icon)?.setImageResource(iconRes)
    }
    
    private fun nodeColumnCount(): Int {
        // Precedence: LIST mode is always 1. After that comes the adapter's live count, and before
        // the adapter exists the saved radius.
        return if (currentDisplayMode == ProxyDisplayMode.LIST) {
            1
        } else if (::proxyGroupAdapter.isInitialized) {
            proxyGroupAdapter.nodeColumnCount
        } else {
            getSavedNodeLayoutRadius()
        }
    }

    /**
     * 更新布局切换图标
     * 根据当前半径更新图标按钮的图标
     */
    fun updateLayoutSwitchIcon() {
        // LIST mode disables the button and dims the icon to an alpha of 77 out of 255.
        if (currentDisplayMode == ProxyDisplayMode.LIST) {
            layoutSwitchButton.isEnabled = false
            layoutSwitchButton.findViewById<ImageView>(R.id.layout_switch_icon)
                ?.imageAlpha = 77
            return
        }

        layoutSwitchButton.isEnabled = true
        layoutSwitchButton.findViewById<ImageView>(R.id.layout_switch_icon)?.apply {
            imageAlpha = 255

            // Counts 1 to 6 map to matching icons. Any other count shows the 6-column icon and
            // disables the button. For example, a count of 7 stops further cycling.
            setImageIcon(
                Icon.createWithResource(
                    requireContext(),
                    when (nodeColumnCount()) {
                        1 -> R.drawable.column
                        2 -> R.drawable.column_2
                        3 -> R.drawable.column_3
                        4 -> R.drawable.column_4
                        5 -> R.drawable.column_5
                        6 -> R.drawable.column_6
                        else -> {
                            layoutSwitchButton.isEnabled = false
                            R.drawable.column_6
                        }
                    }
                )
            )
        }
    }

    /**
     * 应用代理页主题色
     */
    fun applyProxyPageTheme() {
        // Returns silently until the view and adapter exist. setupThemeSupport runs after
        // setupAdapter, so the first call goes through.
        val view = view ?: return
        if (!isAdded || !::proxyGroupAdapter.isInitialized) return

        try {
            // Every color below is resolved from the context returned by
            // ThemeManager.ensureUiModeContext.
            val context = ThemeManager.ensureUiModeContext(requireContext())
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.fly_background))
            loadingView.setBackgroundColor(ContextCompat.getColor(context, R.color.fly_background))
            view.findViewById<TextView>(R.id.proxy_title)
                ?.setTextColor(ContextCompat.getColor(context, R.color.proxy_title_text))
            emptyTitle.setTextColor(ContextCompat.getColor(context, R.color.proxy_empty_text))
            emptySubtitle.setTextColor(ContextCompat.getColor(context, R.color.proxy_empty_subtitle))
            emptyIcon.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.proxy_empty_text))

            // 顶部按钮图标着色
            val iconTint = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.top_bar_icon))
            // filterIsInstance keeps only ImageViews, so the View-typed buttons are tinted only if
            // their actual instance is an ImageView.
            listOf(speedTestButton, modeSwitchIconButton, layoutSwitchButton, locateCurrentNodeButton, proxyGroupDropdownButton)
                .filterIsInstance<ImageView>()
                .forEach { it.imageTintList = iconTint }

            applyThemeColorToLoadingIndicator()
            // Cleared so the alphabet hint color is derived again under the new theme.
            alphabetHintColor = null
            alphabetIndexView?.let {
                it.updatePaintColors()
                it.invalidate()
            }
            if (::proxyGroupAdapter.isInitialized) {
                proxyGroupAdapter.refreshTheme()
            }
            proxyGroupTabAdapter?.updateTabSelection()
            applyProxyTopAreaBackground(currentDisplayMode == ProxyDisplayMode.TAB)
            // Recorded only after every step above succeeded. If a step throws, the catch logs it
            // and the remaining steps and this record are skipped.
            appliedPageDarkMode = ThemeManager.getCurrentIsDarkMode(requireContext())
        } catch (e: Exception) {
            Log.e("ProxyFragment", "主题变化处理失败: ${e.message}")
        }
    }

    /**
     * 设置顶部区域的背景、高度与层级
     */
    fun applyProxyTopAreaBackground(isTabMode: Boolean) {
        // Returns early when called before initViews or while detached, since it reads resources
        // and the lateinit views.
        if (!::titleBar.isInitialized || !::tabLayoutContainer.isInitialized ||
            !::proxyTopScrim.isInitialized || !isAdded
        ) {
            return
        }

        proxyTopScrim.background = ContextCompat.getDrawable(
            ThemeManager.ensureUiModeContext(requireContext()),
            R.drawable.bg_top_bar_gradient
        )
        // The scrim height is set to the top inset only when it differs, which avoids a needless
        // layout request from reassigning layoutParams.
        val topInset = resources.getDimensionPixelSize(R.dimen.main_page_content_top_inset)
        proxyTopScrim.layoutParams?.let { params ->
            if (params.height != topInset) {
                params.height = topInset
                proxyTopScrim.layoutParams = params
            }
        }
        // Z-order: the scrim is at 8dp, the title bar at 12dp, and the tab container at 12 + 2 =
        // 14dp. Tabs therefore draw above the title bar, which draws above the scrim. Elevation
        // and translationZ are both set.
        proxyTopScrim.elevation = dpToPx(8).toFloat()
        proxyTopScrim.translationZ = dpToPx(8).toFloat()

        // Color int 0 is fully transparent, so the gradient scrim shows through the title bar.
        titleBar.setBackgroundColor(0)
        titleBar.elevation = dpToPx(12).toFloat()
        titleBar.translationZ = dpToPx(12).toFloat()

        // 标签栏位于标题栏之上
        tabLayoutContainer.elevation = titleBar.elevation + dpToPx(2)
        tabLayoutContainer.translationZ = titleBar.translationZ + dpToPx(2)
        if (isTabMode) {
            tabLayoutContainer.invalidate()
        }
    }
    
    fun applyResponsiveProxyLayout(availableWidthPx: Int) {
        if (!isAdded || !::proxyGroupAdapter.isInitialized) return

        val options = resolveNodeColumnOptions(availableWidthPx)
        // Only a count that is not valid for this width is changed. A valid one is kept.
        val currentRadius = proxyGroupAdapter._columnCount

        if (currentRadius !in options) {
            // Picks the nearest option, and on a tie prefers the larger one, since options at or
            // above the current count sort first. With options [1,2,4] and a current count of 3,
            // both 2 and 4 are 1 away, so 4 wins.
            val fallbackRadius = options.minWithOrNull(
                compareBy<Int>({ abs(it - currentRadius) }, { if (it >= currentRadius) 0 else 1 })
            ) ?: options.first()
            val nextRadius = fallbackRadius.coerceIn(1, 6)
            if (proxyGroupAdapter._columnCount != nextRadius) {
                proxyGroupAdapter._columnCount = nextRadius
                // Notifies every item with the "layout_change" payload, so bound holders receive
                // it as a partial update.
                proxyGroupAdapter.notifyItemRangeChanged(0, proxyGroupAdapter.itemCount, "layout_change")
            }
        }

        updateLayoutSwitchIcon()
        // TAB and LIST stack groups in one outer column. CARD places cards side by side.
        when (currentDisplayMode) {
            ProxyDisplayMode.TAB,
            ProxyDisplayMode.LIST -> {
                applyOuterLayoutManager(spanCount = 1, animateLayoutChange = true)
                updateGridSpacing(1)
            }
            ProxyDisplayMode.CARD -> {
                val configuration = resources.configuration
                // Tablet layout needs both the smallest and the current width at least 600dp. The
                // span is the available dp / 210, clamped to 3..4: 900dp gives 4, 700dp gives 3.
                // Phones always get 2.
                val isTabletLayout = configuration.smallestScreenWidthDp >= 600 &&
                    configuration.screenWidthDp >= 600
                val spanCount = if (isTabletLayout) {
                    (resolveAvailableWidthDp(availableWidthPx) / 210).coerceIn(3, 4)
                } else {
                    2
                }
                applyOuterLayoutManager(spanCount, animateLayoutChange = false)
                updateGridSpacing(spanCount)
            }
        }
    }

    /**
     * 应用待绑定的代理快照；快照与当前加载条件不一致时丢弃并重新排队刷新
     */
    fun applyPendingProxySnapshot(): Boolean {
        // Returns false without touching state when canReadProxyPage() is false or no snapshot is
        // pending.
        if (!canReadProxyPage()) return false
        val snapshot = pendingProxySnapshot ?: return false

        // The key is built from the live values. A mismatch in any field, for example a snapshot
        // loaded under RULE after switching to GLOBAL, marks the snapshot stale.
        val key = ProxyLoadKey(
            proxyContentGeneration,
            Remote.broadcasts.state.value,
            currentSort,
            currentMode
        )
        if (snapshot.key != key) {
            // A stale snapshot is dropped and a null refresh is queued, so fresh data is requested
            // instead of binding old groups.
            pendingProxySnapshot = null
            pendingRefreshes.add(null)
            return false
        }

        // This path binds immediately, so the deferred bind is cancelled to avoid binding the same
        // data twice.
        deferredBindJob?.cancel()
        deferredBindJob = null
        pendingProxySnapshot = null
        // Binds without animation and with icon download. Scheduled loading is then cancelled, the
        // display-mode UI refreshed, and refreshes queued while the snapshot waited are flushed
        // last.
        bindProxyGroupsToUi(snapshot.groups, true, true)
        cancelScheduledLoading()
        updateDisplayModeUI()
        flushPendingProxyRefreshes()
        return true
    }

    /**
     * 设置全局等待指示器的主题色
     */
    fun applyThemeColorToLoadingIndicator() {
        try {
            if (!isAdded) return

            val context = requireContext()
            try {
                ThemeManager.getCurrentIsDarkMode(context)
            } catch (e: Exception) {
            }

            // The saved theme color id picks the enum entry. A missing or unknown id falls back to
            // BLUE.
            val prefs = context.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
            val savedColorId = prefs.getString("theme_color_id", null)
            val themeColor = savedColorId?.let { colorId ->
                ThemeColorManager.ThemeColor.values().firstOrNull { it.id == colorId }
            } ?: ThemeColorManager.ThemeColor.BLUE

            // Always the light variant. For CUSTOM, the stored custom light color is used, falling
            // back to the enum's own lightColor.
            var indicatorColor = themeColor.lightColor
            if (themeColor == ThemeColorManager.ThemeColor.CUSTOM) {
                indicatorColor = prefs.getInt("theme_color_custom_light", indicatorColor)
            }
            loadingProgress.indeterminateTintList = ColorStateList.valueOf(indicatorColor)
        } catch (e: Exception) {
            Log.e("ProxyFragment", "Failed to apply theme color to loading indicator: ${e.message}")
        }
    }

    /**
     * 将代理组数据绑定到列表
     */
    fun bindProxyGroupsToUi(groups: List<ProxyGroup>, disableAnimation: Boolean, downloadIcons: Boolean) {
        // The empty state is reset for the current mode before new data is bound.
        showEmptyWithMode(currentMode, false)

        // The current animator is kept so it can be restored once the update has been applied.
        val itemAnimator = recyclerView.itemAnimator
        if (disableAnimation) {
            recyclerView.itemAnimator = null
        }
        // When animation is disabled, the itemAnimator is null during this update, so the change
        // appears without transitions.
        proxyGroupAdapter.updateProxyGroups(groups)

        // Keeps activeCardGroup valid in CARD mode. If its group disappeared, the first group
        // takes over, or null when groups is empty.
        if (currentDisplayMode == ProxyDisplayMode.CARD) {
            val groupNames = groups.map { it.name }
            if (activeCardGroup !in groupNames) {
                activeCardGroup = groupNames.firstOrNull()
            }
        }
        // The alphabet index is rebuilt only after the adapter holds the new groups.
        updateUnifiedAlphabetIndex()

        if (downloadIcons) {
            downloadConfigIcons(groups)
        }
        if (disableAnimation) {
            // 绑定完成后恢复动画
            recyclerView.post { recyclerView.itemAnimator = itemAnimator }
        }
    }

    /**
     * 计算节点所在位置并滚动定位
     */
    fun calculateAndScrollToNodePosition(groupName: String, nodeName: String, adapter: ProxyAdapter, nodeRecyclerView: RecyclerView) {
        try {
            // Both positions must be found. The node is matched by exact name in the adapter's
            // _proxies, and -1 from either lookup skips the whole locate.
            val groupPosition = proxyGroupAdapter.findGroupPosition(groupName)
            val nodePosition = adapter._proxies.indexOfFirst { it.name == nodeName }
            if (groupPosition != -1 && nodePosition != -1) {
                // Posted so view positions reflect the current layout. If the group view is not
                // laid out (off-screen), the method only scrolls to the group, without node
                // positioning.
                recyclerView.post {
                    val groupView = recyclerView.layoutManager?.findViewByPosition(groupPosition)
                    if (groupView != null) {
                        calculateEstimatedNodePosition(groupView, nodeRecyclerView, nodePosition)
                    } else {
                        recyclerView.scrollToPosition(groupPosition)
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * 按节点行高估算节点位置，并将其滚动到列表中部
     */
    fun calculateEstimatedNodePosition(groupView: View, nodeRecyclerView: RecyclerView, nodePosition: Int) {
        try {
            // Estimated node top in pixels = nodePosition × 56dp, plus the group view's global
            // top, plus the inner list's top. At density 2, that is 112px per row, so node 3 is
            // 336px below the start of the inner list.
            val nodeTop = (56 * resources.displayMetrics.density).toInt() * nodePosition +
                (getViewGlobalTop(groupView) + nodeRecyclerView.top)
            // The target scroll distance brings the estimated node top to the middle of the outer
            // list.
            val halfHeight = recyclerView.height / 2
            val scrollOffset = recyclerView.computeVerticalScrollOffset()
            val scrollDistance = nodeTop - halfHeight + scrollOffset - scrollOffset
            // Moves of 50px or less are skipped, so tiny adjustments don't jitter.
            if (abs(scrollDistance) > 50) {
                recyclerView.smoothScrollBy(0, scrollDistance)
            }
            // The inner list scrolls to the node after 600ms, which gives the outer smooth scroll
            // time to run first.
            recyclerView.postDelayed({
                nodeRecyclerView.smoothScrollToPosition(nodePosition)
            }, 600L)
        } catch (e: Exception) {
        }
    }
    
    override fun onProxySelectionChanged(group: String, node: String) {
        // Syncs the adapter's selection, calls clearProxyClickLock, and reloads so the list
        // reflects the new node.
        proxyGroupAdapter?.updateInternalSelection(group, node)

        clearProxyClickLock()

        loadProxies()
    }

    /**
     * 设置主题支持
     */
    private fun setupThemeSupport() {
        // 添加主题变化监听器
        ThemeManager.addThemeChangeListener(this)
        
        // 应用初始主题
        applyProxyPageTheme()
    }
}
