/*
 * Shows the settings menu as a column of cards, each opening one settings screen. On narrow
 * screens a card starts its activity normally, or shows the language dialog. On wide screens the
 * inflated menu becomes a left sidebar beside a detail pane. That pane hosts the chosen activity
 * through a LocalActivityManager and shows the hosted activity's decor view inside this fragment.
 * onCreate builds the manager before onCreateView builds the layout, onViewCreated then clicks the
 * initial card, and the fragment lifecycle callbacks are forwarded to the manager so the hosted
 * activities follow the fragment.
 */
package com.belnovo.diodos.fragment

import android.app.Activity
import android.app.LocalActivityManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.MainActivity
import com.belnovo.diodos.OverrideSettingsActivity
import com.belnovo.diodos.activity.AboutActivity
import com.belnovo.diodos.activity.AppSettingsActivity
import com.belnovo.diodos.activity.BackupRestoreActivity
import com.belnovo.diodos.activity.ConnectionsActivity
import com.belnovo.diodos.activity.LanguageSettingsActivity
import com.belnovo.diodos.activity.MitmSettingsActivity
import com.belnovo.diodos.activity.NavigationSettingsActivity
import com.belnovo.diodos.activity.NetworkSettingsActivity
import com.belnovo.diodos.activity.RequestsActivity
import com.belnovo.diodos.activity.SecuritySettingsActivity
import com.belnovo.diodos.activity.ThemeSettingsActivity
import com.belnovo.diodos.activity.ToolboxActivity
import com.belnovo.diodos.activity.UsageActivity
import com.belnovo.diodos.agent.AiAgentActivity
import com.belnovo.diodos.design.FlyMainDesign
import com.belnovo.diodos.dialog.LanguageDialog
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.store.UiStore
import com.belnovo.diodos.store.model.DarkMode
import com.belnovo.diodos.util.LanguageManager
import com.belnovo.diodos.util.STUNClient
import com.belnovo.diodos.util.ThemeManager
import kotlin.math.roundToInt

/**
 * The lateinit card fields are assigned in initViews. Reading them before onCreateView reaches
 * initViews throws, which includes the code in setupListeners and settingsMenuCards.
 */
class SettingsFragment : Fragment() {
    /**
     * Set only when the attached context implements FlyMainDesign.Provider, and cleared in
     * onDetach, so it is null outside attachment.
     */
    private var mainDesign: FlyMainDesign? = null
    private lateinit var uiStore: UiStore

    // Views
    private lateinit var themeSettingsCard: LinearLayout
    private lateinit var languageCard: LinearLayout
    private lateinit var languageSummary: TextView
    private lateinit var networkCard: LinearLayout
    private lateinit var connectionsCard: LinearLayout
    private lateinit var requestsCard: LinearLayout
    private lateinit var usageCard: LinearLayout
    private lateinit var mitmCard: LinearLayout
    private lateinit var appSettingsCard: LinearLayout
    private lateinit var toolboxCard: LinearLayout
    private lateinit var aiAgentCard: LinearLayout
    private lateinit var securityCard: LinearLayout
    private lateinit var overrideCard: LinearLayout
    private lateinit var backupRestoreCard: LinearLayout
    private lateinit var aboutCard: LinearLayout
    private lateinit var navigationSettingsCard: LinearLayout

    /**
     * Computed once per view in onCreateView from the current configuration. Every tablet-only
     * path checks it, and false means plain startActivity behaviour.
     */
    private var tabletMasterDetailEnabled = false
    /**
     * The right-hand pane. It is null on narrow screens and after onDestroyView, so the tablet
     * helpers return early when it is missing.
     */
    private var tabletDetailContainer: FrameLayout? = null
    /**
     * View id of the highlighted card, or View.NO_ID. It is saved in onSaveInstanceState and
     * copied into createRefreshedInstance.
     */
    private var selectedMenuItemId: Int = View.NO_ID
    /**
     * Class name of the hosted activity whose decor view is shown. showTabletDetail uses it to
     * skip relaunching the same screen.
     */
    private var currentTabletActivityId: String? = null
    /**
     * Class name of the most recent launch request. stageTabletDetail and attachTabletDetail
     * ignore any call for another name, so a quick second click supersedes the first.
     */
    private var pendingTabletActivityId: String? = null
    /**
     * Created only in onCreate on wide screens. It outlives view recreation and is destroyed and
     * nulled in onDestroy.
     */
    private var localActivityManager: LocalActivityManager? = null
    /**
     * Decor view that is placed invisibly in the pane while its activity still has no content. A
     * later staging of a different view removes it.
     */
    private var stagedTabletDetailView: View? = null
    /**
     * Original card backgrounds, captured before the selection highlight replaces them, so
     * unselected cards can get fresh copies back. Keys are view instances, so the map is cleared
     * in onDestroyView.
     */
    private val menuBackgroundStates = mutableMapOf<View, Drawable.ConstantState?>()

