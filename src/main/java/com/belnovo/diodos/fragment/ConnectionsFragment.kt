/*
 * Shows the proxy core's live connection list, refreshed once per second while the fragment is
 * resumed and on service or profile broadcasts, with search, proxy-chain filtering and traffic
 * sorting. Every refresh goes through refreshConnections, which snapshots the search, filter and
 * sort settings, waits briefly, fetches through ClashManager and drops its result if those
 * settings changed meanwhile. The fetched list is filtered into filteredConnections, then
 * applySorting hands the final list to ConnectionsAdapter. When chains are selected, a chip sits
 * under the title bar: the list's top padding grows by the chip's measured height, and the chip
 * fades and slides away as the list scrolls.
 */
package com.belnovo.diodos.fragment

import android.content.SharedPreferences
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.belnovo.diodos.adapter.ConnectionsAdapter
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.ClashManager
import com.belnovo.diodos.model.ConnectionInfo
import com.belnovo.diodos.model.ConnectionSnapshot
import com.belnovo.diodos.remote.Broadcasts
import com.belnovo.diodos.remote.Remote
import com.belnovo.diodos.util.STUNClient
import com.belnovo.diodos.util.ScrollTitleTransition
import com.belnovo.diodos.util.ThemeColorManager
import com.belnovo.diodos.util.ThemeManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ConnectionsFragment : Fragment(), Broadcasts.Observer {

    companion object {
        /**
         * Key in the "connections_settings" preferences that holds the chosen SortMode's name.
         */
        private const val PREF_SORT_MODE = "connections_sort_mode"
    }

    /**
     * Stored by name, so renaming a constant makes a saved value fall back to DEFAULT when it is
     * read back in onViewCreated.
     */
    enum class SortMode {
        DEFAULT,
        TRAFFIC
    }

    lateinit var backButton: View
    lateinit var menuButton: View
    lateinit var searchButton: View
    lateinit var titleBarContainer: View
    lateinit var titleBar: LinearLayout
    lateinit var titleText: TextView
    lateinit var filterIndicatorContainer: View
    lateinit var filterChipContainer: View
    lateinit var filterChipLabel: TextView
    lateinit var filterChipClose: View
    lateinit var recyclerView: RecyclerView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var emptyView: View
    lateinit var emptyText: TextView

    lateinit var connectionsAdapter: ConnectionsAdapter
    lateinit var clashManager: ClashManager
    lateinit var sharedPreferences: SharedPreferences

    /**
     * Holds the last successful fetch unfiltered; filteredConnections holds the subset passing the
     * chain and keyword filters of that same fetch.
     */
    val allConnections = ArrayList<ConnectionInfo>()
    val filteredConnections = ArrayList<ConnectionInfo>()

    val gson = Gson()

    var isAutoRefreshing = false
    var refreshJob: Job? = null
    private var autoRefreshJob: Job? = null

    var currentSearchKeyword = ""
    var currentSortMode = SortMode.DEFAULT
    /**
     * Chains the user ticked in the filter dialog; an empty set means no chain filtering and hides
     * the chip.
     */
    val selectedProxyChainFilters = LinkedHashSet<String>()
    /**
     * Rebuilt from every fetch, in order of first appearance, to feed the filter dialog's choices.
     */
    val allProxyChains = LinkedHashSet<String>()
    /**
     * Captured from the layout before any chip padding is added, so the list can return to it when
     * filters are cleared.
     */
    var baseListPaddingTop = 0
    var titleTransition: ScrollTitleTransition.Controller? = null
    var filterScrollListener: RecyclerView.OnScrollListener? = null


    /**
     * Reads from the fragment's own preferences, so it may only be called after onViewCreated has
     * assigned sharedPreferences.
     */
    fun isAppIconEnabled(): Boolean {
        return sharedPreferences.getBoolean("enable_app_icons", false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.activity_connections, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        clashManager = ClashManager.getInstance(requireContext())
        sharedPreferences = requireContext().getSharedPreferences("connections_settings", 0)

        // SortMode.valueOf throws on an unknown name, so a stale or corrupted saved value falls
        // back to DEFAULT.
        currentSortMode = try {
            val savedMode = sharedPreferences.getString(PREF_SORT_MODE, SortMode.DEFAULT.name) ?: SortMode.DEFAULT.name
            SortMode.valueOf(savedMode)
        } catch (e: Exception) {
            SortMode.DEFAULT
        }

        backButton = view.findViewById(R.id.back_button)
        recyclerView = view.findViewById(R.id.connections_recycler_view)
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout)
        emptyView = view.findViewById(R.id.empty_view)
        emptyText = view.findViewById(R.id.empty_text)
        searchButton = view.findViewById(R.id.search_button)
        menuButton = view.findViewById(R.id.menu_button)
        titleBarContainer = view.findViewById(R.id.title_bar_container)
        titleBar = view.findViewById(R.id.title_bar)
        titleText = view.findViewById(R.id.title_text)
        filterIndicatorContainer = view.findViewById(R.id.filter_indicator_container)
        filterChipContainer = view.findViewById(R.id.filter_chip_container)
        filterChipLabel = view.findViewById(R.id.filter_chip_label)
        filterChipClose = view.findViewById(R.id.filter_chip_close)
        baseListPaddingTop = recyclerView.paddingTop

        filterChipContainer.setOnClickListener { showProxyChainFilterDialog() }
        filterChipClose.setOnClickListener { showProxyChainFilterDialog() }
        // Keeps the chip's top margin equal to the title bar's height and re-measures the chip
        // whenever the title bar is laid out again.
        titleBarContainer.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            syncFilterIndicatorTopMargin(titleBarContainer.height)
            updateFilterIndicator()
        }

        emptyText.text = getString(R.string.no_connections)

        val isHostedInMain = arguments?.getBoolean("hosted_in_main", false) == true
        applyTopBarMode(titleBar, titleText, backButton, isHostedInMain)

        // The adapter gets callbacks to read the icon preference, close a connection and toggle a
        // proxy chain in the filter.
        connectionsAdapter = ConnectionsAdapter(
            viewLifecycleOwner,
            ::isAppIconEnabled,
            ConnectionsFragmentStringAction(this, 0),
            ConnectionsFragmentStringAction(this, 1)
        )
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = connectionsAdapter
        // Kept in a field so onDestroyView can remove exactly this listener.
        filterScrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                updateFilterIndicatorScroll(recyclerView.computeVerticalScrollOffset())
            }
        }.also(recyclerView::addOnScrollListener)

        // titleTransition lives on the fragment rather than the view, so on a recreated view it is
        // reused: its centre title is copied from the left title and it is updated to the current
        // scroll offset instead of being attached again.
        if (isHostedInMain) {
            if (titleTransition == null) {
                titleTransition = STUNClient.attachToRecyclerView(
                    view.findViewById<ViewGroup>(R.id.main),
                    view.findViewById<View>(R.id.title_bar_container),
                    titleText,
                    recyclerView
                )
            } else {
                titleTransition?.centerTitle?.text = titleTransition?.leftTitle?.text
                titleTransition?.update(recyclerView.computeVerticalScrollOffset())
            }
        } else {
            // Outside the main host no title transition is kept, so any earlier one is detached.
            titleTransition?.detach()
            titleTransition = null
        }

        backButton.setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        swipeRefreshLayout.setOnRefreshListener {
            refreshJob?.cancel()
            refreshConnections()
        }

        searchButton.setOnClickListener {
            showSearchDialog()
        }

        menuButton.setOnClickListener {
            showFilterMenu()
        }

        val listView: RecyclerView? = view.findViewById(R.id.connections_recycler_view)
        if (listView != null) {
            // Captured once so each inset pass adds the navigation bar height to the layout's own
            // padding instead of stacking onto earlier results, e.g. base 16 and a 48 px bar give
            // 64, however often insets are dispatched.
            val basePaddingBottom = listView.paddingBottom
            ViewCompat.setOnApplyWindowInsetsListener(listView) { v, insets ->
                val navigationBarInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
                v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, basePaddingBottom + navigationBarInsets.bottom)
                insets
            }
        } else {
            ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets -> insets }
        }

        // Paired with removeObserver in onDestroyView, so broadcast callbacks only arrive while a
        // view exists.
        Remote.broadcasts.addObserver(this)
    }

    override fun onResume() {
        super.onResume()
        // Loads at once on resume instead of waiting for the first auto-refresh tick.
        refreshConnections()
        if (!isAutoRefreshing) {
            isAutoRefreshing = true
            startAutoRefresh()
        }
    }

    private fun startAutoRefresh() {
        // Scoped to the view lifecycle, so the loop is also cancelled when the view is destroyed;
        // otherwise onPause cancels it.
        autoRefreshJob = viewLifecycleOwner.lifecycleScope.launch {
            while (isAutoRefreshing) {
                delay(1_000L)
                refreshConnections()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        isAutoRefreshing = false
        autoRefreshJob?.cancel()
    }

    override fun onDestroyView() {
        filterScrollListener?.let(recyclerView::removeOnScrollListener)
        filterScrollListener = null
        titleTransition?.detach()
        titleTransition = null
        Remote.broadcasts.removeObserver(this)
        super.onDestroyView()
    }

    fun refreshConnections() {
        // Broadcast callbacks and the auto-refresh loop can call this when no view exists, when
        // swipeRefreshLayout and the lifecycle scope are unusable.
        if (view == null) return

        val activeRefreshJob = refreshJob
        // A running fetch is only replaced when the user pulls to refresh; auto-refresh ticks and
        // broadcasts otherwise return here, so they do not keep restarting its delay.
        if (activeRefreshJob?.isActive == true) {
            return
        }

        val searchSnapshot = currentSearchKeyword.trim()
        val proxyChainsSnapshot = selectedProxyChainFilters.toSet()
        val sortModeSnapshot = currentSortMode
        // Filtered views wait 1000 ms before fetching, unfiltered ones 400 ms.
        val delayMillis = if (searchSnapshot.isNotEmpty() || proxyChainsSnapshot.isNotEmpty()) {
            1_000L
        } else {
            400L
        }

        refreshJob?.cancel()
        refreshJob = viewLifecycleOwner.lifecycleScope.launch {
            delay(delayMillis)

            val response = try {
                gson.fromJson(withClash { queryConnections() }, ConnectionSnapshot::class.java)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("ConnectionsFragment", "Failed to load connections", e)
                null
            }

            // A failed or empty response yields an empty list, which also clears allProxyChains,
            // so the filter dialog then shows its no-chains toast.
            val connections = response?.connections.orEmpty()
            // Runs before the view and snapshot checks, so the chain list reflects every completed
            // fetch even when its rows are discarded.
            updateProxyChains(connections)

            if (view == null || !isAdded) {
                return@launch
            }

            // A newer refresh handles the changed search, filter or sort settings
            if (searchSnapshot != currentSearchKeyword.trim() ||
                proxyChainsSnapshot != selectedProxyChainFilters ||
                sortModeSnapshot != currentSortMode
            ) {
                return@launch
            }

            allConnections.clear()
            allConnections.addAll(connections)
            filteredConnections.clear()
            // A connection passes when no chain is selected or any of its chains is selected, and
            // when the keyword is empty or matchesSearchKeyword accepts it.
            filteredConnections.addAll(allConnections.filter { connection ->
                (proxyChainsSnapshot.isEmpty() || connection.chains.any(proxyChainsSnapshot::contains)) &&
                    (searchSnapshot.isEmpty() || connection.matchesSearchKeyword(searchSnapshot))
            })

            applySorting()
            // Stops the pull-to-refresh spinner once results are applied; an early return above
            // leaves it for a later refresh to stop.
            swipeRefreshLayout.isRefreshing = false
        }
    }

    fun applySorting() {
        // Takes allConnections when the search keyword and chain filter are empty and
        // filteredConnections otherwise, then sorts a copy so the stored lists keep fetch order.
        val list = if (currentSearchKeyword.isEmpty() && selectedProxyChainFilters.isEmpty()) allConnections else filteredConnections
        val displayList = when (currentSortMode) {
            SortMode.DEFAULT -> list
            // Ranks by combined upload plus download, largest first, e.g. 500 up and 1500 down
            // (2000) lists above 1800 up and 0 down (1800).
            SortMode.TRAFFIC -> list.sortedWith(compareByDescending<ConnectionInfo> { it.upload + it.download })
        }

        connectionsAdapter.updateConnections(displayList)
    }

    private fun updateProxyChains(connections: List<ConnectionInfo>) {
        allProxyChains.clear()
        connections.flatMap { it.chains }.forEach(allProxyChains::add)
    }

    private fun showFilterMenu() {
        val popup = PopupMenu(requireContext(), menuButton)
        // Item ids 0, 1 and 2 are the values matched in the click listener below.
        popup.menu.add(0, 0, 0, R.string.filter_connections_by_chain)
        popup.menu.add(0, 1, 1, R.string.sort_by_default)
        popup.menu.add(0, 2, 2, R.string.sort_by_traffic_usage)
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                0 -> showProxyChainFilterDialog()
                1 -> rememberSortMode(SortMode.DEFAULT)
                2 -> rememberSortMode(SortMode.TRAFFIC)
            }
            true
        }
        popup.show()
    }

    /**
     * Re-sorts the lists already held instead of fetching, so the new order shows at once.
     */
    private fun rememberSortMode(sortMode: SortMode) {
        currentSortMode = sortMode
        saveSortMode()
        applySorting()
    }

    private fun showSearchDialog() {
        val context = requireContext()
        val input = EditText(context).apply {
            hint = getString(R.string.search_connections_hint)
            setText(currentSearchKeyword)
            setSingleLine(true)
            setSelectAllOnFocus(true)
        }

        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.search_connections)
            .setView(input)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                currentSearchKeyword = input.text?.toString()?.trim().orEmpty()
                refreshConnections()
            }
            .show()
    }

    private fun showProxyChainFilterDialog() {
        val context = requireContext()
        // Before the first successful fetch, or after one returned nothing, there are no chains to
        // offer.
        if (allProxyChains.isEmpty()) {
            Toast.makeText(context, R.string.no_proxy_chains_available, Toast.LENGTH_SHORT).show()
            return
        }

        val chains = allProxyChains.toTypedArray()
        // Ticks only change this local copy, so Cancel leaves selectedProxyChainFilters untouched.
        val selected = BooleanArray(chains.size) { index ->
            selectedProxyChainFilters.contains(chains[index])
        }

        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.filter_connections_by_chain)
            .setMultiChoiceItems(chains, selected) { _, which, isChecked ->
                selected[which] = isChecked
            }
            .setNegativeButton(android.R.string.cancel, null)
            .setNeutralButton(R.string.clear_filter) { _, _ ->
                selectedProxyChainFilters.clear()
                updateFilterIndicator()
                refreshConnections()
            }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                selectedProxyChainFilters.clear()
                // The new selection replaces the old one, in the order the chains appear in
                // allProxyChains.
                chains.indices
                    .filter { selected[it] }
                    .mapTo(selectedProxyChainFilters) { chains[it] }
                updateFilterIndicator()
                refreshConnections()
            }
            .show()
    }

    /**
     * Search inside the search sheet: the last fetch is filtered by the keyword and shown in that
     * sheet's own list, with its empty view in place of an empty result.
     */
    fun searchConnections(keyword: String, searchAdapter: ConnectionsAdapter, searchList: RecyclerView, searchEmptyView: View) {
        currentSearchKeyword = keyword.trim()
        val results = if (currentSearchKeyword.isEmpty()) {
            allConnections.toList()
        } else {
            allConnections.filter { it.matchesSearchKeyword(currentSearchKeyword) }
        }
        searchAdapter.updateConnections(results)
        searchList.visibility = if (results.isEmpty()) View.GONE else View.VISIBLE
        searchEmptyView.visibility = if (results.isEmpty()) View.VISIBLE else View.GONE
    }

    /** Stores the app-icon preference and redraws the rows with or without icons. */
    fun setAppIconEnabled(enabled: Boolean) {
        sharedPreferences.edit().putBoolean("enable_app_icons", enabled).apply()
        connectionsAdapter.notifyDataSetChanged()
    }

    /**
     * A keyword matches the host, destination IP, process, rule or any chain name, ignoring case.
     */
    private fun ConnectionInfo.matchesSearchKeyword(keyword: String): Boolean =
        metadata.host.contains(keyword, ignoreCase = true) ||
            metadata.destinationIP.contains(keyword, ignoreCase = true) ||
            metadata.process.contains(keyword, ignoreCase = true) ||
            rule.contains(keyword, ignoreCase = true) ||
            chains.any { it.contains(keyword, ignoreCase = true) }

    fun saveSortMode() {
        try {
            // apply writes asynchronously; the value in memory is already current.
            sharedPreferences.edit()
                .putString(PREF_SORT_MODE, currentSortMode.name)
                .apply()
        } catch (e: Exception) {
            // Ignore save errors
        }
    }

    /**
     * Returns early when the padding already has this value.
     */
    fun setListPaddingTop(paddingTop: Int) {
        if (recyclerView.paddingTop == paddingTop) return
        recyclerView.setPadding(
            recyclerView.paddingLeft,
            paddingTop,
            recyclerView.paddingRight,
            recyclerView.paddingBottom
        )
    }

    fun syncFilterIndicatorTopMargin(titleHeight: Int) {
        // A zero height means the title bar has not been laid out yet, and a margin of zero would
        // put the chip over it.
        if (titleHeight <= 0) return
        val params = filterIndicatorContainer.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        // Reassigning layoutParams requests a layout, and this runs from a layout-change listener,
        // so it only reassigns on a real change.
        if (params.topMargin == titleHeight) return
        params.topMargin = titleHeight
        filterIndicatorContainer.layoutParams = params
    }

    fun updateFilterIndicator() {
        // With no filter the chip is hidden, its scroll fade and offset are reset, and the list
        // returns to its base top padding.
        if (selectedProxyChainFilters.isEmpty()) {
            filterIndicatorContainer.visibility = View.GONE
            filterIndicatorContainer.alpha = 1f
            filterIndicatorContainer.translationY = 0f
            filterChipContainer.visibility = View.GONE
            filterChipClose.visibility = View.GONE
            setListPaddingTop(baseListPaddingTop)
            return
        }

        filterChipContainer.visibility = View.VISIBLE
        // Chains are shown sorted alphabetically, e.g. selections "US" then "JP" read "JP, US".
        val selectedChains = selectedProxyChainFilters.sorted().joinToString(", ")
        filterChipLabel.text = selectedChains
        filterChipClose.visibility = View.VISIBLE

        try {
            val context = requireContext()
            try {
                ThemeManager.getCurrentIsDarkMode(context)
            } catch (e: Exception) {
            }
            val prefs = context.getSharedPreferences("ui_theme_preferences", 0)
            val savedId = prefs.getString("theme_color_id", null)
            // An unknown or missing saved id falls back to BLUE; CUSTOM reads the user's stored
            // light colour instead of the enum default.
            val selectedTheme = ThemeColorManager.ThemeColor.values()
                .firstOrNull { it.id == savedId } ?: ThemeColorManager.ThemeColor.BLUE
            val selectedColor = if (selectedTheme == ThemeColorManager.ThemeColor.CUSTOM) {
                prefs.getInt("theme_color_custom_light", selectedTheme.lightColor)
            } else {
                selectedTheme.lightColor
            }
            val density = resources.displayMetrics.density
            filterChipLabel.setTextColor(selectedColor)
            (filterChipClose as? TextView)?.setTextColor(selectedColor)
            val chipBackground = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 16f * density
                // Keeps the theme colour's RGB and replaces its alpha byte: 0x1E (30 of 255) for
                // the fill and 0x38 (56 of 255) for the one-pixel-minimum stroke.
                setColor((selectedColor and 0x00FFFFFF) or 0x1E000000)
                setStroke(
                    (1f * density).toInt().coerceAtLeast(1),
                    (selectedColor and 0x00FFFFFF) or 0x38000000
                )
            }
            filterChipContainer.background = chipBackground
        } catch (e: Exception) {
            Log.w("ConnectionsFragment", "Failed to apply theme color to filter chip", e)
        }

        syncFilterIndicatorTopMargin(titleBarContainer.height)
        filterIndicatorContainer.setPadding(
            titleBar.paddingStart,
            filterIndicatorContainer.paddingTop,
            titleBar.paddingEnd,
            filterIndicatorContainer.paddingBottom
        )

        // Before the parent is laid out its width is zero, so the screen width is used instead.
        val availableWidth = (filterIndicatorContainer.parent as View).width.takeIf { it > 0 }
            ?: resources.displayMetrics.widthPixels
        // Measuring here with an exact width and unconstrained height gives the chip's height
        // before the next layout pass, so the list padding can be set right away and the first row
        // is not hidden under the chip.
        filterIndicatorContainer.measure(
            View.MeasureSpec.makeMeasureSpec(availableWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        setListPaddingTop(baseListPaddingTop + filterIndicatorContainer.measuredHeight)
        // Reapplies the scroll fade so a chip shown while the list is already scrolled starts in
        // the matching state.
        updateFilterIndicatorScroll(recyclerView.computeVerticalScrollOffset())
    }

    fun updateFilterIndicatorScroll(scrolledY: Int) {
        if (selectedProxyChainFilters.isEmpty()) return
        // Fade distance is 36 dp, e.g. 72 px at density 2.
        val maxScroll = 36f * resources.displayMetrics.density
        val progress = (scrolledY.coerceAtLeast(0) / maxScroll).coerceIn(0f, 1f)
        // Cubic ease-out: at density 2 and 36 px scrolled, progress is 0.5, eased 0.875, so alpha
        // is 0.125 and the chip sits 36 px higher.
        val eased = 1f - (1f - progress) * (1f - progress) * (1f - progress)
        val alpha = 1f - eased
        // Below 2% opacity the chip is made invisible and unclickable, so a nearly transparent
        // chip cannot catch taps; from 72 px scrolled at density 2 it is fully hidden.
        val interactive = alpha > 0.02f
        filterIndicatorContainer.alpha = alpha
        filterIndicatorContainer.translationY = -scrolledY.coerceAtLeast(0).toFloat().coerceAtMost(maxScroll)
        filterIndicatorContainer.visibility = if (interactive) View.VISIBLE else View.INVISIBLE
        filterIndicatorContainer.isEnabled = interactive
        filterChipContainer.isClickable = interactive
        filterChipClose.isClickable = interactive
    }

    /**
     * Starting, stopping or recreating the service and loading or changing a profile all change
     * the connection set, so each triggers a refresh.
     */
    override fun onStarted() {
        refreshConnections()
    }

    override fun onStopped(cause: String?) {
        refreshConnections()
    }

    override fun onServiceRecreated() {
        refreshConnections()
    }

    override fun onProfileLoaded() {
        refreshConnections()
    }

    override fun onProfileChanged() {
        refreshConnections()
    }

    // Placeholder implementations for interface compliance
    override fun onProfileUpdateStarted(profileUUID: UUID?) {}
    override fun onProfileUpdateCompleted(profileUUID: UUID?) {}
    override fun onProfileUpdateFailed(profileUUID: UUID?, message: String?) {}
}
