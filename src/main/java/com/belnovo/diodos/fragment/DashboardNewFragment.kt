/*
 * Drives the main dashboard screen: a draggable grid of status cards, a start/stop button for the
 * proxy service, and an alternative poster layout that replaces the grid. Service state comes from
 * StatusClient and ClashManager. While the service runs, two main-thread coroutine loops poll
 * traffic, format it into strings and a 60-sample history, and copy those into DashboardCard.data
 * maps, into bound view holders and into the poster controller. Remote broadcasts, ModeManager
 * callbacks and a local provider-traffic broadcast trigger refreshes; they are registered in
 * onResume and removed in onPause. updateStatus is the central step: it recomputes the running
 * flag, then starts or stops polling and resets the cards.
 */
package com.belnovo.diodos.fragment

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.animation.doOnEnd
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.MainActivity
import com.belnovo.diodos.design.FlyMainDesign
import com.belnovo.diodos.design.view.LiquidButton
import com.belnovo.diodos.manager.ConnectionTrafficManager
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.ClashManager
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.model.ProfileManager
import com.belnovo.diodos.model.Proxy
import com.belnovo.diodos.model.ProxyGroup
import com.belnovo.diodos.remote.Broadcasts
import com.belnovo.diodos.remote.Remote
import com.belnovo.diodos.remote.StatusClient
import com.belnovo.diodos.store.UiStore
import com.belnovo.diodos.store.model.DashboardTheme
import com.belnovo.diodos.util.CardOrderManager
import com.belnovo.diodos.util.IpAddressUtil
import com.belnovo.diodos.util.ModeManager
import com.belnovo.diodos.util.STUNClient
import com.belnovo.diodos.util.ScrollTitleTransition
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.view.DashboardCard
import com.belnovo.diodos.view.DashboardDragHelper
import com.belnovo.diodos.view.DashboardMasonryLayoutManager
import com.belnovo.diodos.view.DashboardThemeHelper
import com.belnovo.diodos.view.DragAwareRecyclerView
import com.belnovo.diodos.view.DraggableCardAdapter
import com.belnovo.diodos.view.HybridLayoutManager
import com.belnovo.diodos.view.OutboundModeCardView
import com.belnovo.diodos.view.PosterDashboardController
import com.belnovo.diodos.view.cards.ActivityRankingCard
import com.belnovo.diodos.view.cards.IpAddressCard
import com.belnovo.diodos.view.cards.NetworkStatsCard
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.CoroutineContext

/**
 * Serves as its own CoroutineScope, so every bare launch in this class runs on the main dispatcher
 * as a child of job and ends when onDestroy cancels it. The observer interfaces are the entry
 * points for service, profile, proxy-selection and mode events.
 */
class DashboardNewFragment : Fragment(), CoroutineScope, Broadcasts.Observer, Broadcasts.ProxySelectionObserver, ModeManager.OnModeChangeListener {

    private val job = Job()
    /**
     * Main plus job means coroutine bodies here may touch views directly, and cancelling job stops
     * every loop and pending update launched from this fragment, though not the poster
     * controller's own scope.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.Main + job
    /**
     * Set in onAttach only when the host implements FlyMainDesign.Provider and cleared in
     * onDetach, so it is null outside the attach window.
     */
    internal var mainDesign: FlyMainDesign? = null

    internal lateinit var clashManager: ClashManager
    internal lateinit var profileManager: ProfileManager
    internal lateinit var cardOrderManager: CardOrderManager
    internal lateinit var modeManager: ModeManager
    internal lateinit var connectionTrafficManager: ConnectionTrafficManager

    // UI 组件
    private lateinit var titleBar: LinearLayout
    internal lateinit var dashboardTitle: TextView
    internal lateinit var startButton: LiquidButton
    internal lateinit var startButtonText: TextView
    private lateinit var startButtonProgress: ProgressBar
    internal lateinit var cardsRecyclerView: DragAwareRecyclerView
    // 编辑模式相关 UI
    private lateinit var editModeButton: View
    private var editModeButtonContainer: View? = null
    internal lateinit var editModeHint: View
    private lateinit var addWidgetButton: View
    private lateinit var resetOrderButton: View
    private lateinit var doneEditingButton: View
    // 编辑模式状态
    internal var isEditMode = false

    // 拖动模式提示状态
    internal var isDragging = false
    internal var isModeChanging = false

    // 拖拽相关组件
    internal lateinit var draggableAdapter: DraggableCardAdapter
    /** Lets the split helper files ask whether onCreateView has built the adapter yet. */
    internal val isDraggableAdapterReady: Boolean get() = ::draggableAdapter.isInitialized
    internal lateinit var dashboardDragHelper: DashboardDragHelper
    private lateinit var itemTouchHelper: ItemTouchHelper

    internal var currentHintAnimator: AnimatorSet? = null
    internal var currentCardsAnimator: ObjectAnimator? = null
    internal var isEditModeAnimating = false
    /**
     * Running state seen by the previous updateStatus call; null until the first call, which lets
     * updateStatus tell a real start or stop apart from its first run.
     */
    private var lastActualClashRunning: Boolean? = null
    /**
     * Cached result of the last updateStatus; both traffic loops test it on every pass and exit
     * once it turns false, and startTrafficUpdates starts nothing while it is false.
     */
    internal var isClashRunning: Boolean = false
    /**
     * Set by the start button and cleared by hideStartingAnimation or by the polling loop once the
     * service reports running; while true, updateStartButton takes the starting branch and shows
     * the spinner.
     */
    internal var isStarting: Boolean = false
    /**
     * Set when the user taps stop and cleared by the started, stopped and recreated callbacks;
     * while true, updateStatus treats the service as stopped whatever StatusClient reports.
     */
    internal var isStopping: Boolean = false
    internal var currentDashboardTheme: DashboardTheme = DashboardTheme.Gradient
    /**
     * True only for DashboardTheme.Simple; it is handed to the adapter and also picks the page
     * background and chart line colors.
     */
    private var useSimpleDashboardTheme: Boolean = false
    private var uiStore: UiStore? = null
    /**
     * Returned by STUNClient.attachToRecyclerView; applyActiveProfile uses it to copy the left
     * title text into the center title after a title change.
     */
    internal var titleTransition: ScrollTitleTransition.Controller? = null
    private var posterDashboardRoot: View? = null
    private var posterController: PosterDashboardController? = null

    // 卡片数据
    internal val dashboardCards = ArrayList<DashboardCard>()
    /**
     * Last map built by updateSubscriptionInfoCard, kept so pushDataToPosterController has
     * subscription data even when the grid holds no subscription card.
     */
    internal var latestSubscriptionInfoData: Any? = null

    // 状态数据
    internal var currentMode: String = ""
    /**
     * Falls back to the literal "未选择配置" whenever no active profile is known.
     */
    internal var currentProfile: String = "未选择配置"
    internal var currentProxyNode = ""
    /**
     * Delay in milliseconds with three meanings: -1 means none known, 0 means a test is running,
     * and a positive value is a measured result; updateTrafficUI and the poster both read it this
     * way.
     */
    internal var currentProxyDelay = -1
    internal var currentProxyGroupName = ""
    /**
     * These three mirror a saved proxy entry; clearProxyNodeCache resets them to empty strings and
     * Int.MIN_VALUE together with the stored preference keys.
     */
    internal var lastSavedProxyNode = ""
    internal var lastSavedProxyGroup = ""
    internal var lastSavedProxyDelay = Int.MIN_VALUE
    internal var lastProxyNodeRefreshAtMs = 0L
    /** The profile the core had loaded when this page was last paused; onResume compares it. */
    private var pausedProfileUuid: UUID? = null
    /**
     * Highest IP refresh generation this fragment has acted on; generations at or below it are
     * ignored, so one proxy change refreshes the IP card only once.
     */
    private var lastHandledIpRefreshGeneration: Long = 0L

    // 流量相关数据
    internal var uploadSpeed = "0.00 KB/s"
    internal var downloadSpeed = "0.00 KB/s"
    internal var totalUpload = "0 Bytes"
    internal var totalDownload = "0 Bytes"
    internal var connectionCount = "0"
    /**
     * Per-second (upload, download) byte samples, oldest first; the fast loop appends one per tick
     * and drops the head once the size passes maxHistorySize, so at a one-second cadence the chart
     * spans about the last minute.
     */
    internal val trafficHistory = ArrayList<Pair<Long, Long>>()
    internal val maxHistorySize = 60

    // 流量更新定时器
    private var trafficUpdateJob: Job? = null
    internal var trafficStatsJob: Job? = null
    private var slowUpdateJob: Job? = null
    /**
     * Loop started by showStartingAnimation that waits for the service to come up; each new call
     * replaces it, and hideStartingAnimation and onDestroy cancel it.
     */
    internal var startingPollingJob: Job? = null
    private val handler = Handler(Looper.getMainLooper())