    val selectedMenuItemIdForRefresh: Int
        get() = selectedMenuItemId

    // 语言设置管理器
    private lateinit var languageManager: LanguageManager

    /**
     * Resolves the selected card, wraps the menu in the sidebar layout on wide screens, then wires
     * listeners, the language summary and insets. It returns the wrapper on wide screens,
     * otherwise the inflated menu.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_settings, container, false)
        uiStore = UiStore(requireContext())
        // 初始化语言设置
        languageManager = LanguageManager(requireContext())
        // Priority is saved state, then fragment arguments, then MainActivity's refresh selection,
        // then NO_ID. Each source that yields NO_ID falls through to the next, so a saved NO_ID
        // does not hide an argument id.
        selectedMenuItemId = savedInstanceState?.getInt(STATE_SELECTED_MENU_ITEM_ID, View.NO_ID)
            ?.takeIf { it != View.NO_ID }
            ?: arguments?.getInt(ARG_INITIAL_SELECTED_MENU_ITEM_ID, View.NO_ID)?.takeIf { it != View.NO_ID }
            ?: (activity as? MainActivity)?.let {
                // The host's refresh id is used only while the host reports it is replacing this
                // fragment for a refresh.
                if (it.isReplacingTabletSettingsForRefresh) it.tabletSettingsRefreshSelectionId else View.NO_ID
            }
            ?: View.NO_ID
        // The card fields must exist before the default selection and the highlight below read
        // them.
        initViews(view)
        tabletMasterDetailEnabled = shouldUseTabletMasterDetail()
        // The wrapper adds the inflated view as its first child. The STUNClient hookup, listeners
        // and insets below still target the inflated view.
        val contentView = if (tabletMasterDetailEnabled) createTabletMasterDetailLayout(view) else view

        if (tabletMasterDetailEnabled) {
            if (selectedMenuItemId == View.NO_ID) {
                // Wide screens always show a detail, so the network card is the default when
                // nothing was restored.
                selectedMenuItemId = networkCard.id
            }
            // Caching must happen before updateSelectedMenuItem swaps in the highlight drawable.
            // Otherwise the highlight would be saved as the card's normal background.
            cacheMenuBackgrounds()
            // An id that matches no card, for example one from an older layout, leaves every card
            // unhighlighted.
            settingsMenuCards().firstOrNull { it.id == selectedMenuItemId }?.let(::updateSelectedMenuItem)
        }

        STUNClient.attachToNestedScrollView(
            target = view as ViewGroup,
            panel = view.findViewById<View>(R.id.title_bar_container),
            block = view.findViewById<TextView>(R.id.settings_title),
            scrollView = view.findViewById<NestedScrollView>(R.id.settings_scroll_view)
        )
        setupListeners()
        updateLanguageSummary()
        setupInsets(view)
        return contentView
    }

    /**
     * Writes the selection and, when present, the hosted activities' state. onCreate passes that
     * state back to dispatchCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(STATE_SELECTED_MENU_ITEM_ID, selectedMenuItemId)
        localActivityManager?.saveInstanceState()?.let { outState.putBundle(STATE_LOCAL_ACTIVITIES, it) }
        super.onSaveInstanceState(outState)
    }

    /**
     * The manager must exist before onCreateView, because the first detail launch uses it. The
     * second constructor argument selects single mode, which keeps only one hosted activity
     * resumed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (shouldUseTabletMasterDetail()) {
            localActivityManager = LocalActivityManager(requireActivity(), true).apply {
                dispatchCreate(savedInstanceState?.getBundle(STATE_LOCAL_ACTIVITIES))
            }
        }
    }

    /**
     * On wide screens, opens the initial detail once the view is attached. It works by clicking
     * the card, so selection and launch follow the same path as a user tap.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (!tabletMasterDetailEnabled) return

        view.post {
            // The post runs later, so it bails if the fragment was removed, its view was replaced,
            // or a detail is already showing.
            if (!isAdded || this.view !== view || currentTabletActivityId != null) return@post
            val initialCard = settingsMenuCards().firstOrNull { it.id == selectedMenuItemId } ?: networkCard
            initialCard.performClick()
        }
    }

    /**
     * Drops every reference to views of this view hierarchy. The activity manager and its hosted
     * activities stay alive for the next view.
     */
    override fun onDestroyView() {
        tabletDetailContainer?.removeAllViews()
        tabletDetailContainer = null
        currentTabletActivityId = null
        pendingTabletActivityId = null
        stagedTabletDetailView = null
        menuBackgroundStates.clear()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        localActivityManager?.dispatchResume()
    }

