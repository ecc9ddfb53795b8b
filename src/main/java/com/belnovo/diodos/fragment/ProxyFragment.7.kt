package com.belnovo.diodos.fragment

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import com.caverock.androidsvg.SVGAndroidRenderer
import com.belnovo.diodos.MainActivity
import com.belnovo.diodos.adapter.ProxyGroupAdapter
import com.belnovo.diodos.core.model.ProxySort
import com.belnovo.diodos.design.FlyMainDesign
import com.belnovo.diodos.manager.ProviderManager
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.ClashManager
import com.belnovo.diodos.model.ProfileManager
import com.belnovo.diodos.model.ProxyDisplayMode
import com.belnovo.diodos.remote.Broadcasts
import com.belnovo.diodos.remote.Remote
import com.belnovo.diodos.util.ModeManager
import com.belnovo.diodos.util.ProxyRefreshQueue
import com.belnovo.diodos.util.STUNClient
import com.belnovo.diodos.util.ScrollTitleTransition
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.view.FadingEdgeHorizontalScrollView
import com.belnovo.diodos.view.ProxyListLayoutManager
import com.belnovo.diodos.widget.AlphabetIndexView
import com.google.zxing.BinaryBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Fragment for the proxy page. It builds the view, wires its widgets,
 * listeners and adapters, restores the saved mode, sort and display state
 * and loads the proxy groups.
 */
class ProxyFragment : Fragment(), CoroutineScope, ModeManager.OnModeChangeListener, ThemeManager.OnThemeChangeListener, Broadcasts.Observer, Broadcasts.ProxySelectionObserver {

    lateinit var clashManager: ClashManager
    lateinit var profileManager: ProfileManager
    lateinit var modeManager: ModeManager
    lateinit var displayModeManager: ProviderManager

    lateinit var emptyView: View
    lateinit var loadingView: View
    lateinit var loadingProgress: ProgressBar 
    lateinit var recyclerView: RecyclerView
    lateinit var alphabetIndexView: AlphabetIndexView
    var emptyIcon: ImageView? = null
    lateinit var titleBar: View
    
    lateinit var speedTestButton: ImageView
    lateinit var modeSwitchIconButton: View 
    lateinit var layoutSwitchButton: View
    lateinit var locateCurrentNodeButton: ImageView
    var tabLayoutContainer: View? = null
    var proxyGroupTabsScroll: FadingEdgeHorizontalScrollView? = null
    var proxyGroupTabsContainer: ViewGroup? = null
    lateinit var proxyGroupDropdownButton: ImageView
    lateinit var alphabetHintOverlay: View
    var alphabetHintText: TextView? = null

    var emptyTitle: TextView? = null
    var emptySubtitle: TextView? = null
    var speedTestAnimation: Animation? = null

    var mainDesign: FlyMainDesign? = null

    /**
     * mainDesign is set only when the host context implements FlyMainDesign.Provider; otherwise it
     * stays null, so callers must treat it as optional.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is FlyMainDesign.Provider) {
            mainDesign = context.mainDesign
        }
    }

    var proxyGroupAdapter: ProxyGroupAdapter? = null
    var proxyGroupTabAdapter: SVGAndroidRenderer? = null

    lateinit var proxyTopScrim: View
    var titleTransition: ScrollTitleTransition.Controller? = null
    var loadProxyGroupsJob: Job? = null
    var pendingGroupRefreshJob: Job? = null
    /**
     * proxyLoadGate holds the running load job in matrix and that job's ProxyLoadKey in binarizer;
     * loadProxyGroups compares against both to skip duplicate loads and to cancel outdated ones.
     */
    val proxyLoadGate = BinaryBitmap()
    /**
     * Holds refreshes that are requested while the page cannot be read; adding null records a full
     * refresh rather than a refresh of one group.
     */
    val pendingRefreshes = ProxyRefreshQueue()
    /**
     * Incremented each time loadProxyGroups starts a full load, after the dedupe check passes.
     */
    var refreshQueueGeneration: Long = 0L
    var responsiveLayoutChangeListener: View.OnLayoutChangeListener? = null

    var currentMode = "rule"

    var currentSort = ProxySort.Default

    var currentDisplayMode = ProxyDisplayMode.LIST

