/*
 * Shows a live, newest-first list of proxied connections and lets the user search, filter by proxy
 * chain, sort and clear them. startConnectionMonitoring polls clashManager every two seconds for a
 * page of connections, parses the JSON with Gson, turns unseen connection ids into RequestInfo
 * records and hands them to addRequest on the UI thread. parseLogToRequest builds the same records
 * from log lines using four regular expressions. addRequest keeps at most 100 records and calls
 * refreshRequests, the single render path: it picks the history or the search results, applies the
 * chain filter and the sort mode, then feeds the adapter. All list and filter state is read and
 * written on the main thread.
 */
package com.belnovo.diodos.activity

import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.PathMotionMerged
import com.belnovo.diodos.adapter.RequestsAdapter
import com.belnovo.diodos.core.model.LogMessage
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.ClashManager
import com.belnovo.diodos.model.ConnectionInfo
import com.belnovo.diodos.model.ConnectionSnapshot
import com.belnovo.diodos.model.RequestInfo
import com.belnovo.diodos.service.remote.ILogObserver
import com.belnovo.diodos.util.ThemeColorManager.ThemeColor
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.view.BlurEngineLayout
import com.belnovo.diodos.view.BlurredFrameLayout
import com.belnovo.diodos.view.LiquidPopupWindow
import com.google.gson.Gson
import java.util.LinkedHashSet
import java.util.regex.Pattern
import kotlin.applyToDialog
import kotlin.io.applyLanguageCompatible
import kotlin.io.applyUiScaleCompatible
import kotlin.io.shouldRecreateForScaleChange
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RequestsActivity : AppCompatActivity(), ThemeManager.OnThemeChangeListener {
    /**
     * Wraps the incoming context with the language setting first and then applies the UI scale to
     * that result, so both apply to every resource this activity loads. A null context goes
     * straight to super unchanged.
     */
    override fun attachBaseContext(newBase: Context?) {
        if (newBase == null) {
            super.attachBaseContext(null)
            return
        }
        val withLanguage = newBase.applyLanguageCompatible()
        super.attachBaseContext(withLanguage.applyUiScaleCompatible())
    }

    companion object {
        /**
         * Preference key in "diodos_settings" that holds the SortMode enum name; loadSortMode and
         * saveSortMode are its only readers and writers.
         */
        private const val SORT_MODE_KEY = "requests_sort_mode"
    }

    /**
     * Assigned in onCreate before startRequestMonitoring runs, because both the poll loop and the
     * observer registration use it.
     */
    internal lateinit var clashManager: ClashManager

    /**
     * Newest record at index 0. addRequest caps it at 100 entries, and it is the source for both
     * the main list and performSearch.
     */
    private val requestHistory = ArrayList<RequestInfo>()

    /**
     * Snapshot of the last search result. refreshRequests and applySorting show it instead of
     * requestHistory whenever currentSearchKeyword is non-empty. Records that arrive later are not
     * added to it until the search runs again.
     */
    private val filteredRequests = ArrayList<RequestInfo>()

    /**
     * Chain names toggled by tapping a group row. "DIRECT" is matched against records with an
     * empty chain list, not by name. Any one selected chain is enough for a record to pass.
     */
    private val selectedProxyChainFilters = LinkedHashSet<String>()

    /**
     * Rebuilt from requestHistory on every refreshRequests; a record with no chains contributes
     * "DIRECT".
     */
    private val allProxyChains = LinkedHashSet<String>()

    private lateinit var backButton: View

    private lateinit var recyclerView: RecyclerView

    private lateinit var swipeRefreshLayout: androidx.swiperefreshlayout.widget.SwipeRefreshLayout

    lateinit var requestsAdapter: RequestsAdapter

    /**
     * Last text typed into the search dialog. It persists after the dialog closes, so the main
     * list keeps showing filteredRequests and the dialog reopens pre-filled.
     */
    private var currentSearchKeyword: String = ""

    private lateinit var emptyView: View

    lateinit var emptyText: TextView

    private lateinit var searchButton: View

    private lateinit var menuButton: View

    lateinit var sharedPreferences: SharedPreferences

    private var currentSortMode: SortMode = SortMode.DEFAULT

    private lateinit var filterIndicatorContainer: View
    private lateinit var filterChipContainer: View
    private lateinit var filterChipLabel: TextView
    private lateinit var filterChipClose: View
    /**
     * Kept so stopRequestMonitoring can detach it from clashManager.
     */
    internal var logObserver: ILogObserver? = null
    private var isAutoRefreshing = false

    /**
     * Matches lines shaped "[TCP] S --> D match R using P". The groups are network, source,
     * destination, rule and proxy; each lazy group stops at the next literal separator.
     */
    private val requestPattern =
        Pattern.compile("\\[(TCP|UDP)\\] (.+?) --> (.+?) match (.+?) using (.+)")

    /**
     * Same as requestPattern but without a "match" clause. Records built from it get the rule
     * "UNKNOWN".
     */
    private val connectionPattern =
        Pattern.compile("\\[(TCP|UDP)\\] (.+?) --> (.+?) using (.+)")

    /**
     * Six groups: method, URL, host, destination, rule and proxy, separated by single spaces and
     * the "-->", "match" and "using" tokens.
     */
    private val httpPattern =
        Pattern.compile("\\[HTTP\\] (.+?) (.+?) (.+?) --> (.+?) match (.+?) using (.+)")


    /**
     * Requires a trailing "[REJECT]" or "[REJECT-DROP]". Because group 5 is greedy and then
     * backtracks, it holds the chain text right before the bracket, and group 6 holds the reject
     * type.
     */
    private val rejectPattern =
        Pattern.compile("\\[(TCP|UDP)\\] (.+?) --> (.+?) match (.+?) using (.+)\\[(REJECT|REJECT-DROP)\\]")

    /**
     * Connection ids already turned into records. Without it, every two-second poll would re-add
     * each connection that is still open. markConnectionAsProcessed keeps it bounded.
     */
    private val processedConnections = mutableSetOf<String>()

    /**
     * DEFAULT keeps insertion order, which is newest first. TRAFFIC orders by upload plus
     * download, largest first.
     */
    enum class SortMode {
        DEFAULT,
        TRAFFIC,
    }

    /**
     * The order matters: the theme is applied before setContentView, preferences are loaded before
     * loadSortMode, views must exist before the adapter is attached, and monitoring starts last
     * because its results touch the views through addRequest.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeManager.initializeTheme(this)
        setupImmersiveStatusBar()

        setContentView(R.layout.activity_requests)

        clashManager = ClashManager.getInstance(this)
        sharedPreferences = getSharedPreferences("diodos_settings", Context.MODE_PRIVATE)

        loadSortMode()

        initViews()
        setupRecyclerView()
        setupListeners()
        setupWindowInsets()

        startRequestMonitoring()
    }

    override fun onStart() {
        super.onStart()

        // Recreates the activity when the UI scale preference changed while it was stopped, so
        // attachBaseContext runs again with the new scale.
        if (shouldRecreateForScaleChange()) {
            recreate()
        }
    }

    override fun onResume() {
        super.onResume()
        // The theme listener is registered only while the activity is resumed, and the list is
        // re-rendered each time the user returns.
        ThemeManager.addThemeChangeListener(this)
        refreshRequests()
    }

    override fun onPause() {
        super.onPause()
        ThemeManager.removeThemeChangeListener(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        ThemeManager.handleConfigurationChanged(this)
    }

    private fun setupImmersiveStatusBar() {
        // Makes both system bars transparent so content draws behind them, lets content extend
        // into display cutouts on API 28 and above, and sets bar icon contrast from whether the
        // current resources are dark.
        PathMotionMerged.setAllowForceDarkCompat(window)

        PathMotionMerged.setSystemBarsTranslucentCompat(window)

        window.statusBarColor = Color.TRANSPARENT

        window.navigationBarColor = Color.TRANSPARENT

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        ThemeManager.updateSystemBars(this, ThemeManager.resourcesAreDark(this))
    }

    private fun initViews() {
        backButton = findViewById(R.id.back_button)
        recyclerView = findViewById(R.id.requests_recycler_view)
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
        emptyView = findViewById(R.id.empty_view)
        emptyText = findViewById(R.id.empty_text)

        searchButton = findViewById(R.id.search_button)
        menuButton = findViewById(R.id.menu_button)

        filterIndicatorContainer = findViewById(R.id.filter_indicator_container)
        filterChipContainer = findViewById(R.id.filter_chip_container)
        filterChipLabel = findViewById(R.id.filter_chip_label)
        filterChipClose = findViewById(R.id.filter_chip_close)

        // Closing the chip drops every selected chain at once, unlike a group tap, which toggles
        // one.
        filterChipClose.setOnClickListener {
            selectedProxyChainFilters.clear()
            updateFilterIndicator()
            refreshRequestsWithFilter()
        }

        emptyText.text = getString(R.string.no_requests)
    }

    /**
     * isAppIconEnabled is passed as a lambda, so each call reads the preference afresh. A group
     * tap adds the chain if it is absent and removes it if present, then redraws the chip and the
     * list.
     */
    private fun setupRecyclerView() {
        requestsAdapter = RequestsAdapter(
            lifecycleOwner = this,
            isAppIconEnabled = { isAppIconEnabled() },
            onProxyChainSelected = { proxyChain -> filterRequests(proxyChain) }
        )

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = requestsAdapter
    }

    /**
     * Toggles one proxy chain in the list's chain filter, then redraws the chip and the list.
     */
    internal fun filterRequests(proxyChain: String) {
        if (selectedProxyChainFilters.contains(proxyChain)) {
            selectedProxyChainFilters.remove(proxyChain)
        } else {
            selectedProxyChainFilters.add(proxyChain)
        }
        updateFilterIndicator()
        refreshRequestsWithFilter()
    }

    private fun setupListeners() {
        backButton.setOnClickListener {
            finish()
        }

        swipeRefreshLayout.setOnRefreshListener {
            refreshRequests()
        }

        searchButton.setOnClickListener {
            showSearchDialog()
        }

        menuButton.setOnClickListener { view ->
            showPopupMenu(view)
        }
    }

    /**
     * Builds a search dialog with its own adapter. Each text change calls performSearch, which
     * also updates currentSearchKeyword for the main list. Tapping a group in the results toggles
     * that chain filter and closes the dialog. A failure while theming the dialog is logged and
     * the dialog is still shown.
     */
    private fun showSearchDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_search, null)

        val dialog = android.app.AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setGravity(Gravity.CENTER)
        }

        val closeView = dialogView.findViewById<View>(R.id.close_view)
        val keywordView = dialogView.findViewById<android.widget.EditText>(R.id.keyword_view)
        val clearButton = dialogView.findViewById<View>(R.id.clear_search_button)
        val mainList = dialogView.findViewById<RecyclerView>(R.id.main_list)
        val emptyView = dialogView.findViewById<View>(R.id.empty_view)

        val searchAdapter = RequestsAdapter(
            lifecycleOwner = this,
            isAppIconEnabled = { isAppIconEnabled() },
            onProxyChainSelected = { proxyChain ->
                if (selectedProxyChainFilters.contains(proxyChain)) {
                    selectedProxyChainFilters.remove(proxyChain)
                } else {
                    selectedProxyChainFilters.add(proxyChain)
                }
                dialog.dismiss()
                updateFilterIndicator()
                refreshRequestsWithFilter()
            }
        )

        mainList.layoutManager = LinearLayoutManager(this)
        mainList.adapter = searchAdapter

        closeView.setOnClickListener {
            dialog.dismiss()
        }

        clearButton.setOnClickListener {
            keywordView.text.clear()
        }

        keywordView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            
            override fun afterTextChanged(s: Editable?) {
                val keyword = s?.toString() ?: ""
                clearButton.visibility = if (keyword.isEmpty()) View.GONE else View.VISIBLE

                performSearch(keyword, searchAdapter, mainList, emptyView)
            }
        })

        // setText fires afterTextChanged, so the saved keyword reruns performSearch and the
        // results reappear at once. The cursor is placed at the end of the text.
        if (currentSearchKeyword.isNotEmpty()) {
            keywordView.setText(currentSearchKeyword)
            keywordView.setSelection(currentSearchKeyword.length)
        }

        try {
            applyToDialog(dialog)
        } catch (e: Exception) {
            Log.w("RequestsActivity", "Failed to apply theme color to search dialog", e)
        }

        dialog.show()

        // Focus is requested after show() so the keyboard has a visible window to attach to.
        keywordView.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
        imm.showSoftInput(keywordView, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Runs a case-insensitive substring match over method, url, host, path, rule and proxy,
     * keeping requestHistory order. For example, the keyword "exa" matches a record whose host is
     * "example.com". An empty keyword clears the results and shows the empty view. The results are
     * written to filteredRequests, so this also changes what the main list shows on its next
     * refresh.
     */
    internal fun performSearch(
        keyword: String,
        searchAdapter: RequestsAdapter,
        mainList: RecyclerView,
        emptyView: View
    ) {

        currentSearchKeyword = keyword

        if (keyword.isEmpty()) {

            filteredRequests.clear()

            searchAdapter.updateRequests(emptyList())
            mainList.visibility = View.GONE
            emptyView.visibility = View.VISIBLE
            return
        }

        filteredRequests.clear()

        val filtered = requestHistory.filter { request ->
            request.method.contains(keyword, ignoreCase = true) ||
            request.url.contains(keyword, ignoreCase = true) ||
            request.host.contains(keyword, ignoreCase = true) ||
            request.path.contains(keyword, ignoreCase = true) ||
            request.rule.contains(keyword, ignoreCase = true) ||
            request.proxy.contains(keyword, ignoreCase = true)
        }

        filteredRequests.addAll(filtered)

        searchAdapter.updateRequests(filteredRequests)

        if (filteredRequests.isEmpty()) {
            mainList.visibility = View.GONE
            emptyView.visibility = View.VISIBLE
        } else {
            mainList.visibility = View.VISIBLE
            emptyView.visibility = View.GONE
        }
    }

    /**
     * Builds the overflow popup with an app-icon toggle, two sort options and a clear action. The
     * checkboxes are tinted from the stored theme color. The popup is placed just below the anchor
     * and right-aligned with the top-bar action container.
     */
    private fun showPopupMenu(anchorView: View) {
        val popupView = LayoutInflater.from(this).inflate(R.layout.popup_menu_connections, null)
        val popupPanel = createMaterialPopupPanel(popupView)
        val popupWindow = LiquidPopupWindow(popupPanel)
        
        val appIconCheckbox = popupView.findViewById<CheckBox>(R.id.checkbox_app_icons)
        appIconCheckbox.isChecked = isAppIconEnabled()

        val sortDefaultCheckbox = popupView.findViewById<CheckBox>(R.id.radio_sort_default)
        val sortTrafficCheckbox = popupView.findViewById<CheckBox>(R.id.radio_sort_traffic)

        try {
            ThemeManager.getCurrentIsDarkMode(this)
        } catch (e: Exception) {
        }

        // Looks up the stored theme id among the ThemeColor values and falls back to BLUE when the
        // id is missing or unknown. CUSTOM reads its own stored light color, with the preset light
        // color as the default.
        try {
            val sp: SharedPreferences = getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
            val themeColorId = sp.getString("theme_color_id", null)
            val currentThemeColor = themeColorId?.let { id ->
                ThemeColor.values().find { it.id == id }
            } ?: ThemeColor.BLUE

            val themeColor = if (currentThemeColor == ThemeColor.CUSTOM) {
                sp.getInt("theme_color_custom_light", currentThemeColor.lightColor)
            } else {
                currentThemeColor.lightColor
            }

            // Same tint for checked and unchecked states
            val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
            val colors = intArrayOf(themeColor, themeColor)
            val tintList = ColorStateList(states, colors)
            appIconCheckbox.buttonTintList = tintList
            sortDefaultCheckbox.buttonTintList = tintList
            sortTrafficCheckbox.buttonTintList = tintList
        } catch (e: Exception) {
            Log.w("RequestsActivity", "Failed to apply theme color to popup menu checkboxes", e)
        }

        // Both boxes are cleared first and then one is checked, so the two boxes behave as a
        // single-choice group.
        sortDefaultCheckbox.isChecked = false
        sortTrafficCheckbox.isChecked = false
        when (currentSortMode) {
            SortMode.DEFAULT -> {
                sortDefaultCheckbox.isChecked = true
            }

            SortMode.TRAFFIC -> {
                sortTrafficCheckbox.isChecked = true
            }
        }

        // Saves the new state and notifies the adapter so every visible row redraws with or
        // without app icons.
        popupView.findViewById<View>(R.id.menu_app_icons).setOnClickListener {
            val newState = !appIconCheckbox.isChecked
            appIconCheckbox.isChecked = newState
            sharedPreferences.edit().putBoolean("enable_app_icons", newState).apply()
            requestsAdapter.notifyDataSetChanged()
            popupWindow.dismiss()
        }

        val sortDefaultMenuItem = popupView.findViewById<View>(R.id.menu_sort_default)
        val sortTrafficMenuItem = popupView.findViewById<View>(R.id.menu_sort_traffic)

        // The choice is saved before it is applied, so it survives a recreate.
        sortDefaultMenuItem.setOnClickListener {
            currentSortMode = SortMode.DEFAULT
            saveSortMode()
            sortDefaultCheckbox.isChecked = true
            sortTrafficCheckbox.isChecked = false
            applySorting()
            popupWindow.dismiss()
        }

        sortTrafficMenuItem.setOnClickListener {
            currentSortMode = SortMode.TRAFFIC
            saveSortMode()
            sortDefaultCheckbox.isChecked = false
            sortTrafficCheckbox.isChecked = true
            applySorting()
            popupWindow.dismiss()
        }

        val clearAllBtn = popupView.findViewById<View>(R.id.menu_clear_all)
        val clearAllText = popupView.findViewById<TextView>(R.id.menu_clear_all_text)
        clearAllText.setText(R.string.clear_records)
        // The popup is dismissed first, then both lists and the search keyword are cleared.
        clearAllBtn.setOnClickListener(SharedClickListener(popupWindow, 5, this))

        // Measuring with UNSPECIFIED gives the panel its natural width, which calculatePopupX
        // needs before the popup is shown.
        popupPanel.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )

        val location = IntArray(2)
        anchorView.getLocationOnScreen(location)
        val x = calculatePopupX(
            anchorView = anchorView,
            menuWidth = popupPanel.measuredWidth
        )
        // Screen y of the anchor's bottom edge, so the popup opens directly under it.
        val y: Int = location[1] + anchorView.height
        popupWindow.showFrom(anchorView, x, y)
    }

    /**
     * Wraps the menu content in a blurred panel tied to the root blur host when that root is a
     * BlurEngineLayout. The content background is removed so only the panel is visible. The corner
     * radius is 18dp, for example 54px at density 3. Clipping is off so content can draw outside
     * the bounds.
     */
    private fun createMaterialPopupPanel(content: View): BlurredFrameLayout {
        content.background = null
        val themeParent = findViewById<View>(R.id.main) as? BlurEngineLayout
        return BlurredFrameLayout(this).apply {
            setExternalBlurHost(themeParent)
            setTag(R.id.tag_top_bar_blur_container, true)
            setMenuPanel(true)
            setBlurCornerRadius(18f * resources.displayMetrics.density)
            clipChildren = false
            clipToPadding = false
            addView(
                content,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
        }
    }

    /**
     * Right-aligns the menu with the alignment anchor. For a container at screen x 800 that is 200
     * wide and a 400-wide menu, the result is 800 + 200 - 400 = 600.
     */
    private fun calculatePopupX(
        anchorView: View,
        menuWidth: Int,
    ): Int {
        val alignmentAnchor = findPopupAlignmentAnchor(anchorView)
        val anchorLocation = IntArray(2)
        alignmentAnchor.getLocationOnScreen(anchorLocation)
        return (alignmentAnchor.width + anchorLocation[0]) - menuWidth
    }

    /**
     * Walks up the parent chain to the top-bar action container so several buttons share one right
     * edge. When no ancestor has that id, the button itself is used.
     */
    private fun findPopupAlignmentAnchor(anchorView: View): View {
        var current: View? = anchorView
        while (current != null) {
            if (current.id == R.id.top_bar_action_blur_container) {
                return current
            }

            current = current.parent as? View
        }
        return anchorView
    }

    internal fun isAppIconEnabled(): Boolean {

        // Off unless the user turned it on in the popup menu.
        return sharedPreferences.getBoolean("enable_app_icons", false)
    }

    /**
     * A stored name that is not a SortMode value makes valueOf throw, and the inner catch falls
     * back to DEFAULT. The outer catch covers a failing preference read, such as the key holding a
     * value that is not a string.
     */
    private fun loadSortMode() {
        try {
            val sortModeString =
                sharedPreferences.getString(SORT_MODE_KEY, SortMode.DEFAULT.name)
            currentSortMode =
                try {
                    SortMode.valueOf(sortModeString ?: SortMode.DEFAULT.name)
                } catch (e: Exception) {
                    SortMode.DEFAULT
                }
        } catch (e: Exception) {

            currentSortMode = SortMode.DEFAULT
        }
    }

    private fun saveSortMode() {
        try {
            sharedPreferences
                .edit()
                .putString(SORT_MODE_KEY, currentSortMode.name)
                .apply()
        } catch (e: Exception) {
        }
    }

    /**
     * Re-shows the list in the current sort order through refreshRequests, which chooses the
     * search results or the history, applies the chain filter and the sort, and sets the
     * empty-view state.
     */
    private fun applySorting() {
        refreshRequests()
    }

    /**
     * Converts a polled connection into a list record. The host falls back to the destination IP
     * when no host name is present. The URL always carries the port, but the path is ":port" only
     * for ports other than 80 and 443; port 8080 gives the path ":8080", while 443 gives "". The
     * duration is the time since the connection start, the status is fixed at 200, and the proxy
     * is the last chain entry, or "DIRECT" when the chain list is empty.
     */
    internal fun createRequestFromConnection(
        connection: ConnectionInfo
    ): RequestInfo {
        val timestamp =
            try {
                parseTimeString(connection.start)
            } catch (e: Exception) {
                System.currentTimeMillis()
            }

        val host =
            if (connection.metadata.host.isNotEmpty()) {
                connection.metadata.host
            } else {
                connection.metadata.destinationIP
            }

        val port = connection.metadata.destinationPort.toIntOrNull()
        val path =
            if (port == 80 || port == 443) {
                ""
            } else {
                ":${connection.metadata.destinationPort}"
            }

        return RequestInfo(
            connection.id,
            connection.metadata.network.uppercase(),
            "$host:${connection.metadata.destinationPort}",
            host,
            path,
            200,
            connection.upload,
            connection.download,
            System.currentTimeMillis() - timestamp,
            timestamp,
            connection.rule,
            connection.chains.lastOrNull() ?: "DIRECT",
            "",
            "",
            connection.metadata.uid,
            connection.metadata.process,
            connection.chains,
            connection,
        )
    }

    /**
     * Parses a UTC timestamp with the "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" layout, dropping fraction
     * digits past the milliseconds. If that throws, the string is tried as epoch milliseconds. If
     * that also fails, the current time is used, which makes the computed duration about zero.
     */
    private fun parseTimeString(timeString: String): Long {
        return try {
            val format =
                java.text.SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                    java.util.Locale.getDefault(),
                )
            format.timeZone = java.util.TimeZone.getTimeZone("UTC")
            format.parse(timeString.replace(Regex("(\\.\\d{3})\\d+"), "\$1"))?.time ?: System.currentTimeMillis()
        } catch (e: Exception) {
            try {
                timeString.toLongOrNull() ?: System.currentTimeMillis()
            } catch (e: Exception) {
                System.currentTimeMillis()
            }
        }
    }

    /**
     * processedConnections is not cleared, so connections that are still open are not re-added by
     * the next poll; only new ids appear.
     */
    internal fun clearRequests() {
        requestHistory.clear()
        filteredRequests.clear()
        currentSearchKeyword = ""
        refreshRequests()
    }

    /**
     * The one place the main list is rendered. It rebuilds allProxyChains, takes the search
     * results when a keyword is set and the history otherwise, and keeps only records matching a
     * selected chain. For example, with {"DIRECT","P"} selected, a record with chains [] passes,
     * ["G","P"] passes, and ["G"] is dropped. It then sorts, feeds the adapter, toggles the empty
     * view and stops the swipe spinner.
     */
    private fun refreshRequests() {
        allProxyChains.clear()
        
        requestHistory.forEach { request ->
            if (request.chains.isEmpty()) {
                allProxyChains.add("DIRECT")
            } else {
                allProxyChains.addAll(request.chains)
            }
        }

        var filteredRequestsList: List<RequestInfo> = if (currentSearchKeyword.isEmpty()) {
            requestHistory
        } else {
            filteredRequests
        }

        if (selectedProxyChainFilters.isNotEmpty()) {
            filteredRequestsList = filteredRequestsList.filter { request ->
                selectedProxyChainFilters.any { selectedChain ->
                    if (selectedChain == "DIRECT") {

                        request.chains.isEmpty()
                    } else {

                        request.chains.contains(selectedChain)
                    }
                }
            }
        }

        val sortedRequests =
            when (currentSortMode) {
                SortMode.DEFAULT -> {
                    filteredRequestsList
                }

                SortMode.TRAFFIC -> {
                    filteredRequestsList.sortedWith(
                        compareByDescending { it.requestSize + it.responseSize }
                    )
                }
            }

        requestsAdapter.updateRequests(sortedRequests)

        if (sortedRequests.isEmpty()) {
            recyclerView.visibility = View.GONE
            emptyView.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.VISIBLE
            emptyView.visibility = View.GONE
        }

        swipeRefreshLayout.isRefreshing = false
    }

    /**
     * Delegates to refreshRequests, which already applies selectedProxyChainFilters.
     */
    private fun refreshRequestsWithFilter() {
        refreshRequests()
    }

    /**
     * Shows the chip only while at least one chain is selected. The label lists the chains
     * alphabetically, so {"b","a"} shows as "a, b". The chip is re-themed on every update.
     */
    private fun updateFilterIndicator() {
        if (selectedProxyChainFilters.isNotEmpty()) {
            filterIndicatorContainer.visibility = View.VISIBLE
            filterChipContainer.visibility = View.VISIBLE
            val displayText = selectedProxyChainFilters.sorted().joinToString(", ")
            filterChipLabel.text = displayText
            filterChipClose.visibility = View.VISIBLE

            applyFilterChipTheme()
        } else {
            filterIndicatorContainer.visibility = View.GONE
            filterChipContainer.visibility = View.GONE
            filterChipClose.visibility = View.GONE
        }
    }

    /**
     * Colors the chip label and close glyph with the theme's light color, resolved the same way as
     * in showPopupMenu.
     */
    private fun applyFilterChipTheme() {
        try {
            ThemeManager.getCurrentIsDarkMode(this)
        } catch (e: Exception) {
        }

        try {
            val sp: SharedPreferences = getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
            val themeColorId = sp.getString("theme_color_id", null)
            val currentThemeColor = themeColorId?.let { id ->
                com.belnovo.diodos.util.ThemeColorManager.ThemeColor.values().find { it.id == id }
            } ?: com.belnovo.diodos.util.ThemeColorManager.ThemeColor.BLUE
            
            val themeColor = if (currentThemeColor == com.belnovo.diodos.util.ThemeColorManager.ThemeColor.CUSTOM) {
                sp.getInt("theme_color_custom_light", currentThemeColor.lightColor)
            } else {

                currentThemeColor.lightColor
            }
            
            filterChipLabel.setTextColor(themeColor)
            
            // The close glyph is tinted only when the view is a TextView; any other view type is
            // left as is.
            val closeIcon = filterChipClose as? android.widget.TextView
            closeIcon?.setTextColor(themeColor)

            val bg = filterChipContainer.background
            if (bg is android.graphics.drawable.GradientDrawable) {
                // mutate gives this view its own drawable state, so changing the color does not
                // affect other views that share the same background resource.
                bg.mutate()
                // Keeps the RGB bits and replaces the alpha with 0x1A, about 10% opacity. For
                // example, 0xFF2196F3 becomes 0x1A2196F3, a faint tint of the theme color.
                val baseColor = themeColor and 0xFFFFFF
                val alpha = 0x1A
                val bgColor = (alpha shl 24) or baseColor
                bg.setColor(bgColor)
            }
        } catch (e: Exception) {
            Log.w("RequestsActivity", "Failed to apply theme color to filter chip", e)
        }
    }

    /**
     * Recreating reapplies the theme from onCreate, including the system bar colors.
     */
    override fun onThemeChanged(isDarkMode: Boolean) {
        recreate()
    }

    /**
     * Detaches the log observer from clashManager once the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()

        stopRequestMonitoring()
    }

    /**
     * Pads the list bottom by the navigation bar height plus 64dp so the last row can scroll clear
     * of the bar; for example, a 48px bar at density 2.75 gives 48 + 176 = 224px. If the list is
     * absent, the refresh layout gets the bar height plus 12dp instead. The insets are returned
     * unconsumed so other views still receive them.
     */
    private fun setupWindowInsets() {
        val rv = findViewById<RecyclerView?>(R.id.requests_recycler_view)
        if (rv != null) {
            ViewCompat.setOnApplyWindowInsetsListener(rv) { view, windowInsets ->
                val navBarBottom = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                val extraBottomPx = (64 * resources.displayMetrics.density).toInt()
                view.setPadding(
                    view.paddingLeft,
                    view.paddingTop,
                    view.paddingRight,
                    navBarBottom + extraBottomPx,
                )
                windowInsets
            }
            return
        }

        val rootContent = findViewById<View>(android.R.id.content)
        ViewCompat.setOnApplyWindowInsetsListener(rootContent) { _, windowInsets ->
            val navBarBottom = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            val extraBottomPx = (12 * resources.displayMetrics.density).toInt()
            swipeRefreshLayout.setPadding(
                swipeRefreshLayout.paddingLeft,
                swipeRefreshLayout.paddingTop,
                swipeRefreshLayout.paddingRight,
                navBarBottom + extraBottomPx,
            )
            windowInsets
        }
    }

    /**
     * Registers a log observer proxy that references this activity, then starts polling.
     * lifecycleScope runs on the main thread and is cancelled when the activity is destroyed. If
     * setup throws, the empty text is reset to the no-requests message.
     */
    private fun startRequestMonitoring() {
        lifecycleScope.launch {
            try {
                logObserver = ILogObserver { parseLogToRequest(it) }
                clashManager.setLogObserver(logObserver)

                startConnectionMonitoring()
                
            } catch (e: Exception) {
                runOnUiThread { emptyText.text = getString(R.string.no_requests) }
            }
        }
    }

    /**
     * Loops until lifecycleScope is cancelled. Each pass asks for the first 100 connections,
     * parses the JSON off the main thread, converts every id not seen before, and then waits two
     * seconds. Any failure in a pass is swallowed, so one bad response does not stop polling.
     */
    fun startConnectionMonitoring() {
        lifecycleScope.launch {
            while (isActive) {
                try {

                    val connectionsJson = clashManager.queryConnectionsPaged(0, 100)
                    
                    val snapshot = withContext(Dispatchers.Default) {
                        val g = Gson()
                        g.fromJson(connectionsJson, ConnectionSnapshot::class.java)
                    }

                    snapshot.connections.forEach { connection ->
                        val connectionId = connection.id

                        if (!isConnectionProcessed(connectionId)) {

                            val requestInfo = createRequestFromConnection(connection)

                            // After withContext the loop is back on the main thread, so
                            // runOnUiThread runs this block at once and the id is marked before
                            // the next connection is checked.
                            runOnUiThread {
                                addRequest(requestInfo)
                                markConnectionAsProcessed(connectionId)
                            }
                        }
                    }

                } catch (e: Exception) {
                }

                delay(2000)
            }
        }
    }

    internal fun isConnectionProcessed(connectionId: String): Boolean {
        return processedConnections.contains(connectionId)
    }

    /**
     * When the set passes 1000 ids, the 500 earliest-added ids are dropped, since mutableSetOf
     * keeps insertion order; adding the 1001st id leaves 501. A dropped id that is still open can
     * be converted again on a later poll.
     */
    fun markConnectionAsProcessed(connectionId: String) {
        processedConnections.add(connectionId)

        if (processedConnections.size > 1000) {
            val toRemove = processedConnections.take(500)
            processedConnections.removeAll(toRemove.toSet())
        }
    }

    /**
     * Clears the observer on clashManager and drops the local reference; any failure is ignored.
     */
    private fun stopRequestMonitoring() {
        lifecycleScope.launch(NonCancellable) {
            try {
                clashManager.setLogObserver(null)
                logObserver = null

            } catch (e: Exception) {
            }
        }
    }

    /**
     * Tries the patterns from most to least specific and stops at the first that yields a record.
     * The reject pattern goes first because requestPattern would also match a reject line, keeping
     * the bracket suffix inside its proxy group. Lines that match nothing and any exception are
     * ignored. A matched record is added on the UI thread.
     */
    fun parseLogToRequest(logMessage: LogMessage) {
        try {
            val message = logMessage.message
            var requestInfo: RequestInfo? = null

            if (requestInfo == null) {
                val rejectMatcher = rejectPattern.matcher(message)
                if (rejectMatcher.find()) {
                    val network = rejectMatcher.group(1) ?: "TCP"
                    val source = rejectMatcher.group(2) ?: ""
                    val destination = rejectMatcher.group(3) ?: ""
                    val rule = rejectMatcher.group(4) ?: ""
                    val chain = rejectMatcher.group(5)?.trim() ?: ""
                    val rejectType = rejectMatcher.group(6) ?: "REJECT"

                    requestInfo = createRejectRequestInfo(
                        network = network,
                        destination = destination,
                        rule = rule,
                        chain = chain,
                        rejectType = rejectType
                    )
                }
            }

            if (requestInfo == null) {
                val requestMatcher = requestPattern.matcher(message)
                if (requestMatcher.find()) {
                    val network = requestMatcher.group(1) ?: "TCP"
                    val source = requestMatcher.group(2) ?: ""
                    val destination = requestMatcher.group(3) ?: ""
                    val rule = requestMatcher.group(4) ?: ""
                    val proxy = requestMatcher.group(5) ?: ""

                    // Reject markers can also arrive inside the "using" text; isRejectProxy
                    // catches these and routes them to a reject record instead of a normal one.
                    requestInfo = if (isRejectProxy(proxy)) {
                        val (chain, rejectType) = parseRejectProxy(proxy)
                        createRejectRequestInfo(
                            network = network,
                            destination = destination,
                            rule = rule,
                            chain = chain,
                            rejectType = rejectType
                        )
                    } else {
                        createRequestInfo(
                            network = network,
                            destination = destination,
                            rule = rule,
                            proxy = proxy
                        )
                    }
                }
            }

            if (requestInfo == null) {
                val httpMatcher = httpPattern.matcher(message)
                if (httpMatcher.find()) {
                    val method = httpMatcher.group(1) ?: "GET"
                    val url = httpMatcher.group(2) ?: ""
                    val host = httpMatcher.group(3)
                    val destination = httpMatcher.group(4) ?: ""
                    val rule = httpMatcher.group(5) ?: ""
                    val proxy = httpMatcher.group(6) ?: ""

                    requestInfo = createHttpRequestInfo(
                        method = method,
                        url = url,
                        destination = destination,
                        rule = rule,
                        proxy = proxy
                    )
                }
            }

            // connectionPattern is tried last because its lazy destination group would also
            // swallow a "match ..." clause and misread lines the earlier patterns handle.
            if (requestInfo == null) {
                val connectionMatcher = connectionPattern.matcher(message)
                if (connectionMatcher.find()) {
                    val network = connectionMatcher.group(1) ?: "TCP"
                    val source = connectionMatcher.group(2) ?: ""
                    val destination = connectionMatcher.group(3) ?: ""
                    val proxy = connectionMatcher.group(4) ?: ""

                    requestInfo = createRequestInfo(
                        network = network,
                        destination = destination,
                        rule = "UNKNOWN",
                        proxy = proxy
                    )
                }
            }

            requestInfo?.let { request ->
                runOnUiThread { addRequest(request) }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * True for text containing "[REJECT]" or "[REJECT-DROP]", or ending with "REJECT" or
     * "REJECT-DROP". For example, "Group[REJECT]" and a bare "REJECT-DROP" both count.
     */
    private fun isRejectProxy(proxy: String): Boolean {
        return proxy.contains("[REJECT]") ||
               proxy.contains("[REJECT-DROP]") ||
               proxy.endsWith("REJECT") ||
               proxy.endsWith("REJECT-DROP")
    }

    /**
     * Splits proxy text into chain and reject type. "Group [REJECT-DROP]" gives ("Group",
     * "REJECT-DROP"). Text that only ends with a reject word gives an empty chain, so
     * "GroupREJECT" gives ("", "REJECT"). Anything else is treated as a chain with type REJECT.
     */
    private fun parseRejectProxy(proxy: String): Pair<String, String> {
        return when {
            proxy.contains("[REJECT-DROP]") -> {
                val chain = proxy.replace(Regex("\\[REJECT-DROP\\]"), "").trim()
                Pair(chain, "REJECT-DROP")
            }
            proxy.contains("[REJECT]") -> {
                val chain = proxy.replace(Regex("\\[REJECT\\]"), "").trim()
                Pair(chain, "REJECT")
            }
            proxy.endsWith("REJECT-DROP") -> {
                Pair("", "REJECT-DROP")
            }
            proxy.endsWith("REJECT") -> {
                Pair("", "REJECT")
            }
            else -> {
                Pair(proxy, "REJECT")
            }
        }
    }

    /**
     * Builds a blocked-request record with status 403, zero traffic and duration, and a chain list
     * of [chain, type], or just [type] when the chain is empty. For example, chain "G" with REJECT
     * gives "G -> REJECT" and the chains [G, REJECT]. The id is the current milliseconds plus "_"
     * and a random number from 0 to 999.
     */
    private fun createRejectRequestInfo(
        network: String,
        destination: String,
        rule: String,
        chain: String,
        rejectType: String = "REJECT"
    ): RequestInfo {
        val (host, port) = parseDestination(destination)

        return RequestInfo(
            System.currentTimeMillis().toString() + "_" + (Math.random() * 1000).toInt(),
            network,
            destination,
            host,
            if (port != 80 && port != 443) ":$port" else "",
            403,
            0L,
            0L,
            0L,
            System.currentTimeMillis(),
            rule,
            rejectType,
            "",
            "$chain -> $rejectType",
            0,
            "",
            if (chain.isNotEmpty()) listOf(chain, rejectType) else listOf(rejectType),
        )
    }

    /**
     * Builds a plain connection record with status 200. A "DIRECT" proxy gives an empty chain
     * list, which is what the "DIRECT" chain filter matches. Ports 80 and 443 give an empty path;
     * any other port gives ":port".
     */
    private fun createRequestInfo(
        network: String,
        destination: String,
        rule: String,
        proxy: String
    ): RequestInfo {
        val (host, port) = parseDestination(destination)

        return RequestInfo(
            System.currentTimeMillis().toString() + "_" + (Math.random() * 1000).toInt(),
            network,
            destination,
            host,
            if (port != 80 && port != 443) ":$port" else "",
            200,
            0L,
            0L,
            0L,
            System.currentTimeMillis(),
            rule,
            proxy,
            "",
            "",
            0,
            "",
            if (proxy != "DIRECT") listOf(proxy) else emptyList(),
        )
    }

    /**
     * Builds an HTTP record whose path comes from the URL and whose host comes from the
     * destination, with the same id scheme and 200 status as the other builders.
     */
    private fun createHttpRequestInfo(
        method: String,
        url: String,
        destination: String,
        rule: String,
        proxy: String
    ): RequestInfo {
        val (host, _) = parseDestination(destination)

        return RequestInfo(
            System.currentTimeMillis().toString() + "_" + (Math.random() * 1000).toInt(),
            method,
            url,
            host,
            extractPath(url),
            200,
            0L,
            0L,
            0L,
            System.currentTimeMillis(),
            rule,
            proxy,
            "",
            "text/html",
            0,
            "",
            if (proxy != "DIRECT") listOf(proxy) else emptyList(),
        )
    }

    /**
     * Splits at the last ':' into host and port, removing square brackets around an IPv6 host.
     * A missing or non-numeric port
     * becomes 80. For example, "example.com:8443" gives ("example.com", 8443), and "example.com"
     * gives ("example.com", 80).
     */
    private fun parseDestination(destination: String): Pair<String, Int> {
        return try {
            val idx = destination.lastIndexOf(':')
            if (idx > 0) {
                val host = destination.substring(0, idx).removePrefix("[").removeSuffix("]")
                val port = destination.substring(idx + 1).toIntOrNull() ?: 80
                Pair(host, port)
            } else {
                Pair(destination, 80)
            }
        } catch (e: Exception) {
            Pair(destination, 80)
        }
    }

    /**
     * Returns the URI path. Text that java.net.URI cannot parse gives "/".
     */
    private fun extractPath(url: String): String {
        return try {
            val uri = java.net.URI(url)
            uri.path ?: "/"
        } catch (e: Exception) {
            "/"
        }
    }

    /**
     * Inserts at the front so the newest record is first, drops the oldest once there are more
     * than 100, then re-renders the whole list. It touches views, so callers must run it on the UI
     * thread, as both producers do through runOnUiThread.
     */
    fun addRequest(requestInfo: RequestInfo) {
        requestHistory.add(0, requestInfo)

        if (requestHistory.size > 100) {
            requestHistory.removeAt(requestHistory.size - 1)
        }

        refreshRequests()
    }
}
