package com.belnovo.diodos.design

import android.app.AlertDialog
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.AccessControlActivity
import com.belnovo.diodos.SharedAction
import com.belnovo.diodos.BaseActivity
import com.belnovo.diodos.databinding.DesignAccessControlBinding
import com.belnovo.diodos.design.adapter.AppCardAdapter
import com.belnovo.diodos.design.component.DiodosPopupMenu
import com.belnovo.diodos.design.util.applyBackground
import com.belnovo.diodos.design.util.patchDataSet
import com.belnovo.diodos.design.util.root
import com.belnovo.diodos.design.view.AppRecyclerView
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.store.UiStore
import com.belnovo.diodos.store.model.AppInfo
import kotlin.applyToDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Ties the access-control screen to a string set that is passed in and mutated in place: the same
 * selected set instance goes to the main list adapter and to every search adapter, so a selection
 * made in either list lands in one set.
 */
class AccessControlDesign(
    activity: AccessControlActivity,
    store: UiStore,
    val selected: MutableSet<String>,
    val onBack: () -> Unit
) : Design<AccessControlDesign.Request>(activity) {
    /**
     * Menu picks are sent as these values through trySend; actually applying a selection change is
     * left to whatever reads requests.
     */
    enum class Request {
        ReloadApps,
        SelectAll,
        SelectNone,
        SelectInvert,
        SelectSmart,
        Import,
        Export
    }

    val binding =
        DesignAccessControlBinding.inflate(LayoutInflater.from(activity), activity.root, false)

    override val root: View
        get() = binding.root

    /**
     * Holds the full app list; the search dialog filters this adapter's apps rather than keeping
     * its own copy.
     */
    private val adapter = AppCardAdapter(activity, selected)

    /**
     * The menu is built lazily on first open (the popup-menu branch of the shared lambda); its
     * items post Request values on the same requests channel.
     */
    private val menu by lazy {
        SharedAction(activity, this, store).invoke() as DiodosPopupMenu
    }

    init {
        binding.mainList.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@AccessControlDesign.adapter
            // Fixed size and no item animator let selection updates redraw rows in place without
            // change animations.
            setHasFixedSize(true)
            itemAnimator = null
            setItemViewCacheSize(20)
            // With clipping off, rows scroll through the top inset padding instead of being cut at
            // it.
            clipToPadding = false
            val topPadding = activity.resources.getDimensionPixelSize(R.dimen.main_page_content_top_inset)
            val bottomPadding = activity.resources.getDimensionPixelSize(R.dimen.spacing_medium)
            setPadding(0, topPadding, 0, bottomPadding)
        }

        binding.backButton.setOnClickListener {
            onBack()
        }

        // Reuses the single lazily created menu and places its window by hand instead of anchoring
        // it with a gravity.
        binding.menuView.setOnClickListener {
            val popupMenu = menu
            val location = IntArray(2)
            val anchorView = popupMenu.anchorView
            anchorView.getLocationOnScreen(location)
            // Align the popup's right edge with the anchor and place it just below the anchor
            val x = location[0] + anchorView.width - popupMenu.binding.rootView.measuredWidth
            val y = location[1] + anchorView.height
            // For example, an anchor at x=900 with width 48 and a menu measuring 300 wide gives
            // x=648, so both right edges meet at 948.
            popupMenu.popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, x, y)
        }

        binding.searchView.setOnClickListener {
            // The dialog, its views and its search loop all live in this one coroutine, and the
            // finally block runs once it ends.
            launch {
                try {
                    // withContext waits for children launched inside it, so this block returns
                    // only after the search loop below has finished.
                    withContext(Dispatchers.Main) {
                        val dialogView = LayoutInflater.from(context)
                            .inflate(R.layout.dialog_access_control_search, null)
                        val dialog = AlertDialog.Builder(context)
                            .setView(dialogView)
                            .create()
                            .apply {
                                // A transparent window background lets the dialog layout draw its
                                // own shape, and full width with wrapped height centres it as a
                                // card.
                                window?.let { window ->
                                    window.setBackgroundDrawableResource(android.R.color.transparent)
                                    window.setLayout(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                    )
                                    window.setGravity(Gravity.CENTER)
                                    window.applyBackground(window.context)
                                }
                            }

                        val searchInputView =
                            dialogView.findViewById<EditText>(R.id.keyword_view)
                        val clearSearchButton =
                            dialogView.findViewById<View>(R.id.clear_search_button)
                        val mainResultsView =
                            dialogView.findViewById<AppRecyclerView>(R.id.main_list)
                        val emptyResultsView = dialogView.findViewById<View>(R.id.empty_view)
                        val closeSearchButton =
                            dialogView.findViewById<View>(R.id.close_view)

                        closeSearchButton.setOnClickListener { dialog.dismiss() }
                        clearSearchButton.setOnClickListener { searchInputView.setText("") }

                        // A separate adapter for results, yet it shares the same selected set, so
                        // toggles here change the main screen's selection too.
                        val searchAdapter = AppCardAdapter(context as BaseActivity, selected)

                        mainResultsView.apply {
                            layoutManager = LinearLayoutManager(context)
                            adapter = searchAdapter
                        }

                        // Written by the text watcher and read by the search loop, always on the
                        // main thread; the loop searches whatever text is current when it wakes.
                        var currentKeyword = ""
                        // Conflated: only the latest pending search request matters
                        val searchChannel = Channel<Unit>(Channel.CONFLATED)
                        // Closing the dialog also wakes the loop so it can see the dialog is gone
                        dialog.setOnDismissListener { searchChannel.trySend(Unit) }

                        searchInputView.addTextChangedListener(object : TextWatcher {
                            override fun afterTextChanged(active: Editable?) {
                                // A null Editable is treated as an empty keyword, which hides the
                                // clear button and later empties the result list.
                                val keyword = active?.toString().orEmpty()
                                currentKeyword = keyword
                                clearSearchButton.visibility =
                                    if (keyword.isEmpty()) {
                                        View.GONE
                                    } else {
                                        View.VISIBLE
                                    }
                                // Every edit only signals the loop; the keyword itself travels
                                // through currentKeyword, so collapsed signals lose no text.
                                searchChannel.trySend(Unit)
                            }

                            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                        })

                        dialog.show()
                        applyToDialog(dialog)

                        // Focus is requested before showing the keyboard because showSoftInput
                        // needs a focused view to type into.
                        searchInputView.requestFocus()
                        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                            .showSoftInput(searchInputView, InputMethodManager.SHOW_IMPLICIT)

                        launch {
                            try {
                                // The loop ends when the scope is cancelled or after a wake-up
                                // finds the dialog closed; that end lets the enclosing withContext
                                // return.
                                while (isActive && dialog.isShowing) {
                                    searchChannel.receive()
                                    performAppSearch(
                                        query = currentKeyword,
                                        adapter = searchAdapter,
                                        resultList = mainResultsView,
                                        emptyResultsView = emptyResultsView
                                    )
                                    // Throttles to at most one search per 200 ms: typing "m", "a",
                                    // "p" quickly runs a search for "m", then a single search for
                                    // "map", since the channel keeps only one pending signal.
                                    delay(200)
                                }
                            } catch (e: Exception) {
                                Log.e("AccessControlDesign", "Search failed", e)
                            }
                        }
                    }
                } finally {
                    // Runs even when the coroutine was cancelled, so the main list is redrawn and
                    // shows the selection changes made in the dialog.
                    withContext(NonCancellable) {
                        rebindAll()
                    }
                }
            }
        }
    }

    /**
     * Filters on a background dispatcher and applies results on the main thread, so both the list
     * data and the visibility of the two views change there.
     */
    private suspend fun performAppSearch(
        query: String,
        adapter: AppCardAdapter,
        resultList: RecyclerView,
        emptyResultsView: View
    ) {
        // An empty query yields no results but is not shown as "no matches": the list stays
        // visible and the empty view hidden.
        val matchingApps =
            if (query.isEmpty()) {
                emptyList<AppInfo>()
            } else {
                withContext(Dispatchers.Default) {
                    try {
                        // Matches label or package name ignoring case; for example, "MAP" matches
                        // a label "Maps" or a package name that contains "map".
                        this@AccessControlDesign.adapter.apps.filter {
                            it.label.contains(query, ignoreCase = true) ||
                                    it.packageName.contains(query, ignoreCase = true)
                        }
                    } catch (e: Exception) {
                        // A failed filter is logged and shown as zero matches, which for a
                        // non-empty query shows the empty view.
                        Log.e("AccessControlDesign", "Filter failed", e)
                        emptyList<AppInfo>()
                    }
                }
            }

        withContext(Dispatchers.Main) {
            try {
                // The whole result list is replaced, so every row is rebound instead of just the
                // items that changed.
                adapter.apps = matchingApps
                adapter.notifyDataSetChanged()

                // The empty view appears only when there is a query and it matched nothing.
                if (query.isNotEmpty() && matchingApps.isEmpty()) {
                    resultList.visibility = View.GONE
                    emptyResultsView.visibility = View.VISIBLE
                } else {
                    resultList.visibility = View.VISIBLE
                    emptyResultsView.visibility = View.GONE
                }
            } catch (e: Exception) {
                Log.e("AccessControlDesign", "UI update failed", e)
            }
        }
    }

    /**
     * Replaces the main list with apps, diffed by package name so only changed rows are redrawn.
     */
    suspend fun patchApps(apps: List<AppInfo>) {
        adapter.patchDataSet(adapter::apps, apps, AppInfo::packageName)
    }

    /**
     * Redraws every row of the main list so that selection state changed elsewhere shows up,
     * without replacing the app list itself.
     */
    suspend fun rebindAll() {
        withContext(Dispatchers.Main) {
            // With no apps loaded there is nothing to redraw, so the range call is skipped.
            if (adapter.apps.isNotEmpty()) {
                adapter.notifyItemRangeChanged(
                    0,
                    adapter.apps.size
                )
            }
        }
    }
}
