/*
 * Shows the proxy core's rule list, loads it in pages and lets the user search it and switch
 * single rules on or off. onCreate fetches the first page from ClashManager, and the scroll
 * listener appends later pages. Pages are requested by offset, which is always the count already
 * held in allRules. Typing a query filters only the rules already loaded and stops paging until
 * the query is empty again. Toggling a rule calls ClashManager off the main thread and restores
 * the previous state in both the adapter and allRules if the call fails.
 */
package com.belnovo.diodos.activity

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.addTextChangedListener
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.PathMotionMerged
import com.belnovo.diodos.adapter.RulesAdapter
import com.belnovo.diodos.core.model.RuleInfo
import com.belnovo.diodos.core.model.RulesResponse
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.ClashManager
import com.belnovo.diodos.util.ThemeManager
import kotlin.applyToActivity
import kotlin.io.applyLanguage
import kotlin.io.applyUiScaleCompatible
import kotlin.io.shouldRecreateForScaleChange
import kotlin.resolveThemedColor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class RulesActivity : AppCompatActivity(), ThemeManager.OnThemeChangeListener {

    /**
     * Every rule loaded so far, in server order; its size is the offset for the next page request.
     */
    private val allRules = ArrayList<RuleInfo>()
    /**
     * Matches for the current query; it is only meaningful while isSearching is true.
     */
    private var filteredRules: List<RuleInfo> = emptyList()
    private lateinit var clashManager: ClashManager
    private lateinit var rulesAdapter: RulesAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: View
    private lateinit var loadingView: View
    private lateinit var rulesCountText: TextView
    private lateinit var searchInput: EditText
    internal lateinit var clearSearch: ImageView

    /**
     * Set only from the first page's total, then compared with allRules.size to decide hasMore.
     */
    private var totalRules = 0
    private var loadMoreProgress: ProgressBar? = null
    /**
     * Guards against starting a second page request while one is still running.
     */
    private var isLoading = false
    private var hasMore = true
    /**
     * While true, scrolling never loads more pages, so search results stay limited to the rules
     * already fetched.
     */
    private var isSearching = false
    /**
     * Holds the pending debounced search so the next keystroke can cancel it.
     */
    internal var searchJob: Job? = null

    override fun attachBaseContext(newBase: Context?) {
        // A null base context is passed on unchanged; otherwise language and UI scale are applied
        // first.
        if (newBase == null) {
            super.attachBaseContext(null)
        } else {
            super.attachBaseContext(newBase.applyLanguage().applyUiScaleCompatible())
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        ThemeManager.handleConfigurationChanged(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ThemeManager.initializeTheme(this)
        PathMotionMerged.setAllowForceDarkCompat(window)
        PathMotionMerged.setSystemBarsTranslucentCompat(window)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = resolveThemedColor(android.R.attr.navigationBarColor)
        ThemeManager.updateSystemBars(this, ThemeManager.resourcesAreDark(this))

        setContentView(R.layout.activity_rules)

        val backButton = findViewById<View>(R.id.back_button)
        recyclerView = findViewById(R.id.recycler_view)
        emptyView = findViewById(R.id.empty_view)
        loadingView = findViewById(R.id.loading_view)
        rulesCountText = findViewById(R.id.rules_count)
        searchInput = findViewById(R.id.search_input)
        clearSearch = findViewById(R.id.clear_search)
        loadMoreProgress = findViewById(R.id.load_more_progress)

        backButton.setOnClickListener {
            onBackPressed()
        }

        // The adapter reports the rule's index and the user's requested state, and toggleRule may
        // later have to undo it.
        rulesAdapter = RulesAdapter { index, newDisabled ->
            allRules.firstOrNull { it.index == index }?.let { toggleRule(it, newDisabled) }
        }
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = rulesAdapter
        recyclerView.setHasFixedSize(true)
        recyclerView.setItemViewCacheSize(20)

        // Infinite scroll: a downward scroll near the end of the list loads the next page.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0 && !isSearching) {
                    // isLoading and hasMore are checked again inside, right before the flag is
                    // set, so one scroll burst starts at most one request.
                    if (!hasMore || isLoading) return
                    val visibleItemCount = layoutManager.childCount
                    val totalItemCount = layoutManager.itemCount
                    val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                    // Loads when within 5 items of the end; for example, first visible 40 with 10
                    // visible and 55 total gives 40 + 10 + 5 = 55, which is at least 55 and so
                    // triggers a load.
                    if (firstVisibleItemPosition + visibleItemCount + 5 >= totalItemCount) {
                        if (!isLoading && hasMore && !isSearching) {
                            isLoading = true
                            loadMoreProgress?.visibility = View.VISIBLE
                            lifecycleScope.launch {
                                try {
                                    // Uses the count already loaded as the offset, so pages are
                                    // appended in order with no overlap.
                                    val offset = allRules.size
                                    val rulesJson = withContext(Dispatchers.IO) {
                                        clashManager.queryRules(offset)
                                    }
                                    val rulesData = withContext(Dispatchers.Default) {
                                        Json.decodeFromString<RulesResponse>(rulesJson)
                                    }
                                    allRules.addAll(rulesData.rules)
                                    // totalRules is not refreshed here, so paging stops once the
                                    // loaded count reaches the first page's total.
                                    hasMore = allRules.size < totalRules
                                    // Passes a snapshot copy so later addAll calls on allRules do
                                    // not change the list the adapter holds.
                                    if (!isSearching) rulesAdapter.submitList(allRules.toList())
                                } catch (e: Exception) {
                                    // On failure hasMore stays unchanged, so the next qualifying
                                    // scroll retries the same offset.
                                    Log.e(TAG, "Failed to load more rules", e)
                                    Toast.makeText(this@RulesActivity, getString(R.string.load_rules_failed, e.message), Toast.LENGTH_SHORT).show()
                                } finally {
                                    isLoading = false
                                    loadMoreProgress?.visibility = View.GONE
                                }
                            }
                        }
                    }
                }
            }
        })

        // Each keystroke cancels the previous pending search, so only text that stays unchanged
        // for 150 ms gets filtered.
        searchInput.addTextChangedListener { text ->
            searchJob?.cancel()
            searchJob = lifecycleScope.launch {
                searchAfterTextChanged(text.toString())
            }
        }

        clearSearch.setOnClickListener {
            searchInput.text.clear()
        }

        clashManager = ClashManager.getInstance(this)

        loadingView.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
        emptyView.visibility = View.GONE

        // Resets paging state so a fresh first page starts from offset 0.
        allRules.clear()
        totalRules = 0
        hasMore = true
        isSearching = false

        lifecycleScope.launch {
            try {
                val rulesJson = withContext(Dispatchers.IO) {
                    clashManager.queryRules(0)
                }
                val rulesData = withContext(Dispatchers.Default) {
                    Json.decodeFromString<RulesResponse>(rulesJson)
                }
                // Only the first page sets totalRules, which drives both hasMore and the count
                // label.
                totalRules = rulesData.total
                allRules.addAll(rulesData.rules)
                hasMore = allRules.size < totalRules

                loadingView.visibility = View.GONE
                if (allRules.isEmpty()) {
                    recyclerView.visibility = View.GONE
                    emptyView.visibility = View.VISIBLE
                    val emptyText = findViewById<TextView>(R.id.empty_text)
                    // A non-empty query here means the user typed before the first page arrived.
                    if (searchInput.text.isNotEmpty()) {
                        emptyText.text = getString(R.string.no_matching_rules)
                    } else {
                        emptyText.text = getString(R.string.no_rules)
                    }
                } else {
                    recyclerView.visibility = View.VISIBLE
                    emptyView.visibility = View.GONE
                }
                rulesAdapter.submitList(allRules.toList())
                rulesCountText.text = getString(R.string.rules_count, totalRules)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load rules", e)
                Toast.makeText(this@RulesActivity, getString(R.string.load_rules_failed, e.message), Toast.LENGTH_LONG).show()
                loadingView.visibility = View.GONE
                recyclerView.visibility = View.GONE
                emptyView.visibility = View.VISIBLE
            }
        }

        applyToActivity(this)
    }

    // Debounces search input before filtering
    internal suspend fun searchAfterTextChanged(query: String) {
        delay(150L)
        filterRules(query)
    }

    private fun filterRules(query: String) {
        lifecycleScope.launch {
            // An empty query leaves search mode and shows every loaded rule again, which also lets
            // paging resume.
            if (query.isEmpty()) {
                isSearching = false
                filteredRules = emptyList()
                loadingView.visibility = View.GONE
                if (allRules.isEmpty()) {
                    recyclerView.visibility = View.GONE
                    emptyView.visibility = View.VISIBLE
                    val emptyText = findViewById<TextView>(R.id.empty_text)
                    if (searchInput.text.isNotEmpty()) {
                        emptyText.text = getString(R.string.no_matching_rules)
                    } else {
                        emptyText.text = getString(R.string.no_rules)
                    }
                } else {
                    recyclerView.visibility = View.VISIBLE
                    emptyView.visibility = View.GONE
                }
                rulesAdapter.submitList(allRules.toList())
            } else {
                isSearching = true
                val snapshot = allRules.toList()
                filteredRules = withContext(Dispatchers.Default) {
                    // Matching ignores case and checks the payload, type and proxy; for example,
                    // the query "dom" matches a rule of type "DOMAIN".
                    val lowerQuery = query.lowercase()
                    snapshot.filter { rule ->
                        rule.payload.lowercase().contains(lowerQuery) ||
                                rule.type.lowercase().contains(lowerQuery) ||
                                rule.proxy.lowercase().contains(lowerQuery)
                    }
                }
                loadingView.visibility = View.GONE
                if (filteredRules.isEmpty()) {
                    recyclerView.visibility = View.GONE
                    emptyView.visibility = View.VISIBLE
                    val emptyText = findViewById<TextView>(R.id.empty_text)
                    if (searchInput.text.isNotEmpty()) {
                        emptyText.text = getString(R.string.no_matching_rules)
                    } else {
                        emptyText.text = getString(R.string.no_rules)
                    }
                } else {
                    recyclerView.visibility = View.VISIBLE
                    emptyView.visibility = View.GONE
                }
                rulesAdapter.submitList(filteredRules.toList())
            }
        }
    }

    /**
     * Rules are found by their index field rather than their list position, because the list may
     * be filtered or only partly loaded.
     */
    private fun toggleRule(ruleInfo: RuleInfo, newDisabled: Boolean) {
        lifecycleScope.launch {
            try {
                val success = withContext(Dispatchers.IO) {
                    clashManager.setRuleDisabled(ruleInfo.index, newDisabled)
                }
                if (success) {
                    val pos = allRules.indexOfFirst { it.index == ruleInfo.index }
                    if (pos >= 0) allRules[pos] = allRules[pos].copy(disabled = newDisabled)
                }
                // A false result means the core rejected the change, so the rule is reverted to
                // !newDisabled.
                if (!success) {
                    rulesAdapter.updateRuleDisabled(ruleInfo.index, !newDisabled)
                    val index = allRules.indexOfFirst { it.index == ruleInfo.index }
                    // Also reverts the stored copy so a later submitList of allRules does not show
                    // the rejected state again.
                    if (index >= 0) allRules[index] = allRules[index].copy(disabled = !newDisabled)
                    Toast.makeText(
                        this@RulesActivity,
                        getString(R.string.toggle_rule_failed),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (e: Exception) {
                // A thrown error is handled like a false result: the adapter and allRules are
                // reverted and a toast is shown.
                Log.e("RulesActivity", "Failed to toggle rule", e)
                rulesAdapter.updateRuleDisabled(ruleInfo.index, !newDisabled)
                val index = allRules.indexOfFirst { it.index == ruleInfo.index }
                if (index >= 0) allRules[index] = allRules[index].copy(disabled = !newDisabled)
                Toast.makeText(
                    this@RulesActivity,
                    getString(R.string.toggle_rule_failed),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Removing the listener here and adding it in onResume keeps theme callbacks limited to while
     * the screen is in the foreground.
     */
    override fun onPause() {
        super.onPause()
        ThemeManager.removeThemeChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        ThemeManager.addThemeChangeListener(this)
    }

    override fun onStart() {
        super.onStart()
        // Rebuilds the activity if the UI scale changed while it was stopped, so attachBaseContext
        // applies the new scale.
        if (shouldRecreateForScaleChange()) recreate()
    }

    companion object {
        private const val TAG = "RulesActivity"
    }
}
