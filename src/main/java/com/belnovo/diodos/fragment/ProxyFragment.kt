/*
 * Shows the proxy groups in a RecyclerView and keeps them in step with core service broadcasts
 * (start, stop, profile change or load, selection change), mode and theme changes, and per-node
 * speed tests. Listeners are added in onStart and removed in onStop. Coroutines launched from the
 * fragment run on the main thread under `job`, which onDestroy cancels. View-bound state is torn
 * down in onDestroyView. While a load is running or the page is hidden, refreshes are held in
 * pendingRefreshes, pendingProxySnapshot and pendingComputedRefresh, then flushed on resume, start
 * or unhide. Groups are shown in one of three display modes (LIST, TAB or CARD). Two generation
 * counters, proxyContentGeneration and refreshQueueGeneration, are bumped on every reset, so
 * results of work started earlier can be told apart from current work.
 */
package com.belnovo.diodos.fragment

import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Rect
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.view.Choreographer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.MainActivity
import com.belnovo.diodos.adapter.ProxyAdapter
import com.belnovo.diodos.adapter.ProxyGroupAdapter
import com.belnovo.diodos.adapter.ProxyGroupTabAdapter
import com.belnovo.diodos.core.model.ProxySort
import com.belnovo.diodos.design.FlyMainDesign
import com.belnovo.diodos.manager.ProviderManager
import com.belnovo.diodos.manager.ProxyIconManager
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.ClashManager
import com.belnovo.diodos.model.ProfileManager
import com.belnovo.diodos.model.Proxy
import com.belnovo.diodos.model.ProxyDisplayMode
import com.belnovo.diodos.model.ProxyGroup
import com.belnovo.diodos.remote.Broadcasts
import com.belnovo.diodos.remote.Broadcasts.ClashState
import com.belnovo.diodos.remote.Remote
import com.belnovo.diodos.util.ModeManager
import com.belnovo.diodos.util.ProxyRefreshQueue
import com.belnovo.diodos.util.ProxyRefreshQueue.Request
import com.belnovo.diodos.util.STUNClient
import com.belnovo.diodos.util.ScrollTitleTransition
import com.belnovo.diodos.util.ThemeColorManager
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.view.FadingEdgeHorizontalScrollView
import com.belnovo.diodos.view.ProxyListLayoutManager
import com.belnovo.diodos.widget.AlphabetIndexView
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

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
    data class ProxyLoadKey(
        val generation: Long,
        val state: Broadcasts.ClashState,
        val sort: ProxySort,
        val mode: String
    )

    /**
     * Holds groups that were fetched but not yet bound, tagged with the key they were loaded
     * under and the profile UUID read when the load began. It lives in pendingProxySnapshot until
     * applyPendingProxySnapshot either binds it or discards it.
     */
    data class PendingProxySnapshot(
        val groups: List<ProxyGroup>,
        val key: ProxyLoadKey,
        val profileUuid: UUID?
    )

    /**
     * Holds the running load job and that job's ProxyLoadKey; loadProxyGroups compares against
     * both to skip duplicate loads and to cancel outdated ones.
     */
    class ProxyLoadGate {
        var job: Job? = null
        var key: ProxyLoadKey? = null
    }

    /**
     * Parent of every coroutine launched through this fragment's own scope, so cancelling it in
     * onDestroy stops them all at once.
     */
    private val job = Job()
    /**
     * Uses the Main dispatcher, so code started with launch runs on the UI thread and can touch
     * views directly; blocking work has to switch context.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.Main + job

    lateinit var clashManager: ClashManager
    lateinit var profileManager: ProfileManager
    lateinit var modeManager: ModeManager
    lateinit var displayModeManager: ProviderManager

    /**
     * These lateinit views are assigned in onCreateView. Methods that can run earlier guard with
     * isInitialized checks.
     */
    lateinit var emptyView: View
    lateinit var loadingView: View
    lateinit var loadingProgress: ProgressBar
    lateinit var recyclerView: RecyclerView
    lateinit var alphabetIndexView: AlphabetIndexView
    lateinit var emptyIcon: ImageView
    lateinit var emptyTitle: TextView
    lateinit var emptySubtitle: TextView
    lateinit var titleBar: View

    lateinit var speedTestButton: ImageView
    /**
     * Typed as View: its icon is a child view. The tint loop in applyProxyPageTheme skips it
     * unless the instance itself is an ImageView.
     */
    lateinit var modeSwitchIconButton: View
    lateinit var layoutSwitchButton: View
    lateinit var locateCurrentNodeButton: ImageView
    lateinit var tabLayoutContainer: View
    lateinit var proxyGroupTabsScroll: FadingEdgeHorizontalScrollView
    lateinit var proxyGroupTabsContainer: ViewGroup
    lateinit var proxyGroupDropdownButton: ImageView
    lateinit var alphabetHintOverlay: View
    lateinit var alphabetHintText: TextView
    lateinit var proxyTopScrim: View

    var speedTestAnimation: Animation? = null

    /**
     * Cleared in onDetach.
     */
    var mainDesign: FlyMainDesign? = null  // 缓存引用，避免重复检查

    lateinit var proxyGroupAdapter: ProxyGroupAdapter
    lateinit var proxyGroupTabAdapter: ProxyGroupTabAdapter

    var titleTransition: ScrollTitleTransition.Controller? = null
    var responsiveLayoutChangeListener: View.OnLayoutChangeListener? = null

    /**
     * Compared with the R.string.direct text; the empty default counts as not direct.
     */
    var currentMode = ""
    var currentSort = ProxySort.Default
    /**
     * Decides which top controls are shown, the outer span count, and whether the card-group
     * listeners are active.
     */
    var currentDisplayMode = ProxyDisplayMode.LIST
    /**
     * Empty means no group is chosen yet; updateProxyGroupTabs fills it from preferences or from
     * the first group. onProxyGroupTabSelected compares against this, so tapping the already
     * selected tab does nothing.
     */
    var selectedProxyGroup = ""
    /**
     * The highlighted group in CARD mode.
     */
    var activeCardGroup: String? = null

    var loadProxyGroupsJob: Job? = null
    var pendingGroupRefreshJob: Job? = null
    var deferredBindJob: Job? = null // Delayed item binding, cancel when switching away
    var loadingIndicatorJob: Job? = null
    // 加载配置图标的任务
    var configIconsJob: Job? = null
    /**
     * Holds at most one job, because scheduleComputedGroupNowRefresh stops the previous one before
     * it assigns a new one.
     */
    var computedGroupNowRefreshJob: Job? = null
    /**
     * proxyLoadGate holds the running load job and that job's ProxyLoadKey; loadProxyGroups
     * compares against both to skip duplicate loads and to cancel outdated ones.
     */
    val proxyLoadGate = ProxyLoadGate()
    /**
     * Holds refreshes that are requested while the page cannot be read; adding null records a full
     * refresh rather than a refresh of one group.
     */
    val pendingRefreshes = ProxyRefreshQueue()
    /**
     * While this is non-null, flushPendingProxyRefreshes returns at once;
     * invalidatePendingProxyReadsAfterSelection hands its groups to the adapter and clears it.
     */
    var pendingProxySnapshot: PendingProxySnapshot? = null
    var pendingComputedRefresh = false
    /**
     * Forces the next visible override refresh to run even when the broadcast generation already
     * matches lastHandledOverrideGeneration.
     */
    var pendingOverrideRefresh = false
    var hasLoadedProxyGroups = false
    /**
     * A job captures this value when it starts and discards its result if the value has changed by
     * the time the job finishes. It is part of the load key, so changing it makes the next
     * loadProxyGroups call start a fresh load instead of reusing the running one.
     */
    var proxyContentGeneration = 0L
    /**
     * Incremented each time loadProxyGroups starts a full load, after the dedupe check passes. The
     * pending group refresh job captures this value and skips loading if it no longer matches.
     */
    var refreshQueueGeneration = 0L
    var lastLoadedProfileUuid: UUID? = null
    /**
     * onHiddenChanged reloads when the current service state differs from this one.
     */
    var lastLoadedServiceState: Broadcasts.ClashState? = null
    /**
     * A value of zero or less means setProxyRecyclerInsets keeps the list's current bottom
     * padding.
     */
    var proxyRecyclerBottomInset = 0

    /**
     * Insertion-ordered map of running speed-test jobs, keyed as "group:proxy", so one test at a
     * time can run per node in a group. A reset cancels every job in it and then empties it.
     */
    val activeSpeedTestJobs = LinkedHashMap<String, Job>()
    // Track if speed test is running
    var isSpeedTesting = false
    /**
     * Per-group counter of selection attempts, raised on every tap in onProxySelected.
     */
    val selectionAttemptIds = mutableMapOf<String, Long>()
    /**
     * Selection broadcasts with a generation at or below this are dropped. For example, after 5 is
     * handled, a late 4 is ignored.
     */
    var lastHandledSelectionGeneration = 0L
    /**
     * Starts at the broadcaster's current generation, so a change that happened before this
     * fragment existed is not handled again on the first callback.
     */
    var lastHandledOverrideGeneration = Remote.broadcasts.overrideChangedGeneration

    // 缓存上一次应用的深色模式，避免每次 applyProxyPageTheme 都重复设置
    var appliedPageDarkMode: Boolean? = null

    /**
     * Kept paired with gridSpacingSpanCount; both are null or 0 when no decoration is attached.
     */
    var gridSpacingDecoration: GridSpacingItemDecoration? = null
    var gridSpacingSpanCount: Int = 0

    var lastAlphabetIndex = -1
    var pendingAlphabetIndex = -1
    var alphabetIndexTracking = false
    var alphabetIndexGestureMoved = false
    /**
     * onDestroyView checks this to remove a callback still waiting for the next frame.
     */
    var alphabetIndexFrameScheduled = false
    var alphabetIndexHideRunnable: Runnable? = null
    val alphabetIndexHideDelay = 2000L
    /**
     * Null means the hint colour has not been resolved yet. If resolving it fails, it stays null and
     * is retried on the next hint.
     */
    var alphabetHintColor: Int? = null
    /**
     * Coalesces alphabet index touches so at most one selection update runs per frame. Only the
     * latest pendingAlphabetIndex is applied, and -1 means nothing is waiting.
     */
    val alphabetIndexFrameCallback = ProxyFragmentFrameCallback(0, this)

    private val overrideChangedListener = Runnable {
        // The flag is set before the refresh is attempted; onDestroyView clears it with the other
        // pending state.
        pendingComputedRefresh = true
        refreshForOverrideChangedIfVisible()
    }

    /**
     * mainDesign is set only when the host context implements FlyMainDesign.Provider; otherwise it
     * stays null, so callers must treat it as optional.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is FlyMainDesign.Provider) {
            mainDesign = (context as MainActivity).mainDesign
        }
    }

    /**
     * Starts a full proxy-group load, or reuses the running load when it is still active for the
     * same key; when the page is unreadable the request is queued instead.
     */
    fun loadProxyGroups(showLoading: Boolean) {
        if (!canReadProxyPage()) {
            // Remember a full refresh for when the page can be read again
            pendingRefreshes.add(null)
            return
        }
        // The key captures everything that changes the result. For example, a second call with the
        // same generation, broadcast state, sort and mode while the first job is active returns at
        // the next check. Switching the sort or mode produces a different key, so the old job is
        // cancelled further down.
        val key = ProxyLoadKey(proxyContentGeneration, Remote.broadcasts.state.value, currentSort, currentMode)
        val runningJob = proxyLoadGate.job
        if (runningJob != null && runningJob.isActive && proxyLoadGate.key == key) {
            return
        }
        // A full load replaces any queued per-group refreshes, so the pending refresh job is
        // cancelled and the queue is emptied before the new load is launched.
        refreshQueueGeneration += 1L
        pendingGroupRefreshJob?.cancel()
        pendingGroupRefreshJob = null
        pendingRefreshes.full = false
        pendingRefreshes.groups.clear()
        val sameLoad = proxyLoadGate.job?.takeIf { it.isActive && proxyLoadGate.key == key }
        if (sameLoad != null) {
            loadProxyGroupsJob = sameLoad
            return
        }
        proxyLoadGate.job?.cancel()
        proxyLoadGate.key = key
        // The lazy start lets the gate record this job and register its completion handler before
        // the coroutine body can run.
        val job = launch(start = CoroutineStart.LAZY) {
            LoadProxyGroupsBlock(this@ProxyFragment, showLoading, key).invoke(this)
        }
        proxyLoadGate.job = job
        job.invokeOnCompletion {
            // The identity check stops an older, replaced job that finishes late from clearing the
            // gate entry of the newer job.
            if (proxyLoadGate.job === job) {
                proxyLoadGate.job = null
                proxyLoadGate.key = null
            }
        }
        job.start()
        loadProxyGroupsJob = job
    }

    /**
     * Posting runs the highlight after pending layout passes. The try block only covers the post
     * call itself, because highlightNodeInTab runs later on the UI thread.
     */
    fun locateNodeInTabMode(nodeName: String) {
        try {
            recyclerView.post { highlightNodeInTab(nodeName) }
        } catch (e: Exception) {
            Log.e("ProxyFragment", "\u5b9a\u4f4d\u8282\u70b9\u5931\u8d25: " + e.message)
        }
    }

    /**
     * In TAB mode the selected group is the single item at adapter position 0. The node's place in
     * that group's node list is located and scrolled to the middle of the page, then highlighted.
     */
    fun highlightNodeInTab(nodeName: String) {
        val proxies = proxyGroupAdapter.adapterCache[selectedProxyGroup]?._proxies
            ?: proxyGroupAdapter.proxyGroups.toList().find { it.name == selectedProxyGroup }?.proxies
            ?: return
        val nodePosition = proxies.indexOfFirst { it.name == nodeName }
        if (nodePosition == -1) return
        val holder = recyclerView.findViewHolderForAdapterPosition(0) as? ProxyGroupAdapter.ViewHolder ?: return
        calculateExactScrollPosition(0, nodePosition, holder.proxiesRecyclerView)
    }

    /**
     * The settings sheet's choices run their switch in this fragment's scope, so they end with the
     * fragment.
     */
    fun switchMode(mode: String, modeName: String) {
        launch { switchModeAction(mode, modeName) }
    }

    fun switchSort(sort: ProxySort, sortName: String) {
        launch { switchSortAction(sort, sortName) }
    }

    fun switchDisplayMode(mode: ProxyDisplayMode, modeName: String) {
        launch { switchDisplayModeAction(mode, modeName) }
    }

    /**
     * Binds the views, builds the adapters and scroll behaviour, resolves the managers, and
     * restores the mode, sort, display mode and selected group. It then applies the insets and
     * registers the width listener. The restore steps must come before the inset and button
     * updates, because those updates read currentDisplayMode.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_proxy, container, false)
        
        emptyView = view.findViewById(R.id.empty_view)
        loadingView = view.findViewById(R.id.loading_view)
        loadingProgress = loadingView.findViewById(R.id.loading_progress)
        recyclerView = view.findViewById(R.id.proxy_groups_recycler_view)
        alphabetIndexView = view.findViewById(R.id.alphabet_index_view)
        titleBar = view.findViewById(R.id.title_bar)
        proxyTopScrim = view.findViewById(R.id.proxy_top_scrim)
        
        emptyIcon = view.findViewById(R.id.empty_icon)
        emptyTitle = view.findViewById(R.id.empty_title)  
        emptySubtitle = view.findViewById(R.id.empty_subtitle)
        
        speedTestButton = view.findViewById(R.id.btn_speed_test)
        modeSwitchIconButton = view.findViewById(R.id.btn_mode_switch_icon)
        layoutSwitchButton = view.findViewById(R.id.btn_layout_switch)
        
        locateCurrentNodeButton = view.findViewById(R.id.btn_locate_current_node)
        tabLayoutContainer = view.findViewById(R.id.tab_layout_container)
        proxyGroupTabsContainer = view.findViewById(R.id.proxy_group_tabs_container)
        proxyGroupDropdownButton = view.findViewById(R.id.proxy_group_dropdown_button)
        proxyGroupTabsScroll = view.findViewById(R.id.proxy_group_tabs_scroll)
        alphabetHintOverlay = view.findViewById(R.id.alphabet_hint_overlay)
        alphabetHintText = alphabetHintOverlay.findViewById(R.id.hint_text)

        
        // Loaded once here and reused for the speed-test button.
        speedTestAnimation = AnimationUtils.loadAnimation(requireContext(), R.anim.rotate_animation)

        
        applyThemeColorToLoadingIndicator()

        recyclerView.layoutManager = ProxyListLayoutManager(requireContext()).apply {
            isItemPrefetchEnabled = true
        }
        // The adapter reports proxy selections, speed tests, group card taps and current-node taps
        // back to this fragment.
        proxyGroupAdapter = ProxyGroupAdapter(
            requireContext(),
            SharedFourArgCallback(0, this),
            ProxyFragmentCallbacks(this, 1) as (String, String?) -> Unit,
            ProxyFragmentCallbacks(this, 3) as (ProxyGroup, View) -> Unit,
            ProxyFragmentCallbacks(this, 2) as (String, String?) -> Unit
        )
        recyclerView.adapter = proxyGroupAdapter

        proxyGroupTabAdapter = ProxyGroupTabAdapter(requireContext(), ProxyFragmentValueAction(this, 0) as (String) -> Unit)
        
        recyclerView.apply {
            setHasFixedSize(false)  
            
            val pool = recycledViewPool
            // Caps recycled views of view type 0 at four and keeps two off-screen views cached,
            // which limits how many group views stay in memory.
            pool.setMaxRecycledViews(0, 4)
            
            setItemViewCacheSize(2)
            
            recyclerView.layoutManager?.isItemPrefetchEnabled = true
            itemAnimator = object : DefaultItemAnimator() {}.apply {
                addDuration = 200
                removeDuration = 200
                moveDuration = 250
                changeDuration = 150
                // Change animations are disabled, so in-place item updates rebind directly without
                // a crossfade.
                supportsChangeAnimations = false  
            }

            setNestedScrollingEnabled(false)  
            
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // LIST and CARD highlight the letter of the first visible group as the list
                    // scrolls; TAB positions the index by the selected group instead.
                    if (currentDisplayMode != ProxyDisplayMode.TAB) {
                        updateAlphabetIndexPositionForList()
                    }
                }
            })
        }
        (view as ViewGroup).let { root ->
            titleTransition = STUNClient.attachToRecyclerView(
                root,
                proxyTopScrim,
                root.findViewById(R.id.proxy_title),
                recyclerView
            )
        }
        // The posted block runs after this method returns, so it sees the display mode restored
        // and the proxyRecyclerBottomInset value computed further down in onCreateView; in TAB mode
        // it places the tabs and insets from the measured title bar.
        titleBar.post(ProxyFragmentUiUpdate(this, 2))
        
        clashManager = ClashManager.getInstance(requireContext())
        profileManager = ProfileManager.getInstance(requireContext())
        modeManager = ModeManager.getInstance(requireContext())
        val context = requireContext()
        // A double-checked singleton: the second INSTANCE check inside the lock keeps two threads
        // from both creating a ProviderManager. It is built on the application context so it does
        // not hold this fragment's activity.
        displayModeManager = ProviderManager.INSTANCE ?: synchronized(ProviderManager.Companion) {
            ProviderManager.INSTANCE ?: ProviderManager(context.applicationContext, 2).also { ProviderManager.INSTANCE = it }
        }

        speedTestButton.setOnClickListener(ProxyFragmentClickListener(this, 2))
        
        
        modeSwitchIconButton.setOnClickListener(ProxyFragmentClickListener(this, 4))
        
        layoutSwitchButton.setOnClickListener(ProxyFragmentClickListener(this, 1))
        
        locateCurrentNodeButton.setOnClickListener(ProxyFragmentClickListener(this, 3))
        
        proxyGroupDropdownButton.setOnClickListener {
            // Outside TAB mode the dropdown button behaves like the locate button; in TAB mode it
            // opens the group selector popup.
            if (currentDisplayMode != ProxyDisplayMode.TAB) {
                ProxyFragmentClickListener(this, 3).onClick(it)
            } else {
                ProxyFragmentClickListener(this, 0).onClick(it)
            }
        }

        // Touches on the index are coalesced to one selection per frame, and ending the gesture
        // applies the last index and saves the tab choice.
        alphabetIndexView.setOnIndexSelected(ProxyFragmentCallbacks(this, 0))
        alphabetIndexView.setOnTrackingFinished(ProxyFragmentAction(this, 0))
        
        try {
            // If ModeManager fails, the mode falls back to the localized rule string rather than
            // to the field's default.
            currentMode = modeManager.getCurrentModeSync()
        } catch (e: Exception) {
            Log.w("ProxyFragment", "Failed to initialize mode from ModeManager: " + e.message)
            currentMode = getString(R.string.rule)
        }
        
        try {
            // The sort is stored by enum name. A name that no longer matches a ProxySort constant
            // makes valueOf throw, and the catch then resets the sort to Default.
            val prefs = requireContext().getSharedPreferences("proxy_settings", Context.MODE_PRIVATE)
            val sortStr = prefs.getString("proxy_sort", ProxySort.Default.name) ?: ProxySort.Default.name
            currentSort = ProxySort.valueOf(sortStr)
        } catch (e: Exception) {
            Log.w("ProxyFragment", "Failed to initialize sort mode: " + e.message)
            currentSort = ProxySort.Default
        }

        try {
            // The scope is cast to SharedPreferences. If the cast or a read fails, the outer catch
            // resets the display mode to LIST and clears the selected group.
            val storedMode = (displayModeManager.scope as SharedPreferences).getString("display_mode", "LIST")
            currentDisplayMode = if (storedMode == "DUAL_LIST") {
                // DUAL_LIST is shown and stored back as CARD
                ProxyDisplayMode.CARD.also {
                    (displayModeManager.scope as SharedPreferences).edit()
                        .putString("display_mode", "CARD")
                        .putLong("last_update_time", System.currentTimeMillis())
                        .apply()
                }
            } else {
                // An unknown stored name falls back to LIST here without affecting the
                // selected-group read that follows.
                try {
                    ProxyDisplayMode.valueOf(storedMode ?: "LIST")
                } catch (e: IllegalArgumentException) {
                    ProxyDisplayMode.LIST
                }
            }
            selectedProxyGroup = (displayModeManager.scope as SharedPreferences).getString("selected_group", "") ?: ""
        } catch (e: Exception) {
            Log.w("ProxyFragment", "Failed to initialize display mode: " + e.message)
            currentDisplayMode = ProxyDisplayMode.LIST
            selectedProxyGroup = ""
        }

        // TAB mode uses the top inset from resolveProxyTabFlowTopInset, while the other modes use
        // the shared main-page content inset.
        applyProxyTopAreaBackground(currentDisplayMode == ProxyDisplayMode.TAB)
        proxyRecyclerBottomInset = calculateProxyRecyclerBottomInset(0)
        setProxyRecyclerInsets(
            if (currentDisplayMode == ProxyDisplayMode.TAB) resolveProxyTabFlowTopInset() else resources.getDimensionPixelSize(R.dimen.main_page_content_top_inset),
        )
        // The title bar is padded only when the top system-bar inset actually changes, and the
        // insets are returned unconsumed either way. For example, a paddingTop of 0 and an inset
        // of 63 sets the padding to 63, and later passes with the same inset change nothing.
        ViewCompat.setOnApplyWindowInsetsListener(recyclerView) { view, windowInsets ->
            val topInset = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).top
            if (titleBar.paddingTop == topInset) {
                windowInsets
            } else {
                titleBar.updatePadding(top = topInset)
                windowInsets
            }
        }
        ViewCompat.requestApplyInsets(recyclerView)
        // Only width changes trigger a span recalculation, such as on rotation or window resizing;
        // height-only changes are ignored.
        responsiveLayoutChangeListener = ProxyFragmentLayoutChangeListener(0, this).also { listener ->
            recyclerView.addOnLayoutChangeListener(listener)
        }

        // Posting lets the first calculation see the measured width after the initial layout.
        recyclerView.post(ProxyFragmentUiUpdate(this, 4))

        // These run last so the icons reflect the display mode and state restored above.
        updateSpeedTestButtonVisibility()

        updateLayoutSwitchIcon()
        
        return view
    }

    /**
     * Only calls super; all view setup happens in onViewCreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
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
                applyOuterLayoutManager(spanCount = 1, isSingleColumn = true)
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
                applyOuterLayoutManager(spanCount, isSingleColumn = false)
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
    override fun onModeChanged(mode: String) {
        // Mode broadcasts can arrive after the fragment is detached.
        if (!isAdded) return

        // 更新内部模式缓存，供复合组逻辑过滤
        currentMode = mode
        // Caches are cleared synchronously before the async work runs, so that work rebuilds them
        // for the new mode.
        clearProxyGroupCachesForModeChange()

        launch { handleModeChanged() }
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

                proxyGroupTabAdapter.stateStack = groupName
                proxyGroupTabAdapter.updateTabSelection()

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
        Remote.broadcasts.proxySelectionObservers.add(this)
        Remote.broadcasts.overrideChangedListeners.add(overrideChangedListener)
        refreshForOverrideChangedIfVisible()
        applyPendingProxySnapshot()
        flushPendingProxyRefreshes()
    }

    /**
     * Broadcasts.Observer 实现
     */
    override fun onStarted() {
        launch { restoreLocateButtonOnStart() }
    }

    override fun onStopped(by: String?) {
        // The computed-group refresh stops synchronously, before the launched stop work runs.
        stopComputedGroupNowRefresh()

        launch { restoreLocateButtonOnStop() }
    }

    override fun onProfileChanged() {
        resetProxyRuntimeStateForProfileChange()
        // A running core can serve groups at once; any other state only schedules a loading
        // indicator.
        when (Remote.broadcasts.state.value) {
            com.belnovo.diodos.remote.Broadcasts.ClashState.RunningWithProfile -> {
                loadProxyGroups(false)
            }
            com.belnovo.diodos.remote.Broadcasts.ClashState.Starting,
            com.belnovo.diodos.remote.Broadcasts.ClashState.RunningNoProfile,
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
            runProxySelection(groupName, attemptId, snapshot, clearSelection, proxy)
        }
    }

    override fun onProxyGroupsUpdated(groupName: String?) {
        launch { handleProxyGroupsUpdated(groupName) }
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
        launch { handleProxySelectionChanged(groupName, proxyName) }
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
            runSpeedTest(key, groupName, proxyName, isGlobSpeed, groupAdapterForTest, adapter)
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
        Remote.broadcasts.proxySelectionObservers.remove(this)
        Remote.broadcasts.overrideChangedListeners.remove(overrideChangedListener)
        // true here and in onDestroyView, false when merely hidden.
        stopProxyPageReadWork(true)

        // The core preview is released only when a manager exists and the service has stopped.
        if (::clashManager.isInitialized && Remote.broadcasts.state.value == com.belnovo.diodos.remote.Broadcasts.ClashState.Stopped) {
            launch { releaseCorePreviewIfStopped() }
        }
    }

    /**
     * The isDarkMode argument is unused; applyProxyPageTheme reads the theme itself.
     */
    override fun onThemeChanged(isDarkMode: Boolean) = run { applyProxyPageTheme() }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The static instance is published before setup, so getInstance() is non-null while the
        // view exists.
        instance = this
        applyProxyPageTheme()
        // Tied to the view lifecycle, so this work ends with the view rather than with `job`.
        viewLifecycleOwner.lifecycleScope.launch { observeBroadcastStateWhileViewAlive() }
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
        // Cleared before super, so getInstance() no longer returns a fragment whose views are
        // being released.
        instance = null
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
        if (::speedTestButton.isInitialized) speedTestButton.clearAnimation()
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

    /**
     * Clears every shown delay by sending the -2 value for each proxy of each group. It loops over
     * a copy of the group list so adapter changes made during the loop do not disturb iteration.
     * Any exception is logged and swallowed, so a half-cleared state is possible.
     */
    fun clearAllDelayDisplays() {
        try {
            for (group in proxyGroupAdapter.proxyGroups.toList()) {
                for (proxy in group.proxies) {
                    // A delay of -2 clears the shown value
                    proxyGroupAdapter.updateProxyDelay(-2, group.name, proxy.name)
                }
            }
        } catch (e: Exception) {
            Log.e("ProxyFragment", "\u6e05\u9664\u5ef6\u8fdf\u663e\u793a\u5931\u8d25: " + e.message)
        }
    }

    /**
     * Builds header-only copies of the groups with an empty proxy list, keeping name, type, now,
     * icon and pinned. For example, a group with 300 proxies becomes a card with 0 children.
     */
    fun createDeferredPreviewProxyGroups(groups: List<ProxyGroup>): List<ProxyGroup> =
        groups.map { group ->
            ProxyGroup(group.name, group.type, emptyList(), group.now, group.icon, group.pinned)
        }

    /**
     * A load counts as current only if no newer load bumped the generation and the same profile is
     * still active. Example: a load started at generation 4 for profile P returns false once the
     * generation is 5, or once another profile is active.
     */
    suspend fun isCurrentProxyLoad(generation: Long, profileUuid: UUID?): Boolean {
        if (generation != proxyContentGeneration) return false
        return currentActiveProfileUuid() == profileUuid
    }

    /**
     * Ends the speed test on the primary adapter. The secondary is ended only when it is a
     * different instance, so a shared adapter is not ended twice.
     */
    fun endAdapters(primary: ProxyAdapter?, groupName: String, secondary: ProxyAdapter?) {
        primary?.endSpeedTest(groupName)
        if (secondary != null && secondary !== primary) {
            secondary.endSpeedTest(groupName)
        } else if (secondary != null && primary == null) {
            secondary.endSpeedTest(groupName)
        }
    }

    /**
     * Finds the first proxy with a matching name by a linear scan and does nothing if none matches
     * or the adapter is null. Passing the "delay_update" payload lets the adapter rebind just that
     * row instead of the whole item.
     */
    fun updateExternalDelay(adapter: ProxyAdapter?, proxyName: String, delay: Int) {
        if (adapter == null) return
        val index = adapter._proxies.indexOfFirst { it.name == proxyName }
        if (index != -1) {
            adapter._proxies[index].delay = delay
            adapter.notifyItemChanged(index, "delay_update")
        }
    }

    /**
     * Acts only in TAB mode. With no groups, the selection is left as is until data arrives.
     * Otherwise an empty or vanished selection is replaced by the first group and saved with a
     * timestamp. Errors are logged, not thrown.
     */
    fun repairTabLayoutState() {
        try {
            if (currentDisplayMode == ProxyDisplayMode.TAB) {
                val groupNames = proxyGroupAdapter.getGroupNames()
                if (groupNames.isEmpty()) {
                    Log.i(
                        "ProxyFragment",
                        "\u6ca1\u6709\u4ee3\u7406\u7ec4\uff0c\u4fdd\u6301\u6807\u7b7e\u6a21\u5f0f\u7b49\u5f85\u6570\u636e"
                    )
                } else {
                    if (selectedProxyGroup.isEmpty() || !groupNames.contains(selectedProxyGroup)) {
                        val firstGroup = groupNames.getOrNull(0)
                        if (firstGroup != null) {
                            selectedProxyGroup = firstGroup
                            (displayModeManager.scope as SharedPreferences).edit()
                                .putString("selected_group", firstGroup)
                                .putLong("last_update_time", System.currentTimeMillis())
                                .apply()
                            Log.i(
                                "ProxyFragment",
                                "\u4fee\u590d\u9009\u4e2d\u7684\u4ee3\u7406\u7ec4: " + selectedProxyGroup
                            )
                        }
                    }
                    // Runs even when the selection was already valid, so the tab UI is redrawn
                    // whenever groups exist.
                    updateDisplayModeUI()
                }
            }
        } catch (e: Exception) {
            Log.e("ProxyFragment", "\u4fee\u590d\u6807\u7b7e\u5e03\u5c40\u72b6\u6001\u5931\u8d25: " + e.message)
        }
    }

    /**
     * Estimates how many proxy rows would bind at once. LIST sums the proxies of expanded groups
     * only; TAB counts the selected group, falling back to the first group; other modes never
     * defer. Examples: LIST with expanded groups of 30 and 40 gives 70, so no deferral; TAB with a
     * selected group of 120 gives true.
     */
    fun shouldDelayExpandedContentBinding(groups: List<ProxyGroup>): Boolean {
        if (groups.isEmpty()) return false
        val proxyCount = when (currentDisplayMode) {
            ProxyDisplayMode.LIST -> groups.asSequence()
                .filter { proxyGroupAdapter.isGroupExpanded(it.name) }
                .sumOf { it.proxies.size }
            ProxyDisplayMode.TAB -> {
                val targetName = selectedProxyGroup.ifEmpty { groups.firstOrNull()?.name ?: "" }
                groups.firstOrNull { it.name == targetName }?.proxies?.size
                    ?: groups.firstOrNull()?.proxies?.size
                    ?: 0
            }
            else -> return false
        }
        // Binding is deferred once 80 or more proxies would be shown
        return proxyCount >= 80
    }

    /**
     * Does nothing when there are no letters to show. A pending hide is cancelled first so the
     * index stays up. The fade-in runs only from a hidden state, so repeated calls do not restart
     * the animation.
     */
    fun showAlphabetIndex() {
        if (alphabetIndexView.alphabetList.isEmpty()) return
        alphabetIndexHideRunnable?.let { alphabetIndexView.removeCallbacks(it) }
        if (alphabetIndexView.visibility != View.VISIBLE) {
            alphabetIndexView.visibility = View.VISIBLE
            alphabetIndexView.alpha = 0f
            alphabetIndexView.animate().alpha(1f).setDuration(200L).start()
        }
    }

    /**
     * Showing the loader hides both the list and the empty view. Hiding it reveals the list but
     * leaves the empty view's visibility untouched. Both paths cancel any delayed indicator job.
     */
    fun showLoading(show: Boolean) {
        // Existing content stays visible instead of the loading indicator
        if (show && hasRenderableProxyContent()) return
        loadingIndicatorJob?.cancel()
        loadingIndicatorJob = null
        if (show) {
            loadingView.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
            emptyView.visibility = View.GONE
        } else {
            loadingView.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * Sets isSpeedTesting before changing any visuals. The spinner icon is tinted with the top bar
     * color, and rotation starts only if an animation has been assigned; otherwise the icon
     * changes without moving.
     */
    fun startSpeedTestAnimation() {
        isSpeedTesting = true
        speedTestButton.setImageResource(R.drawable.ic_loading_spinner)
        speedTestButton.imageTintList = ColorStateList.valueOf(
            ContextCompat.getColor(speedTestButton.context, R.color.top_bar_icon)
        )
        speedTestAnimation?.let { speedTestButton.startAnimation(it) }
    }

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

        // 更新容器
        fun updateContainer(
            root: View,
            shouldShow: Boolean,
            group: ProxyGroup,
            containerId: Int,
            textId: Int,
            lockId: Int
        ) {
            // If the container id is absent from root, nothing changes, not even the lock view.
            // When now is empty but the lock is shown, the container stays visible with empty
            // text.
            root.findViewById<View>(containerId)?.let { container ->
                val displayText = root.findViewById<TextView>(textId)
                val lockView = root.findViewById<View>(lockId)

                // 统一设置锁视图显示状态
                lockView?.visibility = if (shouldShow) View.VISIBLE else View.GONE

                // Example: now is empty and there is no lock, so the container is hidden. If now
                // is "A" and there is no lock, the container is visible and shows "A".
                if (group.now.isEmpty() && !shouldShow) {
                    // 无当前节点且未显示锁时隐藏整个容器
                    container.visibility = View.GONE
                } else {
                    // 显示容器并更新文本节点
                    container.visibility = View.VISIBLE
                    displayText?.text = group.now
                }
            }
        }

        // 统一SharedElement卡片视图状态管理
        fun updateSharedElementCardState(cardView: View?, group: ProxyGroup) {
            if (cardView == null) return
            // The lock appears only for URLTEST or SMART groups with a non-empty pinned value. One
            // flag feeds all three layout variants so they never disagree.
            val shouldShowLockIcon = (group.type == Proxy.Type.URLTEST || group.type == Proxy.Type.SMART) &&
                                  !group.pinned.isNullOrEmpty()
            
            // Each card layout holds only some of these three id sets. updateContainer skips any
            // set whose container is missing.
            updateContainer(cardView, shouldShowLockIcon, group, R.id.group_current_container, R.id.group_current, R.id.group_lock)
            updateContainer(cardView, shouldShowLockIcon, group, R.id.group_current_vertical_container, R.id.group_current_vertical, R.id.group_lock_vertical)
            updateContainer(cardView, shouldShowLockIcon, group, R.id.group_current_vertical_card_container, R.id.group_current_vertical_card, R.id.group_lock_vertical_card)
        }

        // 仅在有待刷新标记且能找到组位置时，刷新一次对应的组卡片
        fun refreshGroupCardLater(
            pendingRefresh: Ref.BooleanRef,
            fragment: ProxyFragment,
            group: ProxyGroup,
            view: RecyclerView
        ) {
            // The flag is cleared only when the group is found. If the adapter does not hold the
            // group yet, a later call retries.
            if (!pendingRefresh.element) return
            val position = fragment.proxyGroupAdapter.findGroupPosition(group.name)
            if (position != -1) {
                pendingRefresh.element = false
                // The notify is posted to the view's message queue, so it runs later on the UI
                // thread rather than inside this call.
                view.post {
                    fragment.proxyGroupAdapter.notifyItemChanged(position)
                }
            }
        }

        // 滚动到当前选中的节点
        fun scrollToCurrentNode(
            currentNodeRef: Ref.ObjectRef<String?>,
            proxies: ArrayList<Proxy>,
            view: RecyclerView
        ) {
            val currentNode = currentNodeRef.element
            // An empty name means no node is selected, so nothing scrolls.
            if (currentNode.isNullOrEmpty()) return
            // The index in proxies is used as the RecyclerView position, so proxies must be in the
            // same order as the list shown.
            val position = proxies.indexOfFirst { it.name == currentNode }
            if (position != -1) {
                view.smoothScrollToPosition(position)
            }
        }

        // 更新当前节点显示及锁图标、点击状态
        fun updateCurrentNodeDisplay(
            currentNodeRef: Ref.ObjectRef<String?>,
            currentNodeText: TextView,
            currentNodeContainer: View,
            isLockable: Boolean,
            pinnedRef: Ref.ObjectRef<String?>,
            lockIcon: View,
            locateButton: TextView,
            nodeName: String?
        ) {
            // Null is stored as an empty string, so both null and "" take the hide branch. The
            // text and the locate button are clickable only while a node exists.
            currentNodeRef.element = nodeName ?: ""
            if (!currentNodeRef.element.isNullOrEmpty()) {
                currentNodeText.text = currentNodeRef.element
                currentNodeContainer.visibility = View.VISIBLE
                lockIcon.visibility = if (isLockable && !pinnedRef.element.isNullOrEmpty()) View.VISIBLE else View.GONE
                currentNodeText.isClickable = true
                locateButton.isClickable = true
            } else {
                currentNodeText.text = ""
                currentNodeContainer.visibility = View.GONE
                lockIcon.visibility = View.GONE
                currentNodeText.isClickable = false
                locateButton.isClickable = false
            }
        }

        /**
         * 获取字符串的首字符，支持表情符号等复杂Unicode字符
         * @param str 要处理的字符串
         * @return 首字符或首字母，空字符串返回"#"
         */
        fun getFirstLetter(str: String): String {
            return when {
                str.isEmpty() -> "#"
                else -> try {
                    // 尝试获取第一个代码点（支持表情符号等）
                    val codePoint = str.codePointAt(0)
                    String(Character.toChars(codePoint))
                } catch (e: Exception) {
                    // 如果失败，回退到取第一个字符
                    str.take(1)
                }
            }
        }

        /**
         * 高亮显示代理项目的辅助方法
         */
        fun highlightProxyItemInFragment(recyclerView: RecyclerView, position: Int) {
            try {
                // This returns null when the item is not currently laid out, and then no animation
                // runs.
                val viewHolder = recyclerView.findViewHolderForAdapterPosition(position)
                viewHolder?.itemView?.let { itemView ->
                    if (itemView.parent != null && itemView.isAttachedToWindow) {
                        // The item grows to 105% over 200 ms, then the end action shrinks it back
                        // over another 200 ms, about 400 ms in total.
                        itemView.animate()
                            .scaleX(1.05f)
                            .scaleY(1.05f)
                            .setDuration(200L)
                            .setInterpolator(DecelerateInterpolator())
                            .withEndAction {
                                itemView.animate()
                                    .scaleX(1.0f)
                                    .scaleY(1.0f)
                                    .setDuration(200L)
                                    .setInterpolator(DecelerateInterpolator())
                                    .start()
                            }
                            .start()
                    }
                }
            } catch (_: Exception) {
                // 忽略异常
            }
        }

        fun setViewTopMargin(targetView: View, topMarginPx: Int) {
            // Only margin-capable params are handled. An unchanged margin returns early, which
            // avoids reassigning layoutParams and triggering another layout request.
            val params = targetView.layoutParams as? ViewGroup.MarginLayoutParams ?: return
            if (params.topMargin == topMarginPx) return
            params.topMargin = topMarginPx
            targetView.layoutParams = params
        }

    }

    suspend fun updateProxySelectionOnly(groupName: String, proxyName: String) {
        try {
            withContext(Dispatchers.Main) {
                // Changes only the selection state in the adapter, without re-querying the group.
                // A failure is logged and otherwise ignored.
                updateProxySelectionOnlyAction(groupName, proxyName)
            }
        } catch (e: Exception) {
            Log.w("ProxyFragment", "更新选中状态失败 $groupName: ${e.message}")
        }
    }

    suspend fun updateSingleGroupDisplay(groupName: String) {
        // 页面不可读时先加入待刷新队列
        if (!canReadProxyPage()) {
            pendingRefreshes.add(groupName)
            return
        }
        // Taken before the IO query, so a content reload during the query makes this result stale.
        val generation = proxyContentGeneration
        try {
            val profileUuid = currentActiveProfileUuid()
            // The hint is set before the query, with the same UUID that is passed to it.
            clashManager.setActiveProfileHint(profileUuid)
            val updatedGroup = withContext(Dispatchers.IO) {
                updateSingleGroupQuery(groupName, profileUuid)
            } ?: return
            withContext(Dispatchers.Main) {
                // 内容已重新加载时丢弃过期结果
                updateSingleGroupDisplayAction(generation, updatedGroup)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation propagates instead of being
            // logged as an ordinary failure.
            throw e
        } catch (e: Exception) {
            Log.w("ProxyFragment", "更新组显示失败 $groupName: ${e.message}")
        }
    }

    fun validateTabLayoutIntegrity(): Boolean {
        try {
            // Returns false if any tab view is missing or the tab adapter is not initialized. In
            // TAB mode it also requires a non-empty group list that contains the selected group.
            // Any exception, such as reading an uninitialized lateinit property, also yields
            // false.
            if (!this::tabLayoutContainer.isInitialized || !this::proxyGroupTabsContainer.isInitialized ||
                !this::proxyGroupDropdownButton.isInitialized || !this::proxyGroupTabAdapter.isInitialized) {
                Log.w("ProxyFragment", "标签布局组件未完全初始化")
                return false
            }
            if (currentDisplayMode == ProxyDisplayMode.TAB) {
                val groupNames = proxyGroupAdapter.getGroupNames()
                if (groupNames.isEmpty()) {
                    Log.w("ProxyFragment", "没有可用的代理组")
                    return false
                }
                if (selectedProxyGroup.isEmpty() || !groupNames.contains(selectedProxyGroup)) {
                    Log.w("ProxyFragment", "选中的代理组无效: $selectedProxyGroup")
                    return false
                }
            }
            return true
        } catch (e: Exception) {
            Log.w("ProxyFragment", "验证标签布局完整性失败: ${e.message}")
        }
        return false
    }

    fun applyAlphabetIndexSelection(index: Int) {
        try {
            // The groups are copied once, so the bounds check and the lookup use the same list.
            val groups = proxyGroupAdapter.proxyGroups.toList()
            if (index < 0 || index >= groups.size) {
                Log.w("ProxyFragment", "字母索引越界: index=$index, size=${groups.size}")
                return
            }

            val groupName = groups.getOrNull(index)?.name
            if (groupName == null) {
                Log.w("ProxyFragment", "无法获取代理组: index=$index, size=${groups.size}")
                return
            }

            // 显示弹窗提示（中间一闪而逝的首字母弹窗）
            showAlphabetHint(getFirstLetter(groupName))

            // Recorded after the hint and before the mode branch, including when the tab selection
            // does not change.
            lastAlphabetIndex = index
            
            // 判断是否为拖动操作（使用手势移动标记）
            val isDragging = !alphabetIndexGestureMoved
            
            when (currentDisplayMode) {
                ProxyDisplayMode.TAB -> {
                    // TAB模式：只需要高亮指示器并更新卡片列表
                    if (groupName != selectedProxyGroup) {
                        selectedProxyGroup = groupName
                        proxyGroupTabAdapter.stateStack = groupName
                        proxyGroupTabAdapter.updateTabSelection()
                        scrollToProxyGroupTab(groupName, isDragging)
                        // 直接更新卡片adapter数据
                        proxyGroupAdapter.setDisplayMode(ProxyDisplayMode.TAB, groupName)
                        ensureAlphabetIndexVisible()
                    }
                }
                else -> {
                    // 其他模式：直接滚动到指定组
                    scrollToProxyGroup(index, isDragging)
                }
            }
        } catch (e: Exception) {
            Log.w("ProxyFragment", "字母索引导航失败: ${e.message}")
        }
    }

    fun applyOuterLayoutManager(spanCount: Int, isSingleColumn: Boolean) {
        // In single-column mode, a ProxyListLayoutManager is created only when a different manager
        // is installed, and spanCount is ignored.
        if (isSingleColumn) {
            if (recyclerView.layoutManager !is ProxyListLayoutManager) {
                recyclerView.layoutManager = ProxyListLayoutManager(requireContext()).apply {
                    setItemPrefetchEnabled(true)
                }
            }
            return
        }

        val gridLayoutManager = recyclerView.layoutManager as? GridLayoutManager
        // A grid already in place is reused, and only its span count changes. Example: a new
        // spanCount of 3 sets initialPrefetchItemCount to 6, two rows' worth.
        if (gridLayoutManager == null) {
            recyclerView.layoutManager = GridLayoutManager(requireContext(), spanCount).apply {
                setItemPrefetchEnabled(true)
                initialPrefetchItemCount = spanCount * 2
            }
        } else if (gridLayoutManager.spanCount != spanCount) {
            gridLayoutManager.spanCount = spanCount
            gridLayoutManager.initialPrefetchItemCount = spanCount * 2
        }
    }

    /**
     * Only acts in TAB mode with a non-empty letter list. A hidden index is shown fully opaque; a
     * visible one that is partway through a fade has its animation cancelled first, because
     * otherwise the animation would keep changing alpha after it is reset to 1.
     */
    fun ensureAlphabetIndexVisible() {
        if (currentDisplayMode != ProxyDisplayMode.TAB) return
        
        val list = alphabetIndexView.alphabetList
        if (list.isEmpty()) return
        
        if (alphabetIndexView.visibility != View.VISIBLE) {
            alphabetIndexView.visibility = View.VISIBLE
            alphabetIndexView.alpha = 1.0f
        } else {
            // 只在透明度不是 1 时才取消动画
            if (alphabetIndexView.alpha < 1.0f) {
                alphabetIndexView.animate().cancel()
                alphabetIndexView.alpha = 1.0f
            }
        }
    }

    /**
     * Returns null when there is no manager or the query throws. Cancellation is rethrown so that
     * the calling coroutine still stops rather than treating cancellation as a missing profile.
     */
    suspend fun currentActiveProfileUuid(): UUID? {
        if (!::profileManager.isInitialized) return null
        val manager = profileManager
        return try {
            manager.getActiveProfile()?.uuid
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("ProxyFragment", "Failed to query active profile uuid: ${e.message}")
            null
        }
    }

    /**
     * Returns true at once unless the core is Stopped. Otherwise it resolves the target (the
     * argument, or else the active profile), loads the active profile into the core preview on IO
     * and returns true only when the preview holds the target. For example, a target of A with B
     * loaded logs a warning and returns false.
     */
    suspend fun ensureCorePreviewLoadedForStoppedState(targetUuid: UUID? = null): Boolean {
        if (Remote.broadcasts.state.value != ClashState.Stopped) return true

        val resolvedTargetUuid = targetUuid ?: currentActiveProfileUuid()

        if (resolvedTargetUuid == null) {
            Log.w("ProxyFragment", "Cannot load core preview without active profile")
            return false
        }

        return try {
            val loadedUuid = withContext(Dispatchers.IO) {
                loadActiveProfileWithTimeout()
            }
            if (loadedUuid != resolvedTargetUuid) {
                Log.w(
                    "ProxyFragment",
                    "Core preview loaded unexpected profile: expected=$resolvedTargetUuid loaded=$loadedUuid",
                )
                return false
            }
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("ProxyFragment", "Failed to load core preview", e)
            false
        }
    }

    /**
     * Adds 0.5 before truncating so the result rounds to the nearest pixel: 64dp at density 2.625
     * gives 168.0 + 0.5, which truncates to 168.
     */
    fun dpToPx(dp: Int): Int =
        (dp * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Inset is footer plus nav bar height plus gap. At density 2 with a 10px footer, modern
     * navigation gives 10 + 128 + 48 = 186 and classic gives 10 + 0 + 24 = 34. When the activity
     * is not MainActivity, both values fall back to the modern ones (64dp and 24dp).
     */
    fun calculateProxyRecyclerBottomInset(footerInset: Int): Int {
        val bottomNavHeight = (activity as? MainActivity)?.let {
            if (it.getSharedPreferences("app_settings", android.content.Context.MODE_PRIVATE)
                    .getBoolean("use_modern_navigation", true)
            ) {
                dpToPx(64)
            } else {
                0
            }
        } ?: dpToPx(64)
        val modernNavigation = (activity as? MainActivity)?.getSharedPreferences(
            "app_settings",
            android.content.Context.MODE_PRIVATE,
        )?.getBoolean("use_modern_navigation", true) ?: true
        val navGap = dpToPx(if (modernNavigation) 24 else 12)
        return footerInset + bottomNavHeight + navGap
    }

    /**
     * The view != null check comes first because viewLifecycleOwner throws when the fragment has
     * no view; short-circuiting keeps that call from being reached.
     */
    fun canReadProxyPage(): Boolean {
        return view != null &&
            !isHidden &&
            viewLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    }

    fun cancelAlphabetIndexAutoHide() {
        alphabetIndexHideRunnable?.let {
            alphabetIndexView.removeCallbacks(it)
            alphabetIndexHideRunnable = null
        }
    }

    /**
     * The recycler is made visible only when the empty view is not showing, so the two are never
     * visible together.
     */
    fun cancelScheduledLoading() {
        loadingIndicatorJob?.cancel()
        loadingIndicatorJob = null
        loadingView.visibility = View.GONE
        if (emptyView.visibility != View.VISIBLE) {
            recyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * Fetches the icon that each group's config names into the icon cache on IO. If at least one
     * is available and the content generation is unchanged, the whole adapter is redrawn. Each
     * call cancels the previous fetch.
     */
    fun downloadConfigIcons(groups: List<ProxyGroup>) {
        if (!canReadProxyPage()) return
        configIconsJob?.cancel()
        val appContext = context?.applicationContext ?: return
        val generation = proxyContentGeneration
        configIconsJob = viewLifecycleOwner.lifecycleScope.launch {
            val iconManager = ProxyIconManager.getInstance(appContext)
            val availableIcons = withContext(Dispatchers.IO) {
                groups.filter { !it.icon.isNullOrBlank() && iconManager.downloadConfigIcon(it.icon!!, it.name) }
            }
            // Icons of an older proxy content generation are not applied
            if (generation != proxyContentGeneration || availableIcons.isEmpty()) return@launch
            proxyGroupAdapter.notifyDataSetChanged()
        }
    }

    fun flushPendingProxyRefreshes() {
        if (!canReadProxyPage() || !hasLoadedProxyGroups || pendingProxySnapshot != null) return
        if (loadProxyGroupsJob?.isActive == true) return
        if (pendingGroupRefreshJob?.isActive == true) return

        // Copies the queued flag and group names and then clears the queue before acting, so
        // requests that arrive during the refresh are kept for the next flush.
        val full = pendingRefreshes.full
        val groups = pendingRefreshes.groups
        val list = groups.toList()
        val request = Request(list, full)
        pendingRefreshes.full = false
        groups.clear()

        // A full refresh replaces any group-level work. The loading indicator is requested only
        // when nothing is rendered yet.
        if (full) {
            loadProxyGroups(!hasRenderableProxyContent())
            return
        }
        if (pendingComputedRefresh) {
            pendingComputedRefresh = false
            scheduleComputedGroupNowRefresh(null)
        }
        if (list.isEmpty()) return

        // If the queue generation changes before the launched job runs, the job loads nothing.
        val generation = refreshQueueGeneration
        pendingGroupRefreshJob = viewLifecycleOwner.lifecycleScope.launch {
            if (generation != refreshQueueGeneration || request.groups.isEmpty()) return@launch
            flushPendingProxyRefreshes(request, generation)
        }
    }

    /**
     * Returns false before the adapter is created, which avoids touching an uninitialized
     * lateinit.
     */
    fun hasRenderableProxyContent(): Boolean {
        return ::proxyGroupAdapter.isInitialized && proxyGroupAdapter.itemCount > 0
    }
    
    /**
     * The snapshot is applied before it is cleared so its groups are not lost. The generation is
     * bumped before jobs are cancelled, so any job still completing sees a mismatch and drops its
     * result.
     */
    fun invalidatePendingProxyReadsAfterSelection() {
        pendingProxySnapshot?.let { snapshot ->
            proxyGroupAdapter.updateProxyGroups(snapshot.groups)
        }
        pendingProxySnapshot = null
        proxyContentGeneration++
        loadProxyGroupsJob?.cancel()
        loadProxyGroupsJob = null
        deferredBindJob?.cancel()
        deferredBindJob = null
        stopComputedGroupNowRefresh()
    }
    
    /**
     * Suspends until the target view has passed its next pre-draw.
     */
    suspend fun awaitNextDrawPass(targetView: View) = suspendCancellableCoroutine<Unit> { continuation ->
        val resume = Runnable { if (continuation.isActive) continuation.resume(Unit) }
        val observer = targetView.viewTreeObserver
        // Removes itself on the first pre-draw so it fires once; returning true lets the frame
        // draw, and resume is posted so the coroutine continues after the current traversal, not
        // inside it.
        val listener = object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (observer.isAlive) {
                    observer.removeOnPreDrawListener(this)
                }
                targetView.post(resume)
                return true
            }
        }
        observer.addOnPreDrawListener(listener)
        // On cancellation both the pending resume and the still-registered listener are dropped.
        continuation.invokeOnCancellation {
            targetView.removeCallbacks(resume)
            val removeListener = Runnable {
                if (observer.isAlive) observer.removeOnPreDrawListener(listener)
            }
            // The observer may only be touched on the main thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                removeListener.run()
            } else {
                targetView.post(removeListener)
            }
        }
    }

    /**
     * Gives the view's top relative to the outer recycler's top, both taken in screen coordinates:
     * a view at y=900 with the recycler at y=200 gives 700.
     */
    fun getViewGlobalTop(view: View): Int {
        val viewLocation = IntArray(2)
        view.getLocationOnScreen(viewLocation)
        
        val recyclerViewLocation = IntArray(2)
        recyclerView.getLocationOnScreen(recyclerViewLocation)
        
        return viewLocation[1] - recyclerViewLocation[1]
    }
    
    /**
     * If the group row is outside the visible range, smooth-scrolls toward it and retries after
     * 800ms until it is in range. Then it finds the nested proxies list in that row and posts node
     * positioning so that the list has laid out first. Exceptions are ignored.
     */
    fun calculateExactScrollPosition(groupPosition: Int, targetTabPosition: Int, proxyRecyclerView: RecyclerView) {
        try {
            val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
            
            val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
            val lastVisiblePosition = layoutManager.findLastVisibleItemPosition()
            
            if (groupPosition < firstVisiblePosition || groupPosition > lastVisiblePosition) {
                recyclerView.smoothScrollToPosition(groupPosition)
                recyclerView.postDelayed(
                    ExactScrollPositionRunnable(this, groupPosition, targetTabPosition, proxyRecyclerView, 0),
                    800,
                )
            } else {
                val groupViewHolder = recyclerView.findViewHolderForAdapterPosition(groupPosition) ?: return
                    
                val groupItemView = groupViewHolder.itemView
                
                val proxyRecyclerView = (groupViewHolder as? ProxyGroupAdapter.ViewHolder)?.proxiesRecyclerView
                if (proxyRecyclerView == null || proxyRecyclerView.visibility != View.VISIBLE) return
                
                proxyRecyclerView.post(
                    NodeExactPositionRunnable(this, groupItemView, proxyRecyclerView, targetTabPosition, 0)
                )
            }
            
        } catch (_: Exception) {
        }
    }
    
    
    /**
     * Centres the target node in the outer recycler, then highlights it. If the node's view holder
     * is not laid out, or anything throws, it falls back to estimated positioning.
     */
    fun calculateNodeExactPosition(anchorView: View, proxyRecyclerView: RecyclerView, targetNodePosition: Int) {
        try {
            val targetNodeViewHolder = proxyRecyclerView.findViewHolderForAdapterPosition(targetNodePosition)
            if (targetNodeViewHolder == null) {
                calculateEstimatedNodePosition(anchorView, proxyRecyclerView, targetNodePosition)
                return
            }
            
            val targetNodeViewGlobalTop = getViewGlobalTop(targetNodeViewHolder.itemView)
            
            val recyclerViewHeight = recyclerView.height
            val targetCenterY = recyclerViewHeight / 2
            
            val currentScrollY = recyclerView.computeVerticalScrollOffset()
            // currentScrollY is added here and subtracted on the next line, so the delta is the
            // node's top minus half the height. With a height of 1000 and a node top of 1500, the
            // delta is 1000.
            val offset = targetNodeViewGlobalTop - targetCenterY + currentScrollY
            val scrollDelta = offset - currentScrollY
            
            // Differences of 50px or less are not scrolled. Otherwise highlighting waits 600ms so
            // the smooth scroll can settle first.
            if (Math.abs(scrollDelta) > 50) {
                recyclerView.smoothScrollBy(0, scrollDelta)
                recyclerView.postDelayed(
                    HighlightProxyItemRunnable(this, proxyRecyclerView, targetNodePosition, 0),
                    600,
                )
            } else {
                highlightProxyItemInFragment(proxyRecyclerView, targetNodePosition)
            }
            
        } catch (_: Exception) {
            calculateEstimatedNodePosition(anchorView, proxyRecyclerView, targetNodePosition)
        }
    }

    /**
     * Does nothing before the adapter exists. A failure to clear is logged rather than thrown, so
     * the mode change continues.
     */
    fun clearProxyGroupCachesForModeChange() {
        if (::proxyGroupAdapter.isInitialized) {
            try { proxyGroupAdapter.adapterCache.clear() } catch (e: Exception) {
                Log.w("ProxyFragment", "clearAdapterCache failed: ${e.message}")
            }
        }
    }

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
                refreshForOverrideChanged()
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
            refreshComputedGroupNow(generation, ArrayList(groupNames))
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
            showLoadingAfterDelay()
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

    fun stopComputedGroupNowRefresh() {
        computedGroupNowRefreshJob?.cancel()
        computedGroupNowRefreshJob = null
    }

    /**
      * 停止本页的重活（加载/绑定/图标/合并刷新/计算）。
      * [clearLoading] = 是否连同 loadProxyGroups 也停；被停掉的在途加载会记入待刷新队列。
      */
    fun stopProxyPageReadWork(clearLoading: Boolean) {
        // The active check comes before cancel, so only a load still in progress is recorded. A load
        // that has already finished adds nothing to the queue.
        if (clearLoading) {
            if (loadProxyGroupsJob?.isActive == true) {
                pendingRefreshes.add(null)
            }
            loadProxyGroupsJob?.cancel()
            loadProxyGroupsJob = null
        }
        deferredBindJob?.cancel()
        deferredBindJob = null
        pendingGroupRefreshJob?.cancel()
        pendingGroupRefreshJob = null
        configIconsJob?.cancel()
        configIconsJob = null
        stopComputedGroupNowRefresh()
        // cancelScheduledLoading is only called while loadingView is set.
        if (::loadingView.isInitialized) {
            cancelScheduledLoading()
        }
    }

    /**
      * Resets the button to its idle look: the animation is cleared, the flash icon is restored and
      * the tint returns to the top-bar icon colour.
      */
    fun stopSpeedTestAnimation() {
        isSpeedTesting = false
        speedTestButton.clearAnimation()
        speedTestButton.setImageResource(R.drawable.ic_baseline_flash_on)
        speedTestButton.imageTintList = android.content.res.ColorStateList.valueOf(ContextCompat.getColor(speedTestButton.context, R.color.top_bar_icon))
    }

    /**
      * Sync current mode from ModeManager and reload the proxy groups when it changed. A mode
      * switched in the core off the pages (the AI agent) arrives through onModeChanged.
      */
    fun syncModeFromManagerIfNeeded() {
        // A fragment that is not attached skips the sync, so getString and the reload are never
        // reached while detached.
        if (!isAdded) return
        if (!::modeManager.isInitialized) return
        val manager = modeManager
        launch { manager.syncModeFromClash() }
        // If reading the mode throws, the error is logged and currentMode is left unchanged, so a
        // later call can still detect the change.
        val managerMode = try {
            manager.getCurrentModeSync()
        } catch (e: Exception) {
            Log.w("ProxyFragment", "Failed to sync mode from ModeManager: " + e.message)
            return
        }

        // currentMode starts as null, so the first call that returns, for example, "Rule" reloads
        // once. Later calls that return "Rule" again do nothing.
        if (managerMode != currentMode) {
            currentMode = managerMode
            // clear in-memory caches related to mode-switch/fetch logic.
            clearProxyGroupCachesForModeChange()
            loadProxyGroups(false)
        }
    }

    fun updateAlphabetIndexPositionForList() {
        try {
            // Any other kind of layout manager leaves the index where it is.
            val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
            val firstVisible = layoutManager.findFirstVisibleItemPosition()
            if (firstVisible == RecyclerView.NO_POSITION) return

            // 使用快照获取列表，避免读取可变列表
            val groupsSnapshot = proxyGroupAdapter.proxyGroups.toList()
            // If the visible position is past the copied list, which can happen while the adapter is
            // being refilled, the index update is skipped.
            if (firstVisible >= groupsSnapshot.size || groupsSnapshot.isEmpty()) return
            
            val proxyGroup = groupsSnapshot.getOrNull(firstVisible) ?: run {
                Log.w("ProxyFragment", "无法获取可见代理组: position=$firstVisible, size=${groupsSnapshot.size}")
                return
            }
            val firstLetter = getFirstLetter(proxyGroup.name)
            alphabetIndexView.scrollToLetter(firstLetter)
        } catch (e: Exception) {
            Log.w("ProxyFragment", "更新列表模式字母索引位置失败: " + e.message)
        }
    }

    fun showAlphabetHint(letter: String) {
        alphabetHintText.text = letter
        
        // 应用主题色（如果还未应用）
        if (alphabetHintColor == null) {
            try {
                val context = requireContext()
                val isDarkMode = try {
                    com.belnovo.diodos.util.ThemeManager.getCurrentIsDarkMode(context)
                } catch (e: Exception) {
                    false
                }
                
                // An id that is missing or unknown falls back to BLUE.
                val prefs = context.getSharedPreferences("ui_theme_preferences", android.content.Context.MODE_PRIVATE)
                val themeColorId = prefs.getString("theme_color_id", null)
                
                val themeColor = themeColorId?.let { id ->
                    com.belnovo.diodos.util.ThemeColorManager.ThemeColor.values().find { it.id == id }
                } ?: com.belnovo.diodos.util.ThemeColorManager.ThemeColor.BLUE
                
                // 获取主题的 light 色
                alphabetHintColor = if (themeColor == com.belnovo.diodos.util.ThemeColorManager.ThemeColor.CUSTOM) {
                    prefs.getInt("theme_color_custom_light", themeColor.lightColor)
                } else {
                    themeColor.lightColor
                }
            } catch (e: Exception) {
                Log.w("ProxyFragment", "Failed to apply theme color to alphabet hint", e)
            }
            
            // 应用主题色
            alphabetHintColor?.let { hintColor ->
                alphabetHintText.setTextColor(hintColor)
            }
        }
        
        // 取消之前的隐藏任务
        alphabetHintOverlay.removeCallbacks(hideHintRunnable)

        // 800ms 后自动隐藏
        alphabetHintOverlay.postDelayed(hideHintRunnable, 800)

        // 显示提示框
        if (alphabetHintOverlay.visibility != View.VISIBLE || alphabetHintOverlay.alpha < 0.99f) {
            alphabetHintOverlay.animate().cancel()
            alphabetHintOverlay.visibility = View.VISIBLE
            // A fully transparent overlay fades in over 150 ms. A partly faded one snaps straight back
            // to opaque.
            if (alphabetHintOverlay.alpha <= 0f) {
                alphabetHintOverlay.alpha = 0f
                alphabetHintOverlay.animate().alpha(1f).setDuration(150L).setListener(null).start()
            } else {
                alphabetHintOverlay.alpha = 1f
            }
        }
    }

    // 淡出并隐藏提示框
    val hideHintRunnable = Runnable {
        alphabetHintOverlay.animate().alpha(0f).setDuration(150L).withEndAction {
            alphabetHintOverlay.visibility = View.GONE
        }.start()
    }

    /**
      * Mode is compared with the localized direct string, so the caller must pass the same display
      * text.
      */
    fun showEmptyWithMode(mode: String, showEmpty: Boolean) {
        if (showEmpty) {
            emptyView.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
            // Direct mode
            if (mode == getString(R.string.direct)) {
                emptyIcon.setImageResource(R.drawable.ic_directions_fork)
                emptyTitle.text = getString(R.string.no_proxy_needed_direct_mode)
                emptySubtitle.text = getString(R.string.all_traffic_direct)
            } else {
                // Check Clash state to show appropriate message
                val clashState = Remote.broadcasts.state.value
                if (clashState == Broadcasts.ClashState.Stopped) {
                    // Clash is not running
                    emptyIcon.setImageResource(R.drawable.ic_baseline_settings)
                    emptyTitle.text = getString(R.string.no_proxy_config)
                    emptySubtitle.text = getString(R.string.check_config_or_start_service)
                } else {
                    // Clash is not stopped but no proxy groups are available
                    emptyIcon.setImageResource(R.drawable.ic_baseline_apps)
                    emptyTitle.text = getString(R.string.no_proxy_available)
                    emptySubtitle.text = getString(R.string.start_clash_service_first)
                }
            }
        } else {
            emptyView.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * The whole switch runs inside one try, so a failure part way leaves the earlier view changes
     * applied and is only logged. The tab container's top margin is set in every mode, even when
     * that container is then hidden.
     */
    fun updateDisplayModeUI() {
        try {
            updateSpeedTestButtonVisibility()
            val alphabetTopInset = resources.getDimensionPixelSize(R.dimen.main_page_content_top_inset)
            val recyclerFlowTopInset = resolveProxyTabTopInset()
            setViewTopMargin(tabLayoutContainer, recyclerFlowTopInset)
            applyProxyTopAreaBackground(currentDisplayMode == ProxyDisplayMode.TAB)

            when (currentDisplayMode) {
                ProxyDisplayMode.LIST -> {
                    tabLayoutContainer.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                    recyclerView.clipToPadding = false

                    // The index appears only when there are more than 5 items: 6 shows it and 5
                    // hides it. TAB mode instead counts groups and needs more than one.
                    alphabetIndexView.visibility =
                        if (proxyGroupAdapter.itemCount > 5) View.VISIBLE else View.GONE
                    locateCurrentNodeButton.visibility = View.GONE
                    setProxyRecyclerInsets(alphabetTopInset)

                    // LIST and CARD pass an empty group name, because only TAB mode narrows the
                    // list to one group.
                    proxyGroupAdapter.setDisplayMode(ProxyDisplayMode.LIST, "")
                    applyResponsiveProxyLayout(recyclerView.width)
                    cancelAlphabetIndexAutoHide()
                }

                ProxyDisplayMode.TAB -> {
                    tabLayoutContainer.visibility = View.VISIBLE
                    recyclerView.visibility = View.VISIBLE
                    recyclerView.clipToPadding = false

                    alphabetIndexView.visibility =
                        if (proxyGroupAdapter.proxyGroups.toList().size > 1) View.VISIBLE else View.GONE
                    locateCurrentNodeButton.visibility = View.VISIBLE
                    setProxyRecyclerInsets(resolveProxyTabFlowTopInset())

                    proxyGroupAdapter.setDisplayMode(ProxyDisplayMode.TAB, selectedProxyGroup)
                    applyResponsiveProxyLayout(recyclerView.width)
                    updateProxyGroupTabs()
                    // updateProxyGroupTabs already restores the scroll position once; this posted
                    // call runs it again after the queued layout pass, when the tab views have
                    // sizes.
                    tabLayoutContainer.post { restoreTabScrollPosition() }

                    updateUnifiedAlphabetIndex()
                    cancelAlphabetIndexAutoHide()
                    ensureAlphabetIndexVisible()
                }

                ProxyDisplayMode.CARD -> {
                    tabLayoutContainer.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                    recyclerView.clipToPadding = false

                    alphabetIndexView.visibility =
                        if (proxyGroupAdapter.itemCount > 5) View.VISIBLE else View.GONE
                    locateCurrentNodeButton.visibility = View.GONE
                    setProxyRecyclerInsets(alphabetTopInset)

                    proxyGroupAdapter.setDisplayMode(ProxyDisplayMode.CARD, "")
                    applyResponsiveProxyLayout(recyclerView.width)
                    cancelAlphabetIndexAutoHide()
                }
            }
        } catch (e: Exception) {
            Log.e("ProxyFragment", "更新显示模式UI失败: " + e.message)
        }
    }

    /**
     * A span of 1 or less means a single column, so the decoration is removed and the pair is
     * reset. Asking again for the span already attached does nothing, which keeps duplicate
     * decorations from adding up their spacing.
     */
    fun updateGridSpacing(spanCount: Int) {
        if (spanCount <= 1) {
            gridSpacingDecoration?.let { recyclerView.removeItemDecoration(it) }
            gridSpacingDecoration = null
            gridSpacingSpanCount = 0
            return
        }
        val current = gridSpacingDecoration
        if (current != null && gridSpacingSpanCount == spanCount) {
            return
        }

        current?.let { recyclerView.removeItemDecoration(it) }
        // Spacing is 8dp in pixels, truncated: at density 2.75 that is 22 px, and at 1.5 it is 12
        // px.
        val horizontalSpacing = (8 * resources.displayMetrics.density).toInt()
        val decoration = GridSpacingItemDecoration(spanCount, horizontalSpacing)
        gridSpacingDecoration = decoration
        gridSpacingSpanCount = spanCount
        recyclerView.addItemDecoration(decoration)
    }

    fun updateLayoutSwitchIcon() {
        val btn = layoutSwitchButton

        // 确保视图是ImageView类型
        val iconView = btn as? android.widget.ImageView ?: return

        // Finds the next option in cyclic order. With options [1, 2, 3] and a current count of 3,
        // index 2 moves to (2+1)%3 = 0, so the next count is 1. A count not in the list falls back
        // to the first option.
        val columnOptions = resolveNodeColumnOptions(recyclerView.width)
        val currentColumnCount = proxyGroupAdapter._columnCount
        val currentIndex = columnOptions.indexOf(currentColumnCount)
        val nextColumnCount = if (currentIndex >= 0) {
            columnOptions[(currentIndex + 1) % columnOptions.size]
        } else {
            columnOptions[0]
        }

        // The icon is chosen by the position of the next count in the options, not by its value,
        // so position 0 or any position past 2 gets the single-column icon.
        val iconResId = when (columnOptions.indexOf(nextColumnCount)) {
            1 -> R.drawable.ic_column_double
            2 -> R.drawable.ic_column_triple
            else -> R.drawable.ic_column_single
        }
        iconView.setImageResource(iconResId)

        // 更新内容描述
        val descriptionRes = when (nextColumnCount) {
            1 -> R.string.column_mode_single
            2 -> R.string.column_mode_dual
            3 -> R.string.column_mode_triple
            4 -> R.string.column_mode_quad
            6 -> R.string.column_mode_six
            else -> null
        }
        iconView.contentDescription = descriptionRes?.let { getString(it) }
            ?: getString(R.string.column_mode_format, nextColumnCount)
    }

    /**
     * Order matters here: the selection is settled first, then the tab adapter gets the group list
     * and selected name, and only after that are tabs created and the scroll restored. Any
     * failure, including a failed cast, is logged and leaves the tabs as they were.
     */
    fun updateProxyGroupTabs() {
        try {
            val groups = proxyGroupAdapter.proxyGroups.toList()

            val groupNames = mutableListOf<String>()
            for (group in groups) {
                group.name.let { groupNames.add(it) }
            }

            val storedSelectedGroup = (displayModeManager.scope as SharedPreferences).getString("selected_group", "")
            // A stored name is kept only if it is non-empty and still among the groups. If "B" is
            // stored but the groups are [A, C], the choice becomes "A"; with no groups it becomes
            // empty.
            val preferredGroup = storedSelectedGroup?.takeIf { it.isNotEmpty() && groupNames.contains(it) }
                ?: groupNames.firstOrNull().orEmpty()

            // Preferences are written only when the choice changes, and the timestamp is stored
            // with it; apply() writes in the background.
            if (preferredGroup != selectedProxyGroup) {
                selectedProxyGroup = preferredGroup
                (displayModeManager.scope as SharedPreferences).edit()
                    .putString("selected_group", preferredGroup)
                    .putLong("last_update_time", System.currentTimeMillis())
                    .apply()
            }

            // 把分组列表和选中分组写入标签适配器
            val state = proxyGroupTabAdapter.state
            // The adapter's own state list is cleared and refilled in place rather than replaced.
            state.clear()
            state.addAll(groups)
            proxyGroupTabAdapter.stateStack = if (selectedProxyGroup.isEmpty()) {
                if (groups.isNotEmpty()) groups[0].name else ""
            } else {
                selectedProxyGroup
            }
            proxyGroupTabAdapter.createTabsInContainer(proxyGroupTabsContainer)
            restoreTabScrollPosition()
        } catch (e: Exception) {
            Log.e("ProxyFragment", "更新代理组标签失败: " + e.message)
        }
    }

    /**
     * Returns quietly if the views are not bound yet. Direct mode hides both buttons. Any other
     * mode always shows the layout switch and hides speed test only in CARD mode.
     */
    fun updateSpeedTestButtonVisibility() {
        if (!this::speedTestButton.isInitialized) {
            return
        }
        if (currentMode == getString(R.string.direct)) {
            speedTestButton.visibility = View.GONE
            if (this::layoutSwitchButton.isInitialized) {
                layoutSwitchButton.visibility = View.GONE
            }
        } else {
            val shouldShowSpeedTest = currentDisplayMode != ProxyDisplayMode.CARD
            speedTestButton.visibility = if (shouldShowSpeedTest) View.VISIBLE else View.GONE
            if (this::layoutSwitchButton.isInitialized) {
                layoutSwitchButton.visibility = View.VISIBLE
            }
        }
    }

    fun updateUnifiedAlphabetIndex() {
        try {
            // 基于代理组名称构建字母列表（无论什么模式都需要）
            val currentProxyGroups = proxyGroupAdapter.proxyGroups.toList()

            if (currentProxyGroups.isEmpty()) {
                alphabetIndexView.visibility = View.GONE
                return
            }

            // 构建代理组名称的字母映射
            val groupAlphabetList = currentProxyGroups.map { group ->
                getFirstLetter(group.name)
            }

            if (groupAlphabetList.isNotEmpty()) {
                // 更新字母列表
                alphabetIndexView.alphabetList.clear()
                alphabetIndexView.alphabetList.addAll(groupAlphabetList)

                // 更新AlphabetIndexView状态
                alphabetIndexView.windowStartIndex = 0
                // The window start was set back to 0 just above, so the display list is rebuilt
                // from the first letter. requestLayout and invalidate then make the view remeasure
                // and redraw.
                alphabetIndexView.updateDisplayList()
                alphabetIndexView.requestLayout()
                alphabetIndexView.invalidate()
                alphabetIndexView.visibility = View.VISIBLE

                // 根据当前显示模式更新字母索引位置
                when (currentDisplayMode) {
                    ProxyDisplayMode.TAB -> {
                        // Tab模式：根据选中的代理组更新字母索引位置
                        if (selectedProxyGroup.isNotEmpty()) {
                            // 找到选中代理组在列表中的索引
                            val groupIndex = currentProxyGroups.indexOfFirst { it.name == selectedProxyGroup }
                            // indexOfFirst gives -1 when no group has the selected name, and the
                            // index then stays at its reset position. For example, a selected
                            // group at position 3 of 10 calls the window update with (3, 10).
                            if (groupIndex >= 0) {
                                // 使用动态滚动窗口的正确API
                                alphabetIndexView.updateScrollWindowForTabMode(groupIndex, currentProxyGroups.size)

                                val selectedGroupName = selectedProxyGroup
                                val proxyLetter = getFirstLetter(selectedGroupName)
                                alphabetIndexView.scrollToLetter(proxyLetter)
                            }
                        }
                    }
                    // LIST and CARD share the same scroll-driven update.
                    ProxyDisplayMode.LIST -> {
                        // List模式：根据主页面列表滚动位置动态更新字母高亮
                        updateAlphabetIndexPositionForList()
                    }
                    ProxyDisplayMode.CARD -> {
                        // 卡片模式：根据当前可见的卡片更新字母高亮
                        updateAlphabetIndexPositionForList() // 卡片模式也需要根据滚动位置更新字母高亮
                    }
                }
            } else {
                alphabetIndexView.visibility = View.GONE
            }

        } catch (e: Exception) {
            // On any failure the index is hidden rather than left half-updated.
            Log.e("ProxyFragment", "更新统一字母索引失败: ${e.message}")
            alphabetIndexView.visibility = View.GONE
        }
    }

    /**
     * 更新统一字母索引位置
     */
    fun updateUnifiedAlphabetIndexPosition(groupName: String) {
        try {
            val currentProxyGroups = proxyGroupAdapter.proxyGroups.toList()
            if (currentProxyGroups.isEmpty()) return

            // 找到选中代理组在列表中的索引
            val groupIndex = currentProxyGroups.indexOfFirst { it.name == groupName }
            // An unknown group name or an empty list leaves the index exactly as it was.
            if (groupIndex == -1) return

            val currentMode = currentDisplayMode
            // Only TAB mode moves the window by group index. LIST and CARD jump straight to the
            // group's letter instead of following the scroll position.
            when (currentMode) {
                ProxyDisplayMode.TAB -> {
                    // Tab模式：根据代理组名称定位到对应的字母
                    // 使用动态滚动窗口的正确API
                    alphabetIndexView.updateScrollWindowForTabMode(groupIndex, currentProxyGroups.size)

                    val groupFirstLetter = getFirstLetter(groupName)
                    alphabetIndexView.scrollToLetter(groupFirstLetter)
                }
                ProxyDisplayMode.LIST -> {
                    // List模式：根据代理组名称的首字母定位
                    val groupFirstLetter = getFirstLetter(groupName)
                    alphabetIndexView.scrollToLetter(groupFirstLetter)
                }
                ProxyDisplayMode.CARD -> {
                    // 卡片模式：根据代理组名称的首字母定位
                    val groupFirstLetter = getFirstLetter(groupName)
                    alphabetIndexView.scrollToLetter(groupFirstLetter)
                }
            }
            Log.d("ProxyFragment", "统一字母索引位置更新完成: groupName=$groupName, groupIndex=$groupIndex, total=${currentProxyGroups.size}, mode=$currentMode")
        } catch (e: Exception) {
            Log.e("ProxyFragment", "更新字母索引位置失败: ${e.message}")
        }
    }

    /**
     * Profile and service events change nothing in this fragment.
     */
    override fun onProfileUpdateStarted(uuid: UUID) {
    }

    override fun onProfileUpdateCompleted(uuid: UUID) {
    }

    override fun onProfileUpdateFailed(uuid: UUID, message: String?) {
    }

    override fun onServiceRecreated() {
    }

}

/**
 * 代理页网格间距装饰器。
 *
 * Item decoration that spaces grid items evenly. Each cell gets a share of left and right padding,
 * so every gap between columns equals spacing, and each cell gets spacing below it.
 */
class GridSpacingItemDecoration(
    val spanCount: Int,
    val spacing: Int
) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return

        // The column comes from the adapter position, so the result assumes that each item takes
        // one span.
        val column = position % spanCount

        // 通用列间距公式：将每个 item 的左右 padding 均分，保证所有列间隔一致。
        outRect.left = spacing * column / spanCount
        // With spanCount 3 and spacing 12, the left/right pairs are 0/8, 4/4 and 8/0, so each gap
        // between columns is 8+4 = 12.
        outRect.right = spacing - (column + 1) * spacing / spanCount

        // 统一行间距。
        outRect.top = 0
        outRect.bottom = spacing
    }
}