    // 照片选择回调
    private var pendingPhotoCardId: String? = null
    private val photoPicker = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val uri = result.data?.data
            // A card matches only while its data is still the String id; once it is replaced by
            // the Uri it no longer matches, so a second result for the same id changes nothing.
            val cardId = pendingPhotoCardId
            if (uri != null && cardId != null) {
                // 保存照片并刷新对应的卡片
                launch { pickPhotoForCard(requireContext(), cardId, uri, this@DashboardNewFragment) }
            }
        }
        pendingPhotoCardId = null
    }

    /**
     * Refreshes every IP address card: bound holders re-fetch directly, while positions without a
     * holder (off screen or not yet laid out) get notifyItemChanged so they rebind. Returns early
     * before the adapter exists or when the grid has no IP card.
     */
    internal fun refreshIpAddressCard() {
        if (!::draggableAdapter.isInitialized) return
        val indices = draggableAdapter.cards.mapIndexedNotNull { index, card ->
            index.takeIf { card.type == DashboardCard.CardType.IP_ADDRESS }
        }
        if (indices.isEmpty()) return
        indices.forEach { idx ->
            val cardVh = draggableAdapter.recyclerView
                ?.findViewHolderForAdapterPosition(idx) as? DraggableCardAdapter.CardViewHolder
            val ipHolder = cardVh?.delegateViewHolder as? IpAddressCard.IpAddressCardViewHolder
            if (ipHolder != null) {
                // The holder is stamped with the generation currently stored in preferences before
                // the forced refresh, so it treats that generation as already handled and does not
                // refresh again on its own. Client connections are reset first so the re-fetch
                // opens new ones.
                ipHolder.lastHandledRefreshGeneration = ipHolder.itemView.context.applicationContext
                    .getSharedPreferences("dashboard_ip_refresh", Context.MODE_PRIVATE)
                    .getLong("generation", 0L)
                try {
                    IpAddressUtil.resetIpClientConnections()
                } catch (_: Exception) {
                }
                ipHolder.refreshIpInfo(true)
            } else {
                draggableAdapter.notifyItemChanged(idx)
            }
        }
    }

    /**
     * Deduplicates proxy-change refreshes by generation; a missing or non-positive value falls
     * back to the stored generation. Example: last handled 5, event 6, so 6 is recorded,
     * connections reset and the card refreshed; a repeated event with 6, or a late 4, returns at
     * the comparison without doing anything.
     */
    internal fun handleProxySelectionChangedForIpCard(generation: Long?) {
        val ctx = context ?: return
        val effectiveGeneration = generation?.takeIf { it > 0L }
            ?: ctx.applicationContext.getSharedPreferences("dashboard_ip_refresh", Context.MODE_PRIVATE)
                .getLong("generation", 0L)
        if (effectiveGeneration <= lastHandledIpRefreshGeneration) {
            return
        }
        lastHandledIpRefreshGeneration = effectiveGeneration
        try {
            IpAddressUtil.resetIpClientConnections()
        } catch (_: Exception) {
        }
        refreshIpAddressCard()
    }

    /**
     * Catches up on proxy changes counted in preferences while this fragment was paused and not
     * observing broadcasts; only a generation newer than the last handled one is forwarded.
     */
    internal fun refreshIpCardForPendingProxySelection() {
        val ctx = context ?: return
        val currentGeneration = ctx.applicationContext
            .getSharedPreferences("dashboard_ip_refresh", Context.MODE_PRIVATE)
            .getLong("generation", 0L)
        if (currentGeneration > lastHandledIpRefreshGeneration) {
            handleProxySelectionChangedForIpCard(currentGeneration)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // 确保在Fragment附加到Activity时立即设置mainDesign
        if (context is FlyMainDesign.Provider) {
            mainDesign = (context as MainActivity).mainDesign
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Setup runs in a fixed order: managers and theme first, then views, then the card list
        // before the adapter, then the layout manager and drag helper, and finally click handlers
        // and updateStatus, which returns early unless the start button views are already bound.
        val view = inflater.inflate(R.layout.fragment_dashboard_draggable, container, false)

        // 初始化管理器
        clashManager = ClashManager.getInstance(requireContext())
        profileManager = ProfileManager.getInstance(requireContext())
        cardOrderManager = CardOrderManager(requireContext())
        modeManager = ModeManager.getInstance(requireContext())

        // 初始化连接管理器（用于流量预测）
        val appContext = requireContext()
        // Reuses the process-wide ConnectionTrafficManager when one exists; otherwise it creates
        // one under a lock on the companion and checks again inside, so two callers racing here
        // still end up with a single instance built from the application context.
        connectionTrafficManager = ConnectionTrafficManager.getInstance(appContext)

        uiStore = UiStore(requireContext())
        currentDashboardTheme = uiStore!!.dashboardTheme
        useSimpleDashboardTheme = currentDashboardTheme == DashboardTheme.Simple
        // Seeds the handled generation from preferences, so generations bumped before this view
        // existed are not replayed as new proxy changes on the first resume.
        lastHandledIpRefreshGeneration = requireContext().applicationContext
            .getSharedPreferences("dashboard_ip_refresh", Context.MODE_PRIVATE)
            .getLong("generation", 0L)

        // 绑定核心UI组件
        titleBar = view.findViewById(R.id.title_bar)
        dashboardTitle = view.findViewById(R.id.dashboard_title)
        startButton = view.findViewById(R.id.start_button)
        startButtonText = view.findViewById(R.id.start_button_text)
        startButtonProgress = view.findViewById(R.id.start_button_progress)

        // 绑定编辑模式UI组件
        editModeButton = view.findViewById(R.id.edit_mode_button)
        editModeButtonContainer = view.findViewById(R.id.top_bar_button_blur_container)
        editModeHint = view.findViewById(R.id.edit_mode_hint)
        addWidgetButton = view.findViewById(R.id.add_widget_button)
        resetOrderButton = view.findViewById(R.id.reset_order_button)
        doneEditingButton = view.findViewById(R.id.done_editing_button)

        // 初始化RecyclerView
        val recyclerView = view.findViewById<DragAwareRecyclerView>(R.id.cards_recycler_view)
        cardsRecyclerView = recyclerView
        titleTransition = STUNClient.attachToRecyclerView(
            view as ViewGroup,
            titleBar,
            dashboardTitle,
            cardsRecyclerView,
        )
        posterDashboardRoot = view.findViewById(R.id.poster_dashboard_root)

        // Posted because titleBar has no height before its first layout pass; running afterwards
        // lets updateEditHintTopMargin use the measured height instead of the dimension fallback.
        titleBar.post {
            updateEditHintTopMargin()
        }

        applyDashboardBackgroundTheme(view)
        applyDashboardThemeVisibility(view)

        val activity = requireActivity()
        if (activity is MainActivity) {
            val prefs = activity.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            val useModernNavigation = prefs.getBoolean("use_modern_navigation", true)
            if (useModernNavigation) {
                // Only with use_modern_navigation (default true) does the grid get inset padding.
                // Bases are captured once outside the listener, so repeated inset dispatches add
                // navigation-bar insets to fixed values instead of compounding. Example at density
                // 3: 48 px on the sides and top, and bottom equals the original bottom padding
                // plus 192 plus the navigation bar inset.
                val baseStartPadding = (16 * resources.displayMetrics.density).toInt()
                val baseEndPadding = baseStartPadding
                val baseVerticalPadding = (16 * resources.displayMetrics.density).toInt()
                val baseBottomPadding = recyclerView.paddingBottom + (64 * resources.displayMetrics.density).toInt()

                ViewCompat.setOnApplyWindowInsetsListener(recyclerView) { v, insets ->
                    val navInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
                    v.setPadding(
                        baseStartPadding + navInsets.left,
                        baseVerticalPadding,
                        baseEndPadding + navInsets.right,
                        baseBottomPadding + navInsets.bottom
                    )
                    insets
                }
            }
        }

        // 初始化 Proxy 缓存
        try {
            // With the service stopped the stored proxy entry is discarded; with it running, a
            // non-empty stored node name restores node, delay and group, so the network card has
            // values before the first live query. Any failure here leaves the defaults.
            if (!actualClashRunning) {
                clearProxyNodeCache()
            } else {
                val sharedPreferences = context?.getSharedPreferences("dashboard_proxy_cache", Context.MODE_PRIVATE)
                if (sharedPreferences != null) {
                    val cachedProxyNode = sharedPreferences.getString("proxy_node", "") ?: ""
                    if (cachedProxyNode.isNotEmpty()) {
                        currentProxyNode = cachedProxyNode
                        currentProxyDelay = sharedPreferences.getInt("proxy_delay", -1)
                        currentProxyGroupName = sharedPreferences.getString("proxy_group", "") ?: ""
                    }
                }
            }
        } catch (e: Exception) {
            // 忽略初始化异常
        }

        // 填充 dashboardCards（必须在 adapter 创建前）
        dashboardCards.clear()
        dashboardCards.addAll(cardOrderManager.getSavedCardOrder())
        // Each card gets its onClick lambda before the adapter sees the list; resetCardOrder
        // repeats this for restored cards, which arrive without handlers.
        dashboardCards.forEach { card -> wireCardClick(card) }

        // 创建适配器
        draggableAdapter = DraggableCardAdapter(requireContext(), dashboardCards, useSimpleDashboardTheme).apply {
            // Any reorder persists the whole current list; a delete forwards the card id only when
            // the position lies inside the list, so an out-of-range position is ignored.
            orderChangedListener = {
                cardOrderManager.saveCardOrder(dashboardCards)
            }
            modeChangeListener = { }
            cardDeleteListener = { position: Int ->
                if (position in dashboardCards.indices) {
                    cardOrderManager.hideCard(dashboardCards[position].id)
                }
            }
        }

        // 使用布局管理器（3 列、2 列或单列）
        val layoutManager = run {
            // Column count follows screen width in dp. Example: 900 dp gives 3 columns, 700 dp
            // gives 2, and exactly 600 dp or a 411 dp phone gives 1, which switches to
            // HybridLayoutManager instead of the masonry manager.
            val density = resources.displayMetrics.density
            val widthDp = resources.displayMetrics.widthPixels / density
            val spanCount = when {
                widthDp >= 840f -> 3
                widthDp > 600f -> 2
                else -> 1
            }
            if (spanCount > 1) {
                DashboardMasonryLayoutManager(spanCount)
            } else {
                HybridLayoutManager(requireContext(), draggableAdapter)
            }
        }
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = draggableAdapter
        // The adapter receives the same layout manager instance that the RecyclerView uses.
        draggableAdapter.layoutManager = layoutManager
        recyclerView.itemAnimator = createSmoothItemAnimator()

        // 设置拖拽功能
        val dragHelper = DashboardDragHelper(draggableAdapter)
        this.dashboardDragHelper = dragHelper
        val itemTouchHelper = ItemTouchHelper(dragHelper)
        this.itemTouchHelper = itemTouchHelper

        // 连接ItemTouchHelper和RecyclerView
        itemTouchHelper.attachToRecyclerView(recyclerView)

        draggableAdapter.itemTouchHelper = itemTouchHelper

        // isDragging mirrors the drag helper's state so updateUI can skip rebinding mid-drag;
        // dragging itself stays disabled until enterEditMode turns it on.
        dashboardDragHelper.onDragStateChangedListener = com.belnovo.diodos.util.DragStateListener { isDragging = it }
        dashboardDragHelper.isDragEnabled = false

        // 设置 Proxy 相关逻辑
        NetworkStatsCard.proxyClickListener = DashboardProxyClick(this)

        // 设置初始流量显示（卡片会自动从缓存读取）
        updateSubscriptionInfoCard()
        // These run before the service state is known, so cards start with the zero strings or the
        // restored proxy cache.
        updateNetworkStatsCard()
        updateTrafficChartCard()
        updateActivityRankingCard()

        // 设置按钮点击事件
        startButton.setOnClickListener {
            // 检查Fragment是否仍然附加到Activity
            if (!isAdded || getContext() == null) {
                return@setOnClickListener
            }

            // Uses the live service state rather than isClashRunning. Running: mark stopping,
            // refresh the button, stop polling and request a stop. Still starting: only hide the
            // spinner and stop waiting, with no call to stop the service. Otherwise: mark starting
            // and request a start, rolling the flag back if the request throws.
            val actualRunning = actualClashRunning

            if (actualRunning) {
                isStopping = true
                isClashRunning = false
                updateStartButton()
                stopTrafficUpdates()
                requestToggleClashStatus()
            } else if (isStarting) {
                hideStartingAnimation()
            } else {
                try {
                    // isStarting is set before updateStatus so updateStartButton takes the
                    // starting branch and begins the poller that clears the flag once the service
                    // reports running.
                    isStarting = true
                    updateStatus()
                    requestToggleClashStatus()
                } catch (e: Exception) {
                    isStarting = false
                    updateStatus()
                }
            }
        }
        editModeButton.setOnClickListener { toggleEditMode() }
        // Opens the widget picker; the chosen card is placed by MainActivityMultiAction.
        addWidgetButton.setOnClickListener(DashboardNewFragmentClickListener(this, 3))
        resetOrderButton.setOnClickListener { resetCardOrder() }
        doneEditingButton.setOnClickListener { toggleEditMode() }

        // 设置模式 - 从ModeManager获取真实状态
        currentMode = try {
            modeManager.getCurrentModeSync()
        } catch (e: Exception) {
            Log.e("DashboardNewFragment", "Failed to initialize mode from ModeManager: ${e.message}")
            "规则"
        }

        updateStatus()
        updateDashboardTitle()

        return view
    }

    /**
     * Turning off change animations makes notifyItemChanged rebind a card in place instead of
     * cross-fading two copies, which matters because the slow traffic loop rebinds ranking cards
     * every couple of seconds.
     */
    private fun createSmoothItemAnimator(): RecyclerView.ItemAnimator = object : DefaultItemAnimator() {
        init {
            supportsChangeAnimations = false
        }
    }

    override fun onResume() {
        super.onResume()

        lastProxyNodeRefreshAtMs = 0L

        // 重新注册Broadcasts监听器
        Remote.broadcasts.addObserver(this)

        // 重新注册模式变化监听器
        modeManager.addModeChangeListener(this)
        // A mode switched while this page was paused (hidden behind another tab) reached no
        // listener; updateStatus below shows the current one on the outbound card, and the sync
        // brings in one switched in the core off the pages (the AI agent), notifying this page.
        currentMode = modeManager.getCurrentModeSync()
        launch { modeManager.syncModeFromClash() }

        // 重新注册Provider流量广播接收器
        val filter = IntentFilter("com.belnovo.diodos.PROVIDER_TRAFFIC_CHANGED")
        LocalBroadcastManager
            .getInstance(requireContext())
            .registerReceiver(providerTrafficReceiver, filter)

        // 从持久化存储重新加载仪表盘主题
        val store = uiStore
        // Rereads the stored theme on every resume so a theme saved while this fragment was paused
        // takes effect; the guard skips this when the views were never bound.
        if (store != null && ::titleBar.isInitialized) {
            val theme = store.dashboardTheme
            currentDashboardTheme = theme
            val newUseSimple = theme == DashboardTheme.Simple
            val themeChanged = newUseSimple != useSimpleDashboardTheme
            useSimpleDashboardTheme = newUseSimple
            applyDashboardBackgroundTheme(view)
            applyDashboardThemeVisibility(view)
            // 如果主题改变了，通知卡片更新
            if (::draggableAdapter.isInitialized && themeChanged && draggableAdapter.useSimpleDashboardTheme != newUseSimple) {
                draggableAdapter.useSimpleDashboardTheme = newUseSimple
                draggableAdapter.notifyDataSetChanged()
            }
            // The poster controller is rebound and refilled because the visibility step above may
            // have just created it or found it unbound.
            if (theme == DashboardTheme.Poster) {
                posterController?.bind()
                pushDataToPosterController()
            }
        }

        // 补消费 SharedPreferences generation，只处理尚未处理过的 generation
        refreshIpCardForPendingProxySelection()
        // A profile loaded while this page was paused (hidden behind another tab) reached no
        // observer: its handler runs now, so the cards start from the new profile's groups.
        if (pausedProfileUuid != null && pausedProfileUuid != Remote.broadcasts.loadedProfileUuid) onProfileLoaded()
        // The IP catch-up runs before updateStatus; if updateStatus then finds a running-state
        // transition it refreshes the IP card on its own as well.
        updateStatus()    // 刷新启动按钮状态
        updateDashboardTitle()
        // 重启流量更新定时器
        startTrafficUpdates()
        // 刷新订阅信息卡片
        updateSubscriptionInfoCard()
    }

    override fun onPause() {
        super.onPause()

        // 处于 Poster 主题时，退出应用需要恢复系统状态栏图标颜色
        if (currentDashboardTheme == DashboardTheme.Poster) {
            // The poster theme changes the system bar colors, so leaving the screen restores them
            // from the current dark or light resources; failures are ignored.
            val controller = posterController
            if (controller != null) {
                val activity = controller.context as? Activity
                if (activity != null) {
                    try {
                        val isDark = ThemeManager.resourcesAreDark(activity)
                        ThemeManager.updateSystemBars(activity, isDark)
                    } catch (e: Exception) {
                        // 忽略
                    }
                }
            }
        }

        // Polling stops on every pause, and onResume restarts it through updateStatus and
        // startTrafficUpdates. The static ranking drag flag is reset so it does not stay set while
        // the screen is hidden.
        stopTrafficUpdates()
        ActivityRankingCard.isDragging = false
        Remote.broadcasts.removeObserver(this)
        pausedProfileUuid = Remote.broadcasts.loadedProfileUuid

        // 注销模式变化监听器
        modeManager.removeModeChangeListener(this)

        // 取消注册Provider流量广播接收器
        try {
            // Any failure while unregistering the provider receiver is only logged, so the rest of
            // onPause still runs.
            LocalBroadcastManager
                .getInstance(requireContext())
                .unregisterReceiver(providerTrafficReceiver)
        } catch (e: Exception) {
            Log.w("DashboardNewFragment", "Failed to unregister provider traffic receiver", e)
        }

        // 如果处于编辑模式，退出编辑状态
        if (isEditMode) {
            exitEditMode()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The poller is cancelled explicitly because it may still be waiting even after the
        // traffic loops are stopped.
        stopTrafficUpdates()
        startingPollingJob?.cancel()
        startingPollingJob = null

        posterController?.let { controller ->
            // 每个清理步骤单独捕获异常，避免一步失败阻断后续清理
            try { controller.root.viewTreeObserver.removeOnGlobalLayoutListener(controller.layoutListener) } catch (_: Exception) {}
            val obs = controller.broadcastObserver
            if (obs != null) {
                try { Remote.broadcasts.removeObserver(obs) } catch (_: Exception) {}
            }
            controller.broadcastObserver = null
            controller.uptimeJob?.cancel()
            controller.uptimeJob = null
            controller.ipFetchJob?.cancel()
            controller.ipFetchJob = null
            controller.subscriptionFetchJob?.cancel()
            controller.subscriptionFetchJob = null
        }
        // The controller scope is cancelled only after its listener, observer and jobs were
        // removed, and the controller is then dropped so a later view builds a fresh one.
        posterController?.let { controller ->
            controller.scope.cancel()
        }
        posterController = null

        job.cancel()
    }

    /**
     * Clearing mainDesign here keeps the fragment from holding the activity's design object after
     * detachment.
     */
    override fun onDetach() {
        super.onDetach()
        mainDesign = null
    }

    // 停止流量更新
    internal fun stopTrafficUpdates() {
        // Cancels and nulls every loop handle, so calling it twice or before any loop started does
        // nothing extra.
        trafficUpdateJob?.cancel()
        trafficUpdateJob = null
        trafficStatsJob?.cancel()
        trafficStatsJob = null
        slowUpdateJob?.cancel()
        slowUpdateJob = null
    }

    // 启动流量更新
    internal fun startTrafficUpdates() {
        // Always stops first, so repeated calls never leave two copies of a loop. Nothing starts
        // unless isClashRunning is already true, which means updateStatus must have run before
        // this.
        stopTrafficUpdates()

        if (isClashRunning) {
            // 快速流量更新（1秒间隔）- 用于图表
            trafficUpdateJob = launch {
                while (isActive && isClashRunning) {
                    if (isResumed) {
                        // The query packs two 32-bit values into one Long, upload in the high half
                        // and download in the low half. Example: a high half of (1 shl 30) + 150
                        // goes through scaleTraffic to 1536 bytes and is shown as "1.50 KB/s".
                        val traffic = clashManager.queryTrafficNow()
                        val upload = scaleTraffic(traffic ushr 32)
                        val download = scaleTraffic(traffic and 0xFFFFFFFFL)
                        uploadSpeed = formatSpeed(upload)
                        downloadSpeed = formatSpeed(download)
                        trafficHistory.add(Pair(upload, download))
                        if (trafficHistory.size > maxHistorySize) {
                            trafficHistory.removeAt(0)
                        }
                        updateTrafficUI()
                        updatePosterRuntimeData()
                        delay(1000)
                    } else {
                        delay(2000)
                    }
                }
            }

            // 慢速流量更新（2秒间隔）- 用于网络统计
            slowUpdateJob = launch {
                while (isActive && isClashRunning) {
                    if (isResumed) {
                        val total = clashManager.queryTrafficTotal()
                        totalUpload = formatTraffic(scaleTraffic(total ushr 32))
                        totalDownload = formatTraffic(scaleTraffic(total and 0xFFFFFFFFL))

                        updateNetworkStatsCard()
                        updateTrafficChartCard()
                        updatePosterRuntimeData()
                        updateActivityRankingCard()
                        delay(2000)
                    } else {
                        delay(3000)
                    }
                }
            }
        }
    }

    // 重置流量统计数据
    internal fun resetTrafficStats(resetProxyNode: Boolean = false) {
        // Speeds, totals, connection count and history are always cleared; resetProxyNode also
        // wipes node, delay, group and the persisted entry. Every consumer is then refreshed so
        // none keeps old values.
        uploadSpeed = "0.00 KB/s"
        downloadSpeed = "0.00 KB/s"
        totalUpload = "0 Bytes"
        totalDownload = "0 Bytes"
        connectionCount = "0"
        if (resetProxyNode) {
            currentProxyNode = ""
            currentProxyDelay = -1
            currentProxyGroupName = ""
            clearProxyNodeCache()
        }
        trafficHistory.clear()

        updateNetworkStatsCard()
        updateTrafficChartCard()
        updateActivityRankingCard()
        updateTrafficUI()
        updatePosterRuntimeData()
    }

    /**
     * Thresholds are binary multiples of 1024. Example: 500 gives "500 B/s", 1536 gives "1.50
     * KB/s", and 1048576 gives "1.00 MB/s".
     */
    internal fun formatSpeed(bytes: Long): String {
        return when {
            bytes < 1024L -> "$bytes B/s"
            bytes < 1048576L -> String.format("%.2f KB/s", bytes / 1024.0)
            bytes < 1073741824L -> String.format("%.2f MB/s", bytes / 1048576.0)
            else -> String.format("%.2f GB/s", bytes / 1073741824.0)
        }
    }

    /**
     * Integer division truncates rather than rounds. Example: 1536 gives "1 KB", 1048575 gives
     * "1023 KB", and 1610612736 gives "1 GB".
     */
    internal fun formatTraffic(bytes: Long): String {
        return when {
            bytes < 1024L -> "$bytes B"
            bytes < 1048576L -> "${bytes / 1024} KB"
            bytes < 1073741824L -> "${bytes / 1048576} MB"
            else -> "${bytes / 1073741824} GB"
        }
    }

    /**
     * 解码流量值：高 2 位为单位（1024 的幂次），低 30 位为数值（放大了 100 倍）。
     */
    internal fun scaleTraffic(value: Long): Long {
        // Only bits 30 and 31 of the argument pick the unit, so callers pass each 32-bit half
        // separately. Example: (2L shl 30) + 250 gives type 2 and data 250, then 250 × 1048576 =
        // 262144000, divided by 100 = 2621440 bytes, which formatSpeed shows as "2.50 MB/s".
        val type = (value ushr 30) and 3L
        val data = value and 0x3FFFFFFFL
        val scaled = when (type) {
            0L -> data
            1L -> data * 1024
            2L -> data * 1024 * 1024
            3L -> data * 1024 * 1024 * 1024
            else -> throw IllegalArgumentException("invalid value type")
        }
        return scaled / 100
    }

    // 更新订阅信息卡片流量显示
    internal fun updateSubscriptionInfoCard() {
        // The card list is captured before launching, so cards added later miss this round. The
        // traffic figures come from UnifiedTrafficManager (the provider's or the URL profile's
        // subscription info); the map goes to the cards, the adapter and the poster.
        val ctx = context ?: return
        val subscriptionCards = dashboardCards.filter { it.type == DashboardCard.CardType.SUBSCRIPTION_INFO }
        launch {
            updateSubscriptionInfoCard(ctx, subscriptionCards)
        }
    }

    // 更新网络统计
    internal fun updateNetworkStatsCard() {
        // Builds one map from the current fields for every network stats card; it changes card
        // data only, while updateTrafficUI writes the same values into views that are already
        // bound.
        val networkCards = dashboardCards.filter { it.type == DashboardCard.CardType.NETWORK_STATS }
        networkCards.forEach { card ->
            // 更新卡片数据（使用缓存的流量数据）
            val updatedData = mapOf(
                "uploadSpeed" to uploadSpeed,
                "downloadSpeed" to downloadSpeed,
                "totalUpload" to totalUpload,
                "totalDownload" to totalDownload,
                "connectionCount" to connectionCount,
                "proxyNode" to currentProxyNode,
                "proxyDelay" to currentProxyDelay
            )
            card.data = updatedData
        }
    }

    // 更新流量图表卡片
    internal fun updateTrafficChartCard() {
        // toList takes a snapshot, so later appends to trafficHistory do not change what a card
        // already holds.
        val chartCards = dashboardCards.filter { it.type == DashboardCard.CardType.TRAFFIC_CHART }
        chartCards.forEach { card ->
            // 更新卡片数据
            val updatedData = mapOf(
                "trafficData" to trafficHistory.toList()
            )
            card.data = updatedData
        }
    }

    /**
     * Positions of matching cards in ascending order; callers use them directly as adapter
     * positions, which relies on the list and adapter order matching.
     */
    internal fun indicesOfType(cards: List<DashboardCard>, type: DashboardCard.CardType): List<Int> {
        val out = ArrayList<Int>()
        cards.forEachIndexed { idx, card -> if (card.type == type) out.add(idx) }
        return out
    }

    /**
     * Each card opens what its DashboardNewFragmentAction kind names; the kinds follow the card
     * types' order (network stats 0, traffic chart 3, subscription 4, IP 5, memory 6, ranking 7,
     * uptime 8), media test 1 and usage 2 open their screens, and the network cards take the
     * network info kind. OUTBOUND_MODE gets no handler and a PHOTO card opens the image picker.
     */
    internal fun wireCardClick(card: DashboardCard) {
        when (card.type) {
            DashboardCard.CardType.OUTBOUND_MODE -> {}
            DashboardCard.CardType.SUBSCRIPTION_INFO -> {
                card.onClick = DashboardNewFragmentAction(this, 4)
            }
            DashboardCard.CardType.NETWORK_STATS -> {
                card.onClick = DashboardNewFragmentAction(this, 0)
            }
            DashboardCard.CardType.TRAFFIC_CHART -> {
                card.onClick = DashboardNewFragmentAction(this, 3)
            }
            DashboardCard.CardType.ACTIVITY_RANKING -> {
                card.onClick = DashboardNewFragmentAction(this, 7)
            }
            DashboardCard.CardType.IP_ADDRESS -> {
                card.onClick = DashboardNewFragmentAction(this, 5)
            }
            DashboardCard.CardType.PHOTO -> {
                card.onClick = {
                    // The picker's result stores the image for this card (see photoPicker).
                    pendingPhotoCardId = card.id
                    photoPicker.launch(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"))
                }
            }
            else -> {
                card.onClick = DashboardNewFragmentAction(this, when (card.type) {
                    DashboardCard.CardType.MEDIA_TEST -> 1
                    DashboardCard.CardType.USAGE -> 2
                    DashboardCard.CardType.MEMORY_USAGE -> 6
                    DashboardCard.CardType.UPTIME -> 8
                    else -> 9
                })
            }
        }
    }

    /**
     * The main screen's navigation stands in for a NavController: the proxy and profile
     * destinations become the host design's OpenProxy and OpenConfig requests, which
     * handleMainNavigation turns into a page switch. Without a host design nothing happens.
     */
    internal fun navigateTo(targetId: Int) {
        val request = when (targetId) {
            R.id.proxiesFragment, R.id.nav_proxies -> FlyMainDesign.Request.OpenProxy
            R.id.profilesFragment, R.id.nav_profiles -> FlyMainDesign.Request.OpenConfig
            else -> return
        }
        mainDesign?.request(request)
    }

    // 处理模式变更事件
    override fun onModeChanged(mode: String) {
        // Only the outbound card and its bound view are updated instead of rebinding the grid.
        currentMode = mode
        lastProxyNodeRefreshAtMs = 0L
        // 直接更新出站模式卡片UI
        updateOutboundModeUI()
    }

    // 处理出站模式变化 - 直接更新UI，不刷新整个卡片列表
    internal fun updateOutboundModeUI() {
        // Writes the subtitle and then updates a bound OutboundModeCardView directly. A card that
        // is absent only logs; the full updateUI path runs only when something here throws.
        try {
            // 更新数据
            val card = dashboardCards.firstOrNull { it.type == DashboardCard.CardType.OUTBOUND_MODE }
            val handled = card?.let {
                it.subtitle = currentMode

                val actualIndex = dashboardCards.indexOfFirst { c -> c.type == DashboardCard.CardType.OUTBOUND_MODE }
                if (actualIndex != -1) {
                    // 获取ViewHolder并直接更新内容
                    val holder = cardsRecyclerView.findViewHolderForAdapterPosition(actualIndex)
                    holder?.itemView?.let { outboundCardView ->
                        if (outboundCardView is OutboundModeCardView) {
                            // 直接调用方法更新，不依赖Adapter
                            outboundCardView.setCurrentMode(currentMode)

                            // 强制重新绘制，确保颜色正确
                            outboundCardView.postDelayed({
                                outboundCardView.invalidate()
                            }, 100)
                        }
                        Unit
                    }
                } else {
                    Log.w("DashboardNewFragment", "Outbound card not found in RecyclerView")
                }
            }
            // handled is non-null whenever an outbound card exists in the list, even if it is not
            // bound on screen, so the warning below logs only for a list without such a card.
            if (handled != null) {
                return
            }
            Log.w("DashboardNewFragment", "Outbound card not found in dashboardCards")
        } catch (e: Exception) {
            Log.w("DashboardNewFragment", "Failed to update outbound mode UI directly, falling back to full update: ${e.message}")
            // 如果直接更新失败，才回退到完整更新
            updateUI()
        }
    }

    // 实现Broadcasts回调
    override fun onServiceRecreated() {
        // isStopping is cleared before recomputing so updateStatus reads the real service state.
        isStopping = false
        launch {
            updateStatus()
            startTrafficUpdates()
        }
    }

    /**
     * Waits three seconds before polling and proxy lookups, then calls updateStatus again so the
     * button and loops match the state after the wait; the proxy query is skipped if the fragment
     * was detached in the meantime.
     */
    override fun onStarted() {
        // 清除停止中标志（如果有的话）
        isStopping = false
        lastProxyNodeRefreshAtMs = 0L
        launch {
            // 确保Loading状态已设置
            updateStatus()
            // 等待后开始更新流量数据
            delay(3000)
            startTrafficUpdates()
            // 更新订阅流量信息
            updateSubscriptionInfoCard()
            refreshIpAddressCard()
            if (isAdded) {
                getCurrentProxyNodeWithDelay()
                updateNetworkStatsCard()
            }
            updateStatus()
        }
    }

    /**
     * isStopping is cleared before the coroutine so the updateStatus inside it reads the real
     * state; the coroutine then stops polling and resets with resetProxyNode true, which also
     * wipes the persisted proxy entry.
     */
    override fun onStopped(cause: String?) {

        Thread.currentThread().name

        // 清除停止中标志，让updateStatus正常工作
        isStopping = false

        launch {
            updateStatus()
            // 确保在服务停止后不会继续更新流量数据
            stopTrafficUpdates()
            resetTrafficStats(true)
            refreshIpAddressCard()
            // 停止后刷新订阅信息卡片，使用户看到最新流量数据
            updateSubscriptionInfoCard()
        }
    }

    // 处理配置变化事件
    override fun onProfileChanged() {
        // 立即重置内存缓存和标志，确保不会有旧数据残留
        launch {
            // Clears the stored proxy entry and the traffic fields but keeps the in-memory node,
            // delay and group, unlike onProfileLoaded which clears those too.
            clearProxyNodeCache()

            // 立即清理流量统计相关UI和数据
            uploadSpeed = "0.00 KB/s"
            downloadSpeed = "0.00 KB/s"
            totalUpload = "0 Bytes"
            totalDownload = "0 Bytes"
            connectionCount = "0"

            // 清空流量历史记录，确保新配置的图表从头开始绘制
            trafficHistory.clear()

            // 立即更新相关卡片
            updateSubscriptionInfoCard()
            updateNetworkStatsCard()
            updateTrafficChartCard()
            updateTrafficUI()
            updatePosterRuntimeData()
        }
    }

    /**
     * Ignored once the view is gone, since the refresh only matters for a visible dashboard.
     */
    override fun onProfileUpdateCompleted(uuid: UUID) {
        if (isAdded && view != null) {
            updateSubscriptionInfoCard()
        }
    }

    override fun onProfileUpdateFailed(uuid: UUID, reason: String?) {
    }

    override fun onProfileUpdateStarted(uuid: UUID) {
    }

    /**
     * Resets everything, then polls for the service up to maxChecks times: 2000 / 100 = 20 checks
     * of 100 ms, leaving early as soon as it reports running. The proxy lookup runs either way and
     * clears the node fields when the service is not running.
     */
    override fun onProfileLoaded() {
        // 重置状态和缓存，准备加载新的配置
        lastProxyNodeRefreshAtMs = 0L
        launch {
            clearProxyNodeCache()

            // 重置节点相关UI状态
            currentProxyNode = ""
            currentProxyDelay = -1
            currentProxyGroupName = ""

            // 重置流量统计相关状态和UI
            uploadSpeed = "0.00 KB/s"
            downloadSpeed = "0.00 KB/s"
            totalUpload = "0 Bytes"
            totalDownload = "0 Bytes"
            connectionCount = "0"

            // 清空流量历史记录，确保新配置重新开始统计
            trafficHistory.clear()

            // 立即更新相关卡片
            updateSubscriptionInfoCard()
            updateNetworkStatsCard()
            updateTrafficChartCard()
            updateTrafficUI()
            updatePosterRuntimeData()

            // 使用优化的等待机制，最多等待2秒
            var waitCount = 0
            val maxWaitTime = 2000L // 最多等待2秒
            val checkInterval = 100L // 每100ms检查一次
            val maxChecks = (maxWaitTime / checkInterval).toInt()

            while (!actualClashRunning && waitCount < maxChecks) {
                delay(checkInterval)
                waitCount++
            }

            val running = actualClashRunning

            // 主动请求更新当前配置文件名称
            updateDashboardTitle()

            updateStatus()

            updateStartButton()

            // Polling and the IP refresh start only if the service came up within the wait.
            if (running) {
                startTrafficUpdates()
                refreshIpAddressCard()
            }

            getCurrentProxyNodeWithDelay()
            updateNetworkStatsCard()

            // 配置变化后刷新一次订阅信息
            updateSubscriptionInfoCard()
        }
    }

    /**
     * Refreshes subscription, network and chart data and views, then hands the generation to the
     * IP card handler, which ignores generations already handled.
     */
    override fun onProxySelectionChanged(groupName: String, nodeName: String, generation: Long) {
        // 当代理服务器选择发生变化时刷新节点信息与出口IP
        launch {
            updateSubscriptionInfoCard()
            updateNetworkStatsCard()
            updateTrafficChartCard()
            updateTrafficUI()

            handleProxySelectionChangedForIpCard(generation)
        }
    }

    // 流量统计相关更新
    internal fun updateActivityRankingCard() {
        // One coroutine per ranking card; the index is looked up when the coroutine runs, so a
        // reorder in between is respected and a card removed by then gives -1 and is skipped.
        dashboardCards.filter { it.type == DashboardCard.CardType.ACTIVITY_RANKING }.forEach { card ->
            launch {
                val index = dashboardCards.indexOf(card)
                if (index != -1 && ::draggableAdapter.isInitialized) {
                    // Fills the card's ranking and rule-stats data, then rebinds it.
                    updateActivityRankingCard(card)
                }
            }
        }
    }

    /**
     * Writes current values straight into bound views, skipping positions without a holder;
     * failures are logged, never thrown.
     */
    internal fun updateTrafficUI() {
        try {
            // 更新网络统计
            indicesOfType(dashboardCards, DashboardCard.CardType.NETWORK_STATS).forEach { idx ->
                val holder = cardsRecyclerView.findViewHolderForAdapterPosition(idx)
                val v = holder?.itemView ?: return@forEach
                v.findViewById<TextView?>(R.id.upload_speed_text)?.text = uploadSpeed
                v.findViewById<TextView?>(R.id.download_speed_text)?.text = downloadSpeed
                v.findViewById<TextView?>(R.id.total_upload_text)?.text = totalUpload
                v.findViewById<TextView?>(R.id.total_download_text)?.text = totalDownload
                v.findViewById<TextView?>(R.id.connection_count_text)?.text = connectionCount
                v.findViewById<TextView?>(R.id.proxy_node_text)?.text = currentProxyNode
                val proxyDelayText = v.findViewById<TextView?>(R.id.proxy_delay_text)
                // The delay label appears only with a node and a non-negative delay: 0 shows the
                // testing string, a positive value shows for example "85ms", and -1 hides it.
                if (currentProxyNode.isNotEmpty() && currentProxyDelay >= 0) {
                    proxyDelayText?.visibility = View.VISIBLE
                    proxyDelayText?.text = when {
                        currentProxyDelay == 0 -> getString(R.string.testing)
                        currentProxyDelay > 0 -> "${currentProxyDelay}ms"
                        else -> ""
                    }
                    // 应用延迟文本颜色（根据当前延迟值选择颜色）
                    DashboardThemeHelper.applyNetworkStatsDelayTextColor(proxyDelayText)
                } else {
                    proxyDelayText?.visibility = View.GONE
                }
                // The listener is set again on every update, so tapping the node name always
                // starts a delay test with the current node.
                v.findViewById<TextView?>(R.id.proxy_node_text)?.setOnClickListener {
                    testCurrentProxyDelay()
                }
            }

            // 更新流量图表
            indicesOfType(dashboardCards, DashboardCard.CardType.TRAFFIC_CHART).forEach { idx ->
                val itemView = cardsRecyclerView.findViewHolderForAdapterPosition(idx)?.itemView ?: return@forEach
                // When updateCompact reports true the view took the data itself and the LineChart
                // path is skipped.
                if (itemView.updateCompact(trafficHistory.toList(), true)) return@forEach
                val chart = itemView.findViewById<LineChart?>(R.id.traffic_chart)
                val placeholder = itemView.findViewById<TextView?>(R.id.chart_placeholder)
                if (chart != null) {
                    // An empty history shows the placeholder and hides the chart.
                    if (trafficHistory.isNotEmpty()) {
                        updateTrafficChartData(chart, trafficHistory)
                        placeholder?.visibility = View.GONE
                        chart.visibility = View.VISIBLE
                    } else {
                        placeholder?.visibility = View.VISIBLE
                        chart.visibility = View.GONE
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("DashboardNewFragment", "Failed to update traffic UI: ${e.message}")
        }
    }

    // 更新流量图表数据
    private fun updateTrafficChartData(
        lineChart: LineChart,
        data: ArrayList<Pair<Long, Long>>
    ) {
        // x values are sample indices. Upload is white, or black when the simple theme runs in
        // light mode.
        try {
            val uploadEntries = ArrayList<Entry>()
            val downloadEntries = ArrayList<Entry>()
            var uploadColor = Color.WHITE
            if (useSimpleDashboardTheme) {
                if (!ThemeManager.getCurrentIsDarkMode(requireContext())) {
                    uploadColor = Color.BLACK
                }
            }
            // Download keeps the upload RGB at 60% alpha; opaque white 255 becomes alpha 153.
            val alphaFactor = 0.6f
            val downloadColor = Color.argb(
                (Color.alpha(uploadColor) * alphaFactor).toInt(),
                Color.red(uploadColor),
                Color.green(uploadColor),
                Color.blue(uploadColor)
            )

            data.forEachIndexed { index, (upload, download) ->
                uploadEntries.add(Entry(index.toFloat(), upload.toFloat()))
                downloadEntries.add(Entry(index.toFloat(), download.toFloat()))
            }

            // With two existing datasets the values and colors are replaced in place and min/max
            // recomputed, which keeps the chart's other styling; this path uses fill alpha 40 for
            // upload, versus 50 when first built.
            val existingData = lineChart.data as LineData?
            if (existingData != null && existingData.dataSetCount >= 2) {
                val existingUploadDataSet = existingData.getDataSetByIndex(0) as LineDataSet
                val existingDownloadDataSet = existingData.getDataSetByIndex(1) as LineDataSet

                existingUploadDataSet.values = uploadEntries
                existingUploadDataSet.calcMinMax()
                existingDownloadDataSet.values = downloadEntries
                existingDownloadDataSet.calcMinMax()
                existingUploadDataSet.color = uploadColor
                existingUploadDataSet.fillColor = uploadColor
                existingUploadDataSet.fillAlpha = 40
                existingDownloadDataSet.color = downloadColor
                existingDownloadDataSet.fillColor = downloadColor
                existingDownloadDataSet.fillAlpha = 30
                existingData.calcMinMax()
                lineChart.notifyDataSetChanged()
                lineChart.invalidate()
                return
            }

            val uploadDataSet = LineDataSet(uploadEntries, "上传").apply {
                color = uploadColor
                setDrawCircles(false)
                lineWidth = 2f
                setDrawValues(false)
                setDrawFilled(true)
                fillColor = uploadColor
                fillAlpha = 50
                mode = LineDataSet.Mode.CUBIC_BEZIER
                cubicIntensity = 0.2f
            }

            val downloadDataSet = LineDataSet(downloadEntries, "下载").apply {
                color = downloadColor
                setDrawCircles(false)
                lineWidth = 2f
                setDrawValues(false)
                setDrawFilled(true)
                fillColor = downloadColor
                fillAlpha = 30
                mode = LineDataSet.Mode.CUBIC_BEZIER
                cubicIntensity = 0.2f
            }

            // First build: two cubic-bezier datasets without circles or value labels, upload
            // first, since the reuse path reads datasets by index 0 and 1.
            val lineData = LineData(uploadDataSet, downloadDataSet)
            lineChart.data = lineData
            lineChart.invalidate()
        } catch (e: Exception) {
            Log.e("DashboardNewFragment", "Failed to update chart data: ${e.message}")
        }
    }

    /**
     * Skipped while a card is being dragged so no rebind hits the grid mid-drag.
     */
    internal fun updateUI() {
        if (isDragging) return
        val index = dashboardCards.indexOfFirst { it.type == DashboardCard.CardType.OUTBOUND_MODE }
        if (index != -1) {
            dashboardCards[index].subtitle = currentMode
            draggableAdapter.notifyItemChanged(index)
        }
    }

    internal fun updateDashboardTitle() {
        launch {
            val active = getActiveProfileDirectly()
            applyActiveProfile(active)
        }
    }

    internal suspend fun getActiveProfileDirectly(): Profile? {
        // Any failure becomes null, which applyActiveProfile shows as the fallback title.
        return try {
            profileManager.getActiveProfile()
        } catch (e: Exception) {
            null
        }
    }

    internal fun applyActiveProfile(profile: Profile?) {
        // Titles are cut by display width: non-ASCII counts 2, ASCII 1, and "..." follows once the
        // width passes 18. Example: ten CJK characters reach 18 after nine, so the title is nine
        // characters plus "..."; a 20-letter ASCII name keeps 18 letters. An empty name stays
        // empty and a null profile shows "Diodos".
        currentProfile = profile?.name ?: "未选择配置"
        val title = profile?.name?.let { name ->
            if (name.isEmpty()) {
                name
            } else {
                // 按显示宽度截断：非 ASCII 字符计 2，超过 18 时追加省略号
                val builder = StringBuilder()
                var width = 0
                for (ch in name) {
                    width += if (ch > '\u007f') 2 else 1
                    if (width > 18) {
                        if (builder.isNotEmpty()) {
                            builder.append("...")
                        }
                        break
                    }
                    builder.append(ch)
                }
                builder.toString()
            }
        } ?: "Diodos"
        if (::dashboardTitle.isInitialized) {
            dashboardTitle.text = title
            // The center title copies the left title so both stay in step after a change.
            titleTransition?.let { it.centerTitle.text = it.leftTitle.text }
        }
        if (currentDashboardTheme == DashboardTheme.Poster) {
            pushDataToPosterController()
        }
    }

    internal val actualClashRunning: Boolean
        get() {
            // Running means StatusClient reports a current profile; a missing context or any
            // exception counts as stopped.
            return try {
                val ctx = context
                ctx != null && StatusClient(ctx).currentProfile() != null
            } catch (e: Exception) {
                false
            }
        }

    internal suspend fun getCurrentProxyNodeWithDelay() {
        // When not running the node fields are cleared. Otherwise it starts from the remembered
        // group or the first group name, follows the chain and stores node, group and delay. The
        // lookup is capped at 5 s: on timeout the old values stay, and on error the node shows
        // get_failed only if it was empty.
        try {
            if (!isClashRunning) {
                currentProxyNode = ""
                currentProxyDelay = -1
                currentProxyGroupName = ""
                return
            }
            val result = withTimeoutOrNull(5000L) {
                val groupName = currentProxyGroupName.ifEmpty {
                    clashManager.queryProxyGroupNames(false).firstOrNull() ?: ""
                }
                if (groupName.isEmpty()) return@withTimeoutOrNull
                val group = clashManager.queryProxyGroupSummary(groupName, false)
                // The group already fetched is passed in so the first level of the walk does not
                // query it again.
                val (nodeName, realGroupName) = findRealProxyNode(group.now, groupName, 0, mutableSetOf(), null, group)
                currentProxyNode = nodeName
                currentProxyGroupName = realGroupName
                currentProxyDelay = getRealProxyDelay(nodeName, realGroupName)
            }
            if (result == null) {
                Log.w("DashboardFragment", "getCurrentProxyNodeWithDelay timed out, keeping stale data")
            }
        } catch (e: Exception) {
            Log.e("DashboardFragment", "Failed to get current proxy node with delay", e)
            if (currentProxyNode.isEmpty()) {
                currentProxyNode = getString(R.string.get_failed)
            }
            currentProxyDelay = -1
        }
    }

    internal suspend fun getRealProxyDelay(nodeName: String, groupName: String): Int {
        // Smart groups return -1 without testing. A non-blank pinned member is tested instead of
        // nodeName. Results of 65535 or below zero leave -1, as do exceptions.
        var delay = -1
        try {
            val group = clashManager.queryProxyGroupSummary(groupName, true)
            if (group.type == Proxy.Type.SMART) {
                return -1
            }
            val target = group.pinned?.takeIf { !it.isBlank() } ?: nodeName
            val result = clashManager.queryProxyDelay(groupName, target)
            if (result != 65535 && result >= 0) {
                delay = result
            }
        } catch (e: Exception) {
            Log.e("DashboardFragment", "Failed to get real proxy delay for $nodeName", e)
        }
        return delay
    }

    internal fun formatSmartGroupDisplayName(groupName: String): String {
        return "$groupName (Smart)"
    }

    /**
     * 沿代理组链递归查找实际使用的节点，返回（显示名称, 所属组名）。
     */
    internal suspend fun findRealProxyNode(
        nodeName: String,
        groupName: String,
        depth: Int,
        visited: MutableSet<String>,
        groupNames: Set<String>?,
        group: ProxyGroup?
    ): Pair<String, String> {
        // Walks from a group to its selected member until the name is not a group, and stops with
        // the current pair past depth 10, on a repeated name, or on error. Example: group "A"
        // selects "B", a group selecting "node1", so the result is ("node1", "B").
        try {
            if (depth > 10) {
                Log.w("DashboardFragment", "Max recursion depth ($depth) reached for node: $nodeName")
                return Pair(nodeName, groupName)
            }
            if (visited.contains(nodeName)) {
                Log.w("DashboardFragment", "Circular reference detected for node: $nodeName")
                return Pair(nodeName, groupName)
            }
            if (nodeName.isEmpty()) {
                return Pair("未选择节点", groupName)
            }
            visited.add(nodeName)
            val currentGroup = group ?: clashManager.queryProxyGroupSummary(groupName, false)
            // 组类型按枚举序号判断：30 直接返回组名，31 为 Smart 组
            when (currentGroup.type.ordinal) {
                30 -> return Pair(groupName, groupName)
                31 -> return Pair(formatSmartGroupDisplayName(groupName), groupName)
            }
            // The set of group names is fetched once and passed down, so deeper levels reuse it.
            val names = groupNames ?: clashManager.queryProxyGroupNames(false).toHashSet()
            if (!names.contains(nodeName)) {
                return Pair(nodeName, groupName)
            }
            // nodeName is itself a group here; its type is checked the same way as the parent's
            // before descending into its selection.
            val nodeGroup = clashManager.queryProxyGroupSummary(nodeName, false)
            when (nodeGroup.type.ordinal) {
                30 -> return Pair(nodeName, nodeName)
                31 -> return Pair(formatSmartGroupDisplayName(nodeName), nodeName)
            }
            if (nodeGroup.now.isEmpty()) {
                return Pair("未选择节点", nodeName)
            }
            return findRealProxyNode(nodeGroup.now, nodeName, depth + 1, visited, names, nodeGroup)
        } catch (e: Exception) {
            Log.e("DashboardFragment", "Failed to find real proxy node for $nodeName", e)
            return Pair(nodeName, groupName)
        }
    }

    /**
     * Recomputes the running flag and brings every consumer in line with it. Returns early when
     * detached or before the start button views exist.
     */
    internal fun updateStatus() {
        // 检查Fragment是否仍然附加到Activity
        if (!isAdded || getContext() == null) {
            Log.w("DashboardNewFragment", "Fragment not attached, skipping updateStatus")
            return
        }

        // 检查UI组件是否已初始化
        if (!::startButtonText.isInitialized || !::startButton.isInitialized) {
            Log.w("DashboardNewFragment", "UI components not initialized yet, skipping updateStatus")
            return
        }

        // While a stop is pending the service counts as stopped, so the button and loops switch
        // immediately instead of waiting for StatusClient.
        val actualRunning = if (isStopping) false else actualClashRunning
        // On the first call wasRunning equals actualRunning, so no transition is detected.
        val wasRunning = lastActualClashRunning ?: actualRunning
        lastActualClashRunning = actualRunning
        isClashRunning = actualRunning
        updateStartButton()

        // Running: starts the loops, looks up the proxy node, then refreshes card data, views and
        // poster in that order inside one coroutine, so the cards get the fresh node.
        if (isClashRunning) {
            launch {
                startTrafficUpdates()
                getCurrentProxyNodeWithDelay()
                updateSubscriptionInfoCard()
                updateNetworkStatsCard()
                updateTrafficChartCard()
                updateTrafficUI()
                updatePosterRuntimeData()
            }
        } else {
            stopTrafficUpdates()
            // Stopped: the full reset runs on a running-to-stopped change or while any proxy field
            // is still set, so repeated calls while stopped do nothing once everything is cleared.
            if (wasRunning || currentProxyNode.isNotEmpty() || currentProxyDelay >= 0 || currentProxyGroupName.isNotEmpty()) {
                resetTrafficStats(true)
            }
        }

        launch {
            updateOutboundModeUI()
            updateUI()
            updateDashboardTitle()
        }

        // Only on a real transition are IP connections reset and the IP card refreshed, deferred
        // through launch when starting and immediately when stopping.
        if (wasRunning != actualRunning) {
            try {
                IpAddressUtil.resetIpClientConnections()
            } catch (_: Exception) {
            }
            if (actualRunning) {
                launch {
                    refreshIpAddressCard()
                }
            } else {
                refreshIpAddressCard()
            }
        }
    }

    /**
     * 更新启动按钮状态
     * 当VPN状态变化时调用，更新按钮文本和背景
     */
    fun updateStartButton() {
        // 检查UI组件是否已初始化
        if (!::startButtonText.isInitialized || !::startButton.isInitialized || !::startButtonProgress.isInitialized) {
            Log.w("DashboardNewFragment", "UI components not initialized yet, skipping updateStartButton")
            return
        }

        // 检查Fragment是否仍然附加到Activity，防止空指针异常
        if (!isAdded || getContext() == null) {
            Log.w("DashboardNewFragment", "Fragment not attached, skipping updateStartButton")
            return
        }

        // Priority is running, then stopping, then starting, then stopped. Running and stopping
        // both show the stop label on the pink background; running also hides the spinner and
        // cancels start polling. The edit button is hidden in the poster theme.
        try {
            if (isClashRunning) {
                // VPN 运行中
                startButtonText.text = getString(R.string.stop)
                (startButton.getChildAt(0) as? LinearLayout)?.setBackgroundResource(R.drawable.bg_gradient_pink)
                // 隐藏启动动画
                hideStartingAnimation()
            } else if (isStopping) {
                // VPN 正在停止
                startButtonText.text = getString(R.string.stop)
                (startButton.getChildAt(0) as? LinearLayout)?.setBackgroundResource(R.drawable.bg_gradient_pink)
                // 显示Loading动画
                startButtonProgress.visibility = View.VISIBLE
            } else if (isStarting) {
                // VPN 正在启动中
                startButtonText.text = getString(R.string.start)
                (startButton.getChildAt(0) as? LinearLayout)?.setBackgroundResource(R.drawable.bg_gradient_blue)
                // 显示启动动画
                showStartingAnimation()
            } else {
                // VPN 已停止
                startButtonText.text = getString(R.string.start)
                (startButton.getChildAt(0) as? LinearLayout)?.setBackgroundResource(R.drawable.bg_gradient_blue)
                // 隐藏启动动画
                hideStartingAnimation()
            }

            // 更新修改模式按钮可见性
            // 在Poster模式下隐藏编辑按钮
            if (::editModeButton.isInitialized) {
                try {
                    val visibility = if (currentDashboardTheme == DashboardTheme.Poster) View.GONE else View.VISIBLE
                    editModeButton.visibility = visibility
                    editModeButtonContainer?.visibility = visibility
                    applyPosterTopBarButtonStyle(currentDashboardTheme == DashboardTheme.Poster)
                } catch (e: Exception) {
                    Log.e("DashboardNewFragment", "Error updating edit button visibility", e)
                }
            }
        } catch (e: Exception) {
            Log.e("DashboardNewFragment", "Error updating start button", e)
        }
    }

    /**
     * 显示启动动画
     */
    private fun showStartingAnimation() {
        if (!::startButtonProgress.isInitialized) return
        // Polls every 500 ms until the service reports running with no stop pending, then clears
        // isStarting and calls updateStatus, which takes the running branch and hides the spinner.
        // The previous poller is cancelled first so repeated calls keep only one.
        try {
            isStarting = true
            startButtonProgress.visibility = View.VISIBLE
            // 取消之前的轮询（如果存在）
            startingPollingJob?.cancel()
            startingPollingJob = null

            // 协程轮询：每0.5秒检查服务是否已启动
            startingPollingJob = launch {
                while (isActive && isStarting) {
                    if (actualClashRunning && !isStopping) {
                        isStarting = false
                        updateStatus()
                        break
                    }
                    delay(500)
                }
            }
        } catch (e: Exception) {
            Log.e("DashboardNewFragment", "Error showing starting animation", e)
        }
    }

    /**
     * 隐藏启动动画
     */
    internal fun hideStartingAnimation() {
        if (!::startButtonProgress.isInitialized) return
        // Clearing isStarting also ends the poller's while condition, and the job is cancelled so
        // a sleeping poller stops at once.
        try {
            isStarting = false
            startButtonProgress.visibility = View.GONE
            startingPollingJob?.cancel()
            startingPollingJob = null
        } catch (e: Exception) {
            Log.e("DashboardNewFragment", "Error hiding starting animation", e)
        }
    }

    /**
     * 切换编辑模式
     */
    private fun toggleEditMode() {
        if (isEditMode) {
            exitEditMode()
        } else {
            enterEditMode()
        }
    }

    /**
     * 进入编辑模式
     */
    private fun enterEditMode() {
        // A running animation is cancelled and snapped to its end state first; isEditModeAnimating
        // then stays true until the card animation ends.
        if (isEditModeAnimating) {
            cancelCurrentAnimation()
        }
        isEditModeAnimating = true
        isEditMode = true

        editModeHint.visibility = View.VISIBLE

        // 使编辑提示与标题栏底部对齐
        editModeHint.post {
            // Posted so the hint has a measured height; the grid jumps to the full shift at once
            // and gets the same bottom margin.
            updateEditHintTopMargin()
            val dyHint = resolveEditHintShift()
            cardsRecyclerView.translationY = dyHint
            adjustRecyclerViewBottomMargin(dyHint)
        }

        // 启用卡片拖拽
        dashboardDragHelper.isDragEnabled = true

        // 启用拖拽句柄显示
        if (!draggableAdapter.isWidgetMode) {
            // The adapter is rebuilt only when widget mode actually changes.
            draggableAdapter.isWidgetMode = true
            draggableAdapter.notifyDataSetChanged()
        }

        // 标记卡片排序管理器为编辑模式（延迟保存）
        cardOrderManager.setWidgetMode(true)

        // 稍微延迟启动位移动画，保证初始偏移生效
        cardsRecyclerView.postDelayed({
            // Animates from the current translation to a shift recomputed 100 ms later, starting
            // 200 ms in and lasting 500 ms with overshoot.
            if (!isEditMode) return@postDelayed
            val finalDistance = resolveEditHintShift()
            currentCardsAnimator?.cancel()
            currentCardsAnimator = ObjectAnimator.ofFloat(cardsRecyclerView, "translationY", cardsRecyclerView.translationY, finalDistance).apply {
                duration = 500
                interpolator = android.view.animation.OvershootInterpolator(0.6f)
                startDelay = 200
                // 在动画过程中添加微小的震动效果
                addUpdateListener { animator ->
                    val progress = animator.currentPlayTime.toFloat() / animator.duration
                    // Example: at progress 0.8 the intensity is 0.4, so the X offset is random in
                    // [-0.2, 0.2) px, shrinking toward zero as the animation ends.
                    if (progress > 0.7f) {
                        // 在动画后期添加微小的震动
                        val shakeIntensity = (1.0f - progress) * 2f
                        val shake = (Math.random() - 0.5) * shakeIntensity
                        cardsRecyclerView.translationX = shake.toFloat()
                    }
                }
                doOnEnd {
                    // 动画结束后恢复X轴位置
                    cardsRecyclerView.translationX = 0f
                    currentCardsAnimator = null
                    isEditModeAnimating = false
                }
            }
            currentCardsAnimator?.start()
        }, 100)
    }

    /**
     * 退出编辑模式
     */
    internal fun exitEditMode() {
        // A running animation is snapped first; the flags and drag state change before any
        // animation starts, so a second call finds isEditMode already false.
        if (isEditModeAnimating) {
            cancelCurrentAnimation()
        }
        isEditModeAnimating = true
        isEditMode = false // 立即设置，防止重复调用

        // 立即禁用拖拽，防止中间状态卡片仍可拖
        dashboardDragHelper.isDragEnabled = false

        // 禁用拖拽句柄显示
        if (draggableAdapter.isWidgetMode) {
            draggableAdapter.isWidgetMode = false
            draggableAdapter.notifyDataSetChanged()
        }

        // 禁用编辑模式并统一保存
        cardOrderManager.setWidgetMode(false)

        // 记录当前位置，避免任何瞬间跳动
        val currentTranslationY = cardsRecyclerView.translationY

        // 创建编辑提示隐藏动画
        val hintView = editModeHint
        // The hint fades, lifts 16 dp and shrinks to 90% over 350 ms after a 100 ms delay; at the
        // end its properties return to identity and it is hidden, so the next enterEditMode starts
        // from a clean view.
        val hintAnimatorSet = AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(hintView, "alpha", 1f, 0f),
                ObjectAnimator.ofFloat(hintView, "translationY", 0f, -dpToPx(16).toFloat()),
                ObjectAnimator.ofFloat(hintView, "scaleX", 1.0f, 0.9f),
                ObjectAnimator.ofFloat(hintView, "scaleY", 1.0f, 0.9f)
            )
            duration = 350
            interpolator = android.view.animation.AccelerateDecelerateInterpolator()
            startDelay = 100 // 稍微延迟

            doOnEnd {
                hintView.visibility = View.GONE
                hintView.alpha = 1f
                hintView.translationY = 0f
                hintView.scaleX = 1f
                hintView.scaleY = 1f
                currentHintAnimator = null
            }
        }
        currentHintAnimator = hintAnimatorSet

        // 创建卡片位移动画，从当前位置平滑过渡到初始位置
        currentCardsAnimator = ObjectAnimator.ofFloat(cardsRecyclerView, "translationY", currentTranslationY, 0f).apply {
            duration = 500
            interpolator = android.view.animation.OvershootInterpolator(0.6f) // 弹簧回弹效果
            startDelay = 200 // 小延迟，让提示框开始动画后卡片再开始动画
            // 在动画过程中添加微小的震动效果
            addUpdateListener { animator ->
                val progress = animator.currentPlayTime.toFloat() / animator.duration
                // 在动画的后期添加微小的震动效果（弹簧回弹时）
                if (progress > 0.7f) {
                    val shakeIntensity = (1.0f - progress) * 2f // 震动强度随动画进度减弱
                    val shake = (Math.random() - 0.5) * shakeIntensity
                    cardsRecyclerView.translationX = shake.toFloat()
                }
            }
            doOnEnd {
                // 动画结束后恢复X轴位置
                cardsRecyclerView.translationX = 0f
                currentCardsAnimator = null
                isEditModeAnimating = false
            }
        }

        // 同时开始两个动画，作为一个整体
        currentHintAnimator?.start()
        currentCardsAnimator?.start()
    }

    /**
     * 取消当前动画，防止动画冲突
     */
    internal fun cancelCurrentAnimation() {
        // Animator.cancel also fires end listeners, so the doOnEnd cleanup runs too; the fields
        // and flag are then reset here anyway, and views are snapped to the final layout of
        // whichever mode is current.
        currentCardsAnimator?.cancel()
        currentCardsAnimator = null
        currentHintAnimator?.cancel()
        currentHintAnimator = null
        isEditModeAnimating = false

        // 确保状态一致
        if (isEditMode) {
            // 编辑模式：提示框显示在顶部，卡片下移
            updateEditHintTopMargin()
            editModeHint.apply {
                visibility = View.VISIBLE
                alpha = 1.0f
                translationY = 0f
                scaleX = 1.0f
                scaleY = 1.0f
            }

            val dy = resolveEditHintShift()
            cardsRecyclerView.translationY = dy
            // 调整RecyclerView的底部边距
            adjustRecyclerViewBottomMargin(dy)

        } else {
            // 普通模式：提示框隐藏，卡片在初始位置
            editModeHint.visibility = View.GONE
            cardsRecyclerView.translationY = 0f
            // 恢复原始的底部边距
            adjustRecyclerViewBottomMargin(0f)
        }
    }

    /**
     * 重置卡片顺序
     */
    private fun resetCardOrder() {
        // Clears the saved order, reloads the default order, wires clicks on the new card objects
        // and refills the adapter's list in place.
        val restored = cardOrderManager.resetToDefaultOrder()

        // 重新配置卡片点击事件
        restored.forEach { wireCardClick(it) }

        // 使用Adapter的列表来更新数据和UI
        dashboardCards.clear()
        dashboardCards.addAll(restored)
        draggableAdapter.notifyDataSetChanged()
    }

    /**
     * 基于标题栏当前高度或资源默认高度，加 2dp 对齐提示框顶部间距。
     */
    internal fun updateEditHintTopMargin() {
        // Example: a measured title bar of 168 px at density 3 gives 6 + 168 = 174 px; an
        // unmeasured bar uses the dimension resource instead. A hint outside a CoordinatorLayout
        // is left alone.
        val hintLp = editModeHint.layoutParams as? CoordinatorLayout.LayoutParams ?: return
        val titleBarHeight = if (titleBar.height > 0) {
            titleBar.height.toFloat()
        } else {
            resources.getDimensionPixelSize(R.dimen.main_page_title_bar_height).toFloat()
        }
        val targetTop = (2 * resources.displayMetrics.density + titleBarHeight).toInt()
        // Layout params are set only when the value changes, avoiding a needless layout request.
        if (hintLp.topMargin != targetTop) {
            hintLp.topMargin = targetTop
            editModeHint.layoutParams = hintLp
        }
    }

    /**
     * 调整 RecyclerView 底部边距以补偿 translationY 带来的剪裁。
     */
    internal fun adjustRecyclerViewBottomMargin(translationDistance: Float) {
        // Negative shifts clamp to 0, so an upward translation never sets a negative margin.
        val lp = cardsRecyclerView.layoutParams as CoordinatorLayout.LayoutParams
        lp.bottomMargin = translationDistance.toInt().coerceAtLeast(0)
        cardsRecyclerView.layoutParams = lp
    }

    /**
     * 计算编辑模式提示框的上移量。
     * 逻辑：使用 hint 高度 + 8dp (若测无效, 估算 72dp + 8dp)。
     */
    internal fun resolveEditHintShift(): Float {
        // Example at density 2.75: an unmeasured hint gives dpToPx(72) = 198 plus dpToPx(8) = 22,
        // for a shift of 220 px.
        val h = editModeHint.height
        val approxHeight = if (h > 0) h else dpToPx(72)
        val gap = dpToPx(8)
        return (approxHeight + gap).toFloat()
    }

    /**
     * dp转px的辅助方法
     */
    internal fun dpToPx(dp: Int): Int {
        // Adds 0.5 before truncating, so positive values round to the nearest pixel: 10 dp at
        // density 1.75 is 17.5 + 0.5, giving 18.
        return (dp * resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * 应用仪表盘主题对应的背景色
     */
    private fun applyDashboardBackgroundTheme(view: View?) {
        // Poster or dark mode gives black, the simple theme gives settings_background, and the
        // rest get fly_dashboard_background. The title bar is transparent in poster mode and a
        // gradient drawable otherwise, and the hint card matches the page background.
        val ctx = context ?: return
        val isDarkTheme = ThemeManager.getCurrentIsDarkMode(ctx)
        val isPosterTheme = currentDashboardTheme == DashboardTheme.Poster
        val backgroundColor = when {
            isPosterTheme || isDarkTheme -> Color.BLACK
            useSimpleDashboardTheme -> ContextCompat.getColor(ctx, R.color.settings_background)
            else -> ContextCompat.getColor(ctx, R.color.fly_dashboard_background)
        }
        view?.setBackgroundColor(backgroundColor)
        if (isPosterTheme) {
            titleBar.setBackgroundColor(Color.TRANSPARENT)
        } else {
            titleBar.setBackgroundResource(
                if (currentDashboardTheme == DashboardTheme.Gradient) R.drawable.bg_dashboard_top_bar_gradient
                else R.drawable.bg_top_bar_gradient
            )
        }
        (editModeHint as? CardView)?.setCardBackgroundColor(backgroundColor)
    }

    /**
     * Uses the cached poster root or looks it up, returning when the layout has none. Poster mode
     * hides the grid and edit button and lifts the title bar above the poster with an 8 dp
     * elevation.
     */
    private fun applyDashboardThemeVisibility(view: View?) {
        val posterRoot = posterDashboardRoot ?: view?.findViewById<View>(R.id.poster_dashboard_root) ?: return
        val isPoster = currentDashboardTheme == DashboardTheme.Poster
        posterRoot.visibility = if (isPoster) View.VISIBLE else View.GONE
        if (::cardsRecyclerView.isInitialized) {
            cardsRecyclerView.visibility = if (isPoster) View.GONE else View.VISIBLE
        }
        // 设置编辑按钮的可见性
        if (::editModeButton.isInitialized) {
            val visibility = if (isPoster) View.GONE else View.VISIBLE
            editModeButton.visibility = visibility
            editModeButtonContainer?.visibility = visibility
        }
        // Poster模式下确保标题栏在最上层
        if (::titleBar.isInitialized) {
            if (isPoster) {
                titleBar.bringToFront()
                titleBar.translationZ = dpToPx(8).toFloat()
            } else {
                titleBar.translationZ = 0f
            }
        }
        // Poster模式下标题需要更高对比度，保证在视频/背景变化下清晰可见
        if (::dashboardTitle.isInitialized) {
            val ctx = context
            if (ctx != null) {
                if (isPoster) {
                    // Poster titles get white text with a shadow; other themes use
                    // fly_text_primary and remove the shadow.
                    dashboardTitle.setTextColor(Color.WHITE)
                    dashboardTitle.setShadowLayer(3f, 0f, 1f, 0x80000000.toInt())
                } else {
                    dashboardTitle.setTextColor(ContextCompat.getColor(ctx, R.color.fly_text_primary))
                    dashboardTitle.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
                }
            }
        }
        applyPosterTopBarButtonStyle(isPoster)
        if (isPoster) {
            // The controller is created once and reused; initialProxyVisible reflects whether a
            // node is already known, and it is rebound and refilled on every application.
            posterController = posterController ?: PosterDashboardController(posterRoot)
            posterController!!.initialProxyVisible = currentProxyNode.isNotEmpty()
            posterController?.bind()
            pushDataToPosterController()
        } else {
            // Leaving poster mode restores the system bars from the current dark or light
            // resources.
            activity?.let { activity ->
                val isDark = ThemeManager.resourcesAreDark(activity)
                ThemeManager.updateSystemBars(activity, isDark)
            }
        }
    }

    private fun applyPosterTopBarButtonStyle(isPoster: Boolean) {
        // Poster mode tints the edit icon with a fixed rgb(17, 17, 17); other themes use
        // top_bar_icon.
        if (!::editModeButton.isInitialized) return
        val ctx = context ?: return
        val iconColor = if (isPoster) {
            Color.rgb(17, 17, 17)
        } else {
            ContextCompat.getColor(ctx, R.color.top_bar_icon)
        }
        (editModeButton as? ImageView)?.setColorFilter(iconColor)
    }

    internal fun updatePosterRuntimeData() {
        // Runs only in the poster theme and pushes speeds and proxy data but not subscription
        // data; both traffic loops call it every tick.
        val controller = posterController ?: return
        if (currentDashboardTheme != DashboardTheme.Poster) return
        controller.updateTraffic(uploadSpeed, downloadSpeed, totalUpload, totalDownload)
        controller.updateProxy(currentProxyDelay, currentProxyNode)
    }

    internal fun pushDataToPosterController() {
        // Unlike updatePosterRuntimeData it does not check the theme, and it also forwards
        // subscription data, preferring the cached map and falling back to the first subscription
        // card's data.
        val controller = posterController ?: return
        controller.updateTraffic(uploadSpeed, downloadSpeed, totalUpload, totalDownload)
        controller.updateProxy(currentProxyDelay, currentProxyNode)
        val subData = latestSubscriptionInfoData
            ?: dashboardCards.firstOrNull { it.type == DashboardCard.CardType.SUBSCRIPTION_INFO }?.data
        if (subData != null) {
            val dataMap = subData as Map<*, *>
            val profileName = dataMap["profileName"] as? String ?: ""
            val usedTraffic = dataMap["usedTraffic"] as? String ?: ""
            val totalTraffic = dataMap["totalTraffic"] as? String ?: ""
            val progress = dataMap["progressPercentage"] as? Int ?: 0
            val remaining = dataMap["remainingTime"] as? String ?: ""
            // The values "", "--" and "无限制" become an empty remaining label on the poster.
            val cleanedRemaining = when (remaining) {
                "", "--", "无限制" -> ""
                else -> remaining
            }
            controller.updateSubscription(progress, profileName, usedTraffic, totalTraffic, cleanedRemaining)
        }
    }

    /**
     * 测试当前代理节点延迟
     */
    internal fun testCurrentProxyDelay() {
        // Needs both a group and a node, so nothing is tested before the first successful lookup.
        if (currentProxyGroupName.isEmpty() || currentProxyNode.isEmpty()) {
            Log.w("DashboardFragment", "No proxy node to test")
            return
        }

        launch {
            // 0 表示测试中
            currentProxyDelay = 0
            updateNetworkStatsCard()
            updateTrafficUI()

            // The measured result replaces the 0 marker; an error or unusable reading gives -1,
            // which hides the label.
            currentProxyDelay = getRealProxyDelay(currentProxyNode, currentProxyGroupName)

            // 更新UI显示
            updateNetworkStatsCard()
            updateTrafficUI()
            updatePosterRuntimeData()
        }
    }

    /**
     * 清理代理节点缓存
     */
    private fun clearProxyNodeCache() {
        // Resets the in-memory mirrors and removes the three stored keys with an asynchronous
        // apply; without a context only memory is reset.
        lastSavedProxyNode = ""
        lastSavedProxyGroup = ""
        lastSavedProxyDelay = Int.MIN_VALUE
        try {
            val ctx = context
            if (ctx != null) {
                val prefs = ctx.getSharedPreferences("dashboard_proxy_cache", Context.MODE_PRIVATE)
                prefs?.edit()?.apply {
                    remove("proxy_node")
                    remove("proxy_delay")
                    remove("proxy_group")
                    apply()
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * 广播接收器：Provider 流量变化时刷新订阅信息
     */
    private val providerTrafficReceiver = object : BroadcastReceiver() {
        // Rebuilds subscription data on every provider-traffic broadcast; the receiver is
        // registered in onResume and removed in onPause, so only a visible dashboard reacts.
        override fun onReceive(context: Context?, intent: Intent?) {
            updateSubscriptionInfoCard()
        }
    }

}