    override fun onPause() {
        // Passing isFinishing lets the hosted activities tell a final pause from an ordinary one.
        localActivityManager?.dispatchPause(requireActivity().isFinishing)
        super.onPause()
    }

    override fun onStop() {
        localActivityManager?.dispatchStop()
        super.onStop()
    }

    override fun onDestroy() {
        // Passing true finishes the hosted activities rather than only destroying their state.
        localActivityManager?.dispatchDestroy(true)
        localActivityManager = null
        super.onDestroy()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FlyMainDesign.Provider) {
            mainDesign = (context as MainActivity).mainDesign
        }
    }

    override fun onDetach() {
        super.onDetach()
        mainDesign = null
    }

    /**
     * Builds a replacement fragment whose arguments carry the current selection. onCreateView
     * reads that argument when no saved state overrides it.
     */
    fun createRefreshedInstance(): SettingsFragment {
        return SettingsFragment().apply {
            arguments = Bundle().apply {
                putInt(ARG_INITIAL_SELECTED_MENU_ITEM_ID, this@SettingsFragment.selectedMenuItemId)
            }
        }
    }

    /**
     * Binds every card view by id.
     */
    private fun initViews(view: View) {
        themeSettingsCard = view.findViewById(R.id.theme_settings_card)
        languageSummary = view.findViewById(R.id.language_summary)
        networkCard = view.findViewById(R.id.network_card)
        connectionsCard = view.findViewById(R.id.connections_card)
        requestsCard = view.findViewById(R.id.requests_card)
        usageCard = view.findViewById(R.id.usage_card)
        mitmCard = view.findViewById(R.id.mitm_card)

        // The MITM card and its divider are always hidden, but the card stays in
        // settingsMenuCards. The divider lookup is nullable, so a layout without it is tolerated.
        mitmCard.visibility = View.GONE
        view.findViewById<View>(R.id.mitm_divider)?.visibility = View.GONE

        appSettingsCard = view.findViewById(R.id.app_settings_card)
        languageCard = view.findViewById(R.id.language_card)
        toolboxCard = view.findViewById(R.id.toolbox_card)
        aiAgentCard = view.findViewById(R.id.ai_agent_card)
        securityCard = view.findViewById(R.id.security_card)
        overrideCard = view.findViewById(R.id.override_card)
        backupRestoreCard = view.findViewById(R.id.backup_restore_card)
        aboutCard = view.findViewById(R.id.about_card)

        navigationSettingsCard = view.findViewById(R.id.navigation_settings_card)
    }

    /**
     * Every card goes through openSettingsDetail, so one branch chooses between a phone launch and
     * the tablet pane.
     */
    private fun setupListeners() {
        themeSettingsCard.setOnClickListener {
            openSettingsDetail(themeSettingsCard, Intent(requireContext(), ThemeSettingsActivity::class.java))
        }

        // 导航栏设置卡片点击
        navigationSettingsCard.setOnClickListener {
            val intent = Intent(requireContext(), NavigationSettingsActivity::class.java)
            val activity = requireActivity()
            if (activity is MainActivity) {
                // Reads use_modern_navigation, defaulting to true, and passes it as
                // show_bottom_nav only when the host is MainActivity.
                val useModernNav = activity.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                    .getBoolean("use_modern_navigation", true)
                intent.putExtra("show_bottom_nav", useModernNav)
            }
            // The request code only matters on the phone path; in the tablet pane,
            // onActivityResult is not reached.
            openSettingsDetail(navigationSettingsCard, intent, REQUEST_CODE_NAVIGATION_SETTINGS)
        }
        networkCard.setOnClickListener {
            openSettingsDetail(networkCard, Intent(requireContext(), NetworkSettingsActivity::class.java))
        }
        connectionsCard.setOnClickListener {
            openSettingsDetail(connectionsCard, Intent(requireContext(), ConnectionsActivity::class.java))
        }
        requestsCard.setOnClickListener {
            openSettingsDetail(requestsCard, Intent(requireContext(), RequestsActivity::class.java))
        }
        usageCard.setOnClickListener {
            openSettingsDetail(usageCard, Intent(requireContext(), UsageActivity::class.java))
        }
        mitmCard.setOnClickListener {
            openSettingsDetail(mitmCard, Intent(requireContext(), MitmSettingsActivity::class.java))
        }
        appSettingsCard.setOnClickListener {
            openSettingsDetail(appSettingsCard, Intent(requireContext(), AppSettingsActivity::class.java))
        }
        languageCard.setOnClickListener {
            // Wide screens host the language screen in the pane; narrow screens use the in-place
            // dialog.
            if (tabletMasterDetailEnabled) {
                openSettingsDetail(languageCard, Intent(requireContext(), LanguageSettingsActivity::class.java))
            } else {
                showLanguageDialog()
            }
        }
        toolboxCard.setOnClickListener {
            openSettingsDetail(toolboxCard, Intent(requireContext(), ToolboxActivity::class.java))
        }
        aiAgentCard.setOnClickListener {
            openSettingsDetail(aiAgentCard, Intent(requireContext(), AiAgentActivity::class.java))
        }
        securityCard.setOnClickListener {
            openSettingsDetail(securityCard, Intent(requireContext(), SecuritySettingsActivity::class.java))
        }
        overrideCard.setOnClickListener {
            openSettingsDetail(overrideCard, Intent(requireContext(), OverrideSettingsActivity::class.java))
        }
        backupRestoreCard.setOnClickListener {
            openSettingsDetail(backupRestoreCard, Intent(requireContext(), BackupRestoreActivity::class.java))
        }
        aboutCard.setOnClickListener {
            openSettingsDetail(aboutCard, Intent(requireContext(), AboutActivity::class.java))
        }
    }

    /**
     * On narrow screens, starts the intent directly, with a result when requestCode is given. On
     * wide screens, highlights menuItem and loads the intent's activity into the pane.
     */
    private fun openSettingsDetail(
        menuItem: View,
        intent: Intent,
        requestCode: Int? = null
    ) {
        if (!tabletMasterDetailEnabled) {
            if (requestCode == null) {
                startActivity(intent)
            } else {
                startActivityForResult(intent, requestCode)
            }
            return
        }

        updateSelectedMenuItem(menuItem)
        showTabletDetail(intent)
    }

    /**
     * Selects the menu card with id again after MainActivity replaced this fragment for a refresh;
     * on wide screens its detail is opened unless it already shows.
     */
    fun restoreLargeScreenSelection(id: Int) {
        if (!tabletMasterDetailEnabled || id == View.NO_ID || view == null) return
        val card = settingsMenuCards().firstOrNull { it.id == id } ?: return
        if (selectedMenuItemId == id && currentTabletActivityId != null) updateSelectedMenuItem(card) else card.performClick()
    }

    /**
     * Both widths must reach 600dp. A landscape phone that is 640dp wide but has a smallest width
     * of 360dp stays on the phone path, while a portrait tablet with a smallest width of 600dp
     * qualifies.
     */
    private fun shouldUseTabletMasterDetail(): Boolean {
        val configuration = resources.configuration
        return configuration.smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP &&
            configuration.screenWidthDp >= TABLET_MIN_WIDTH_DP
    }

    /**
     * Sidebar width is 38% of the screen width in dp, clamped to 300..360dp. For example, 1280dp
     * gives 486, clamped to 360; 800dp gives 304; 700dp gives 266, raised to 300. At density 2,
     * 360dp becomes 720px.
     */
    private fun createTabletMasterDetailLayout(menuView: View): View {
        val context = requireContext()
        val density = resources.displayMetrics.density
        val sidebarWidthDp = (resources.configuration.screenWidthDp * SIDEBAR_WIDTH_RATIO)
            .roundToInt()
            .coerceIn(SIDEBAR_MIN_WIDTH_DP, SIDEBAR_MAX_WIDTH_DP)
        val sidebarWidthPx = (sidebarWidthDp * density).roundToInt()

        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(ContextCompat.getColor(context, R.color.fly_background))

            addView(menuView, LinearLayout.LayoutParams(sidebarWidthPx, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(View(context).apply {
                setBackgroundColor(ContextCompat.getColor(context, R.color.fly_divider))
            }, LinearLayout.LayoutParams((density.coerceAtLeast(1f)).roundToInt(), ViewGroup.LayoutParams.MATCH_PARENT))
            val detailContainer = FrameLayout(context).apply {
                id = R.id.tablet_settings_detail_container
                setBackgroundColor(ContextCompat.getColor(context, R.color.fly_background))
                // Assigning the pane here is what enables the other tablet helpers, which all
                // return early while it is null.
                tabletDetailContainer = this
            }
            // Zero width with weight 1 gives the pane all the width left after the sidebar and
            // divider.
            addView(detailContainer, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        }
    }

    /**
     * Starts the intent's activity inside the local activity manager, keyed by class name, and
     * puts its decor view in the pane. If the activity has no content yet, the view is staged and
     * attached after its first child appears.
     */
    private fun showTabletDetail(intent: Intent) {
        val manager = localActivityManager ?: return
        val container = tabletDetailContainer ?: return
        val targetClassName = intent.component?.className ?: return

        // Clicking the card that is already shown keeps the existing screen and its state.
        if (currentTabletActivityId == targetClassName && container.childCount > 0) {
            return
        }

        // Store the current UI scale settings before the embedded activity starts.
        val appContext = requireContext()
        // Copies the ui_scale_settings values into the last-applied scale fields that
        // shouldRecreateForScaleChange compares, before the hosted activity starts.
        lastAppliedScaleEnabled =
            appContext.getSharedPreferences("ui_scale_settings", Context.MODE_PRIVATE)
                .getBoolean("ui_scale_enabled", false)
        // The factor is clamped, so a stored 1.3 becomes 1.15 and 0.5 becomes 0.85.
        lastAppliedScaleFactor =
            appContext.getSharedPreferences("ui_scale_settings", Context.MODE_PRIVATE)
                .getFloat("ui_scale_factor", 1f)
                .coerceIn(0.85f, 1.15f)

        // Set before startActivity, so the stage and attach calls below pass their name check.
        pendingTabletActivityId = targetClassName
        // A copy of the intent is used, so the caller's intent does not receive the embedded extra
        // or the flag. A null window ends the launch without touching the pane.
        val window = manager.startActivity(
            targetClassName,
            Intent(intent)
                .putExtra(EXTRA_TABLET_EMBEDDED, true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        ) ?: return
        val contentView = window.decorView
        val content = contentView.findViewById<ViewGroup?>(android.R.id.content)
        // An empty content view means the activity has not set its layout. The listener removes
        // itself on the first added child and posts the attach, so the attach runs after that
        // child is in place.
        if (content != null && content.childCount == 0) {
            stageTabletDetail(targetClassName, contentView)
            content.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
                override fun onChildViewAdded(parent: View?, child: View?) {
                    content.setOnHierarchyChangeListener(null)
                    content.post { attachTabletDetail(targetClassName, contentView) }
                }

                override fun onChildViewRemoved(parent: View?, child: View?) = Unit
            })
        } else {
            attachTabletDetail(targetClassName, contentView)
        }
    }

    /**
     * Puts detailView in the pane invisibly so it is already parented there while its content
     * loads. A staging for a superseded request, or one after detach, is ignored.
     */
    private fun stageTabletDetail(className: String, detailView: View) {
        if (pendingTabletActivityId != className || !isAdded) return
        val container = tabletDetailContainer ?: return
        stagedTabletDetailView?.takeIf { it !== detailView }
            ?.let { (it.parent as? ViewGroup)?.removeView(it) }
        (detailView.parent as? ViewGroup)?.removeView(detailView)
        detailView.visibility = View.INVISIBLE
        container.addView(
            detailView,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        stagedTabletDetailView = detailView
    }

    /**
     * Makes detailView the only visible child of the pane and records it as current. The stale
     * children are collected before detailView is added, so the new view is never in that list.
     * They are removed only after it is in place, so the pane is not left empty in between.
     */
    internal fun attachTabletDetail(className: String, detailView: View) {
        if (pendingTabletActivityId != className || !isAdded) return
        val container = tabletDetailContainer ?: return
        val staleTabletViews = (0 until container.childCount)
            .map { container.getChildAt(it) }
            .filter { it !== detailView }

        // Attach the nested Activity's decor view.
        (detailView.parent as? ViewGroup)?.takeIf { it !== container }?.removeView(detailView)
        if (detailView.parent !== container) {
            container.addView(
                detailView,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
        }

        // Resets any animation, fade or offset state so a staged or reused decor view always
        // appears fully shown at rest.
        detailView.animate().cancel()
        staleTabletViews.forEach(container::removeView)
        detailView.alpha = 1f
        detailView.translationX = 0f
        detailView.visibility = View.VISIBLE
        // Hide the back button and keep the toolbar title centered.
        alignTabletDetailChrome(detailView, smooth = false)

        // Request insets after attach, then add bottom clearance for the
        // navigation bar on the next animation frame.
        detailView.post {
            ViewCompat.requestApplyInsets(detailView)
            detailView.postOnAnimation { applyTabletDetailBottomScrollClearance(detailView) }
        }
        // Clearing pending here makes late posted attaches for the same name no-ops.
        currentTabletActivityId = className
        pendingTabletActivityId = null
        stagedTabletDetailView = null
    }

    /**
     * With smooth false, the back button is made INVISIBLE, which keeps its space. The title is
     * the first TextView child of the button's parent with a positive LinearLayout weight; if
     * there is none, nothing is aligned. The listener is kept in a view tag so the next call can
     * remove it.
     */
    private fun alignTabletDetailChrome(detailView: View, smooth: Boolean) {
        val backButton = detailView.findViewById<View>(R.id.back_button) ?: return
        backButton.visibility = if (smooth) View.VISIBLE else View.INVISIBLE
        val toolbar = backButton.parent as? ViewGroup ?: return
        val title = (0 until toolbar.childCount)
            .asSequence()
            .map { toolbar.getChildAt(it) }
            .filterIsInstance<TextView>()
            .firstOrNull { (it.layoutParams as? LinearLayout.LayoutParams)?.weight?.let { w -> w > 0f } == true }
            ?: return

        // Remove any previous listener to avoid stacking across activity switches
        (toolbar.getTag(R.id.tag_tablet_settings_title_alignment) as? View.OnLayoutChangeListener)
            ?.let(toolbar::removeOnLayoutChangeListener)

        // Center the title on the toolbar midpoint
        val alignTitle = {
            if (toolbar.width > 0 && title.width > 0) {
                // The offset moves the title's layout centre to the toolbar centre. Width 1000
                // with title left 120 and right 680 gives 500 - 400 = 100. left and right ignore
                // translation, so repeated runs do not add up.
                title.translationX = toolbar.width / 2f - (title.left + title.right) / 2f
            }
        }

        // Re-center the title on every layout pass of the toolbar
        val listener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            alignTitle()
        }
        toolbar.setTag(R.id.tag_tablet_settings_title_alignment, listener)
        toolbar.addOnLayoutChangeListener(listener)
        toolbar.post { alignTitle() }
    }

    /**
     * Pads the first scrolling view in the detail by how far it runs under the bottom navigation,
     * plus 16dp. Padding is only ever increased. Overlap 120px at density 2 gives 152px.
     */
    private fun applyTabletDetailBottomScrollClearance(detailView: View) {
        if (!tabletMasterDetailEnabled || !isAdded) return
        val scrollable = findPrimaryScrollingView(detailView) ?: return
        val overlap = calculateBottomNavigationOverlap(scrollable)
        if (overlap <= 0) return

        // Overlap plus a 16dp gap above the bottom navigation
        val extraPadding = overlap + (16 * resources.displayMetrics.density).roundToInt()
        if (scrollable.paddingBottom < extraPadding) {
            scrollable.setPadding(
                scrollable.paddingLeft,
                scrollable.paddingTop,
                scrollable.paddingRight,
                extraPadding
            )
        }
        // Turning off clipToPadding lets content scroll through the padded area instead of being
        // cut off above it.
        when (scrollable) {
            is ScrollView -> scrollable.clipToPadding = false
            is NestedScrollView -> scrollable.clipToPadding = false
            is RecyclerView -> scrollable.clipToPadding = false
        }
    }

    /**
     * Uses navigation_root, or else the parent of navigation_card. It returns 0 when neither is
     * found or either view has no height yet. A scroll view with top 200 and height 1400 ends at
     * 1600; against a navigation top of 1500 that gives 100.
     */
    private fun calculateBottomNavigationOverlap(scrollable: View): Int {
        val activity = activity ?: return 0
        val navigationRoot = activity.findViewById<View>(R.id.navigation_root)
            ?: activity.findViewById<View>(R.id.navigation_card)?.parent as? View
            ?: return 0
        if (navigationRoot.height <= 0 || scrollable.height <= 0) return 0

        val navigationLocation = IntArray(2)
        val scrollLocation = IntArray(2)
        navigationRoot.getLocationOnScreen(navigationLocation)
        scrollable.getLocationOnScreen(scrollLocation)

        return ((scrollLocation[1] + scrollable.height) - navigationLocation[1])
            .coerceAtLeast(0)
    }

    /**
     * Depth-first, in child order: the first ScrollView, NestedScrollView or RecyclerView found
     * wins, including the starting view itself.
     */
    private fun findPrimaryScrollingView(view: View): View? {
        return when (view) {
            is ScrollView, is NestedScrollView, is RecyclerView -> view
            is ViewGroup -> {
                for (index in 0 until view.childCount) {
                    findPrimaryScrollingView(view.getChildAt(index))?.let { return it }
                }
                null
            }
            else -> null
        }
    }

    /**
     * Gives the selected card a new ripple over the selection colour and sets it activated and
     * selected. Every other card gets a mutated copy of its cached background, or null if it had
     * none cached.
     */
    private fun updateSelectedMenuItem(selectedCard: View) {
        selectedMenuItemId = selectedCard.id
        val backgroundColor = ContextCompat.getColor(requireContext(), R.color.settings_tablet_selection_background)
        val rippleColor = ContextCompat.getColor(requireContext(), R.color.settings_tablet_selection_ripple)
        settingsMenuCards().forEach { card ->
            val selected = card === selectedCard
            card.isActivated = selected
            card.isSelected = selected
            card.background = if (selected) {
                RippleDrawable(
                    ColorStateList.valueOf(rippleColor),
                    ColorDrawable(backgroundColor),
                    null
                )
            } else {
                menuBackgroundStates[card]?.newDrawable(resources)?.mutate()
            }
        }
    }

    /**
     * Stores each card's constant state, not the drawable, so every later restore can create an
     * independent copy.
     */
    private fun cacheMenuBackgrounds() {
        settingsMenuCards().forEach { card ->
            menuBackgroundStates[card] = card.background?.constantState
        }
    }

    /**
     * Fixed list of all cards, including the hidden MITM card. It is used for caching,
     * highlighting and id lookup.
     */
    private fun settingsMenuCards(): List<View> = listOf(
        themeSettingsCard,
        navigationSettingsCard,
        networkCard,
        connectionsCard,
        requestsCard,
        usageCard,
        mitmCard,
        appSettingsCard,
        languageCard,
        toolboxCard,
        aiAgentCard,
        securityCard,
        overrideCard,
        backupRestoreCard,
        aboutCard
    )

    // 显示语言选择对话框
    private fun showLanguageDialog() {
        // A missing stored language is treated as "zh".
        val currentLanguage = languageManager.prefs.getString("selected_language", "zh") ?: "zh"

        val dialog = LanguageDialog(
            requireContext(),
            currentLanguage
        ) { selectedLanguage -> onValueChanged(selectedLanguage) }

        dialog.show()
    }

    // 语言选择后的处理
    internal fun onValueChanged(selectedLanguage: String) {
        val activity = requireActivity()
        // The new language is saved first, then MainActivity refreshes in place while any
        // other host is recreated.
        languageManager.setLanguage(selectedLanguage)
        if (activity is MainActivity) {
            activity.refreshUIForLanguageChange()
        } else {
            activity.recreate()
        }
    }

    // 更新语言摘要显示
    private fun updateLanguageSummary() {
        // Any code other than "en" shows the Chinese label.
        val currentLanguage = languageManager.prefs.getString("selected_language", "zh") ?: "zh"
        val summary = when (currentLanguage) {
            "zh" -> getString(R.string.chinese)
            "en" -> getString(R.string.english)
            else -> getString(R.string.chinese)
        }
        languageSummary.text = summary
    }

    /**
     * Reached only for a launch with a request code on the phone path. RESULT_OK refreshes the
     * navigation bar, and result code 100 recreates the host.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_NAVIGATION_SETTINGS) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // 导航栏设置已更改，刷新主界面导航栏
                    refreshNavigationBar()
                }
                100 -> {
                    // 需要重启主Activity
                    recreateMainActivity()
                }
            }
        }
    }

    // 刷新导航栏显示
    private fun refreshNavigationBar() {
        // Does nothing when the host is not MainActivity.
        val activity = requireActivity()
        if (activity is MainActivity) {
            activity.refreshModernNavigation()
        }
    }

    // 重启主Activity
    private fun recreateMainActivity() {
        val activity = requireActivity()
        if (activity is MainActivity) {
            activity.recreate()
        }
    }

    // 深色模式实时应用
    private fun applyDarkModeRealTime(darkMode: DarkMode) {
        // 获取系统上下文
        ThemeManager.systemContext
        // requireActivity throws if the fragment is detached when this runs.
        val activity = requireActivity()

        // 使用ThemeManager切换主题
        ThemeManager.switchTheme(activity, darkMode)
    }

    // Pass window insets through unchanged
    private fun setupInsets(view: View) {
        // Installing a listener replaces the root view's own onApplyWindowInsets handling, so the
        // root itself applies no inset padding.
        view.setOnApplyWindowInsetsListener { _, insets ->
            insets
        }
    }

    companion object {
        /**
         * Public, so a hosted activity can read this extra to detect that it runs inside the pane.
         */
        const val EXTRA_TABLET_EMBEDDED = "diodos_tablet_settings_embedded"
        private const val ARG_INITIAL_SELECTED_MENU_ITEM_ID = "initial_selected_menu_item_id"
        private const val STATE_SELECTED_MENU_ITEM_ID = "selected_menu_item_id"
        private const val STATE_LOCAL_ACTIVITIES = "tablet_settings_local_activities"
        private const val REQUEST_CODE_NAVIGATION_SETTINGS = 1001
        /**
         * Applied to both the smallest width and the current width in shouldUseTabletMasterDetail.
         */
        private const val TABLET_MIN_WIDTH_DP = 600
        private const val SIDEBAR_WIDTH_RATIO = 0.38f
        private const val SIDEBAR_MIN_WIDTH_DP = 300
        private const val SIDEBAR_MAX_WIDTH_DP = 360
    }
}