    var selectedProxyGroup = ""
    /**
     * Part of the load key, so changing it makes the next loadProxyGroups call start a fresh load
     * instead of reusing the running one.
     */
    var proxyContentGeneration: Long = 0L
    var proxyRecyclerBottomInset = 0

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
        val runningJob = proxyLoadGate.matrix
        if (runningJob != null && runningJob.isActive && proxyLoadGate.binarizer == key) {
            return
        }
        // A full load replaces any queued per-group refreshes, so the pending refresh job is
        // cancelled and the queue is emptied before the new load is launched.
        refreshQueueGeneration += 1L
        pendingGroupRefreshJob?.cancel()
        pendingGroupRefreshJob = null
        pendingRefreshes.full = false
        pendingRefreshes.groups.clear()
        val sameLoad = proxyLoadGate.matrix?.takeIf { it.isActive && proxyLoadGate.binarizer == key }
        if (sameLoad != null) {
            loadProxyGroupsJob = sameLoad
            return
        }
        proxyLoadGate.matrix?.cancel()
        proxyLoadGate.binarizer = key
        // The lazy start lets the gate record this job and register its completion handler before
        // the coroutine body can run.
        val job = launch(start = CoroutineStart.LAZY) {
            fetchProxyGroups(showLoading, key)
        }
        proxyLoadGate.matrix = job
        job.invokeOnCompletion {
            // The identity check stops an older, replaced job that finishes late from clearing the
            // gate entry of the newer job.
            if (proxyLoadGate.matrix === job) {
                proxyLoadGate.matrix = null
                proxyLoadGate.binarizer = null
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

        requireContext()
        recyclerView.layoutManager = ProxyListLayoutManager(1).apply {
            setItemPrefetchEnabled()
        }
        val versionUpdateClickListener = { _: View -> showVersionInfo() }
        val geoUpdateClickListener = { _: View -> showProviderInfo() }
        // The adapter reports clicks on proxies and groups back to this fragment, along with the
        // version and provider info actions.
        proxyGroupAdapter = ProxyGroupAdapter(
            requireContext(),
            { group -> onProxyClick(group) },
            { group -> onProxyGroupClick(group) },
            versionUpdateClickListener,
            geoUpdateClickListener
        )
        recyclerView.adapter = proxyGroupAdapter

        proxyGroupTabAdapter = SVGAndroidRenderer(requireContext()) { group ->
            onProxyGroupTabClick(group)
        }
        
        recyclerView.apply {
            setHasFixedSize(false)  
            
            val pool = recycledViewPool
            // Caps recycled views of view type 0 at four and keeps two off-screen views cached,
            // which limits how many group views stay in memory.
            pool.setMaxRecycledViews(0, 4)
            
            setItemViewCacheSize(2)
            
            recyclerView.layoutManager?.setItemPrefetchEnabled()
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
                    // Headers are shown once the list is scrolled away from the top or is moving
                    // down. At the very top, with dy of zero or less, they are hidden.
                    val shouldShowHeaders = recyclerView.canScrollVertically(-1) || dy > 0
                    proxyGroupAdapter?.setShowHeaders(shouldShowHeaders)
                }
            })
        }
        (view as ViewGroup).let { root ->
            titleTransition = STUNClient.attachToRecyclerView(
                parent = root,
                scrim = proxyTopScrim,
                title = root.findViewById(R.id.proxy_title),
                recycler = recyclerView
            )
        }
        // The posted block runs after this method returns, so it reads the
        // proxyRecyclerBottomInset value that is computed further down in onCreateView.
        titleBar.post {
            observeSystemBars()
            val bottomInset = proxyRecyclerBottomInset
            setProxyRecyclerInsets(bottomInset)
        }
        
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

        speedTestButton.setOnClickListener { testAllNodes() }
        
        
        modeSwitchIconButton.setOnClickListener { view ->
            (activity as? MainActivity)?.showModeSelectionBottomSheetForProxy()
        }
        
        layoutSwitchButton.setOnClickListener { cycleLayout() }
        
        locateCurrentNodeButton.setOnClickListener {
            locateCurrentNode()
        }
        
        proxyGroupDropdownButton.setOnClickListener {
            // Outside TAB mode the dropdown button behaves like the locate button; in TAB mode it
            // opens the group selector popup.
            if (currentDisplayMode != ProxyDisplayMode.TAB) {
                locateCurrentNode()
            } else {
                showGroupSelectorPopup()
            }
        }

        // The overlay shows the letter under the finger while the index is being dragged, and it
        // is hidden again when tracking ends.
        alphabetIndexView.setOnIndexSelected { letter ->
            alphabetHintText?.text = letter.toString()
            alphabetHintOverlay.visibility = View.VISIBLE
        }
        alphabetIndexView.setOnTrackingFinished {
            alphabetHintOverlay.visibility = View.GONE
        }
        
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
        responsiveLayoutChangeListener = View.OnLayoutChangeListener { _, left, _, right, _, oldLeft, _, oldRight, _ ->
            if (right - left != oldRight - oldLeft) {
                detectOptimalLayoutSpan()
            }
        }.also { listener ->
            recyclerView.addOnLayoutChangeListener(listener)
        }

        // Posting lets the first calculation see the measured width after the initial layout.
        recyclerView.post { detectOptimalLayoutSpan() }

        // These run last so the icons reflect the display mode and state restored above.
        updateSpeedTestButtonVisibility()

        updateLayoutSwitchIcon()
        
        return view
    }
}
