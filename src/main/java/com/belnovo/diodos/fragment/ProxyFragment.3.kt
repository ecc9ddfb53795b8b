package com.belnovo.diodos.fragment

import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.util.Log
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.caverock.androidsvg.SVGAndroidRenderer
import com.belnovo.diodos.adapter.ProxyAdapter
import com.belnovo.diodos.adapter.ProxyGroupAdapter
import com.belnovo.diodos.core.model.ProxySort
import com.belnovo.diodos.design.FlyMainDesign
import com.belnovo.diodos.manager.ProviderManager
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.ClashManager
import com.belnovo.diodos.model.ProfileManager
import com.belnovo.diodos.model.ProxyDisplayMode
import com.belnovo.diodos.model.ProxyGroup
import com.belnovo.diodos.remote.Broadcasts
import com.belnovo.diodos.remote.Remote
import com.belnovo.diodos.util.ModeManager
import com.belnovo.diodos.util.ProxyRefreshQueue
import com.belnovo.diodos.util.ScrollTitleTransition
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.view.FadingEdgeHorizontalScrollView
import com.belnovo.diodos.widget.AlphabetIndexView
import com.google.zxing.BinaryBitmap
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProxyFragment : Fragment(),
    CoroutineScope,
    ModeManager.OnModeChangeListener,
    ThemeManager.OnThemeChangeListener,
    Broadcasts.Observer,
    Broadcasts.ProxySelectionObserver {

    /**
     * Parent job of every coroutine this fragment launches through its own scope, so cancelling it
     * stops all of them at once.
     */
    private val job = Job()
    /**
     * Uses the Main dispatcher, so code started with launch runs on the UI thread and can touch
     * views directly; blocking work has to switch context, as loadProxyGroupsPreview does.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.Main + job

    private lateinit var recyclerView: RecyclerView
    private lateinit var proxyGroupAdapter: ProxyGroupAdapter
    private var clashManager: ClashManager? = null

    private var currentMode: String = ""
    private var currentSort: ProxySort = ProxySort.Default
    private var currentDisplayMode: ProxyDisplayMode = ProxyDisplayMode.LIST
    private var selectedProxyGroup: String = ""
    private var computedGroupNowRefreshJob: Job? = null
    private var configIconsJob: Job? = null
    private var pendingComputedRefresh = false
    private var pendingOverrideRefresh = false
    private var activeCardGroup: String? = null
    private var isSpeedTesting = false
    private var speedTestAnimation: Animation? = null
    private var lastLoadedProfileUuid: UUID? = null
    private var lastLoadedServiceState: Broadcasts.ClashState? = null
    private var hasLoadedProxyGroups = false
    private var loadingIndicatorJob: Job? = null
    private var loadProxyGroupsJob: Job? = null
    private var deferredBindJob: Job? = null
    private var gridSpacingSpanCount = 0
    private var gridSpacingDecoration: GridSpacingItemDecoration? = null
    private var lastAlphabetIndex = -1
    private var pendingAlphabetIndex = -1
    private var alphabetIndexTracking = false
    private var alphabetIndexGestureMoved = false
    private var alphabetIndexFrameScheduled = false
    private var alphabetIndexHideRunnable: Runnable? = null
    private val alphabetIndexHideDelay = 2000L
    private var alphabetHintColor: Int? = null
    /**
     * Coalesces alphabet index touches so at most one selection update runs per frame. Only the
     * latest pendingAlphabetIndex is applied, and -1 means nothing is waiting. The scheduled flag
     * is cleared first so a new touch during the update can book the next frame.
     */
    private val alphabetIndexFrameCallback = Choreographer.FrameCallback {
        alphabetIndexFrameScheduled = false
        val index = pendingAlphabetIndex
        pendingAlphabetIndex = -1
        if (index >= 0) {
            updateAlphabetIndexSelection(index, showHint = true)
        }
    }
    private var pendingGroupRefreshJob: Job? = null
    /**
     * Compared by isCurrentProxyLoad: a load that started under an older generation value finds a
     * mismatch and its result is treated as stale.
     */
    private var proxyContentGeneration = 0L
    private var refreshQueueGeneration = 0L
    private var pendingProxySnapshot: PendingProxySnapshot? = null

    private var mainDesign: FlyMainDesign? = null
    private var appliedPageDarkMode: Boolean? = null

    private lateinit var displayModeManager: ProviderManager

    private var modeSwitchIconButton: View? = null
    private var locateCurrentNodeButton: ImageView? = null
    private var layoutSwitchButton: View? = null
    private lateinit var speedTestButton: ImageView
    private var proxyGroupDropdownButton: ImageView? = null

    private lateinit var emptyView: View
    private var emptyIcon: ImageView? = null
    private var emptyTitle: TextView? = null
    private var emptySubtitle: TextView? = null
    private lateinit var loadingView: View
    private var loadingProgress: ProgressBar? = null

    private lateinit var profileManager: ProfileManager
    private var titleBar: View? = null
    private var titleTransition: ScrollTitleTransition.Controller? = null
    private var proxyTopScrim: View? = null
    private var tabLayoutContainer: View? = null
    private var proxyGroupTabAdapter: SVGAndroidRenderer? = null
    private var proxyGroupTabsContainer: ViewGroup? = null
    private var proxyGroupTabsScroll: FadingEdgeHorizontalScrollView? = null
    private lateinit var alphabetIndexView: AlphabetIndexView
    private var responsiveLayoutChangeListener: View.OnLayoutChangeListener? = null
    private var proxyRecyclerBottomInset = 0
    private var alphabetHintOverlay: View? = null
    private var alphabetHintText: TextView? = null
    private var lastHandledSelectionGeneration = 0L
    /**
     * Starts at the broadcaster's current generation, so a change that happened before this
     * fragment existed is not handled again on the first callback.
     */
    private var lastHandledOverrideGeneration = Remote.broadcasts.overrideChangedGeneration
    private val pendingRefreshes = ProxyRefreshQueue(0)
    /**
     * Insertion-ordered map of running speed-test jobs keyed by string.
     */
    private val activeSpeedTestJobs = LinkedHashMap<String, Job>()
    private val proxyLoadGate = BinaryBitmap(23, false)
    /**
     * Insertion-ordered map from a string key to a string attempt id.
     */
    private val selectionAttemptIds = LinkedHashMap<String, String>()

    private var modeManager: ModeManager? = null

    private val hideHintRunnable = Runnable { hideAlphabetHint() }

    /**
     * Runs only while the fragment is attached. Inside the coroutine the generation check drops
     * repeated callbacks for a change that was already handled.
     */
    private val overrideChangedListener: () -> Unit = {
        if (isAdded) {
            launch {
                val generation = Remote.broadcasts.overrideChangedGeneration
                if (generation == lastHandledOverrideGeneration) return@launch
                // The generation is recorded before the running check, so a change seen while
                // Clash is stopped is consumed and is not replayed later.
                lastHandledOverrideGeneration = generation
                if (!Remote.broadcasts.clashRunning) return@launch
                // A waiting snapshot takes priority; visible group cards are refreshed only when
                // no snapshot is pending.
                pendingProxySnapshot?.let {
                    applyPendingProxySnapshot()
                } ?: refreshVisibleProxyGroupCards()
            }
        }
    }

    /**
     * Clears every shown delay by sending the -2 value for each proxy of each group. It loops over
     * a copy of the group list so adapter changes made during the loop do not disturb iteration.
     * Any exception is logged and swallowed, so a half-cleared state is possible.
     */
    private fun clearAllDelayDisplays() {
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
    private fun createDeferredPreviewProxyGroups(groups: List<ProxyGroup>): List<ProxyGroup> =
        groups.map { group ->
            ProxyGroup(group.name, group.type, emptyList(), group.now, group.icon, group.pinned)
        }

    /**
     * A load counts as current only if no newer load bumped the generation and the same profile is
     * still active. Example: a load started at generation 4 for profile P returns false once the
     * generation is 5, or once another profile is active.
     */
    private suspend fun isCurrentProxyLoad(generation: Long, profileUuid: UUID): Boolean {
        if (generation != proxyContentGeneration) return false
        return currentActiveProfileUuid() == profileUuid
    }

    /**
     * Reads the preview on the IO dispatcher, then resumes on the caller's Main context.
     */
    private suspend fun loadProxyGroupsPreview(profileUuid: UUID) =
        withContext(Dispatchers.IO) {
            profileManager.loadProxyGroupsPreview(profileUuid)
        }

    /**
     * Ends the speed test on the primary adapter. The secondary is ended only when it is a
     * different instance, so a shared adapter is not ended twice.
     */
    private fun endAdapters(primary: ProxyAdapter?, groupName: String, secondary: ProxyAdapter?) {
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
    private fun updateExternalDelay(adapter: ProxyAdapter?, proxyName: String, delay: Int) {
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
    private fun repairTabLayoutState() {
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
    private fun shouldDelayExpandedContentBinding(groups: List<ProxyGroup>): Boolean {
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
    private fun showAlphabetIndex() {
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
    private fun showLoading(show: Boolean) {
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
    private fun startSpeedTestAnimation() {
        isSpeedTesting = true
        speedTestButton.setImageResource(R.drawable.ic_loading_spinner)
        speedTestButton.imageTintList = ColorStateList.valueOf(
            ContextCompat.getColor(speedTestButton.context, R.color.top_bar_icon)
        )
        speedTestAnimation?.let { speedTestButton.startAnimation(it) }
    }
}
