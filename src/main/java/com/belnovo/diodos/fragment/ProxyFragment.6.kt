/*
 * Shows proxy groups in a RecyclerView and coordinates the coroutine jobs that load, refresh and
 * redraw them, using generation counters so that results of superseded work are dropped. Refresh
 * requests collect in a queue and are flushed only when the page is visible and started, has
 * loaded once, holds no pending snapshot, and has no group load or group refresh in flight.
 * Selecting a proxy invalidates pending reads: any held snapshot is applied, the content
 * generation is bumped, and the load and bind jobs are cancelled. Jumping to a node takes two
 * stages: bring the group row on screen, then centre the node inside that row's nested list and
 * highlight it.
 */
package com.belnovo.diodos.fragment

import android.util.Log
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.MainActivity
import com.belnovo.diodos.adapter.ProxyGroupAdapter
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.ProfileManager
import com.belnovo.diodos.model.ProxyDisplayMode
import com.belnovo.diodos.remote.Broadcasts
import com.belnovo.diodos.remote.Broadcasts.ClashState
import com.belnovo.diodos.remote.Remote
import com.belnovo.diodos.util.ModeManager
import com.belnovo.diodos.util.ProxyRefreshQueue
import com.belnovo.diodos.util.ProxyRefreshQueue.Request
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.widget.AlphabetIndexView
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProxyFragment : Fragment(), CoroutineScope, ModeManager.OnModeChangeListener, 
    Broadcasts.Observer, Broadcasts.ProxySelectionObserver, ThemeManager.OnThemeChangeListener {
    
    /**
     * Must be assigned before anything is launched through this fragment as a CoroutineScope,
     * since reading a lateinit property earlier throws UninitializedPropertyAccessException.
     */
    override lateinit var coroutineContext: CoroutineContext
    
    private lateinit var recyclerView: RecyclerView
    private lateinit var alphabetIndexView: AlphabetIndexView
    private lateinit var loadingView: View
    private lateinit var emptyView: View
    private lateinit var proxyGroupAdapter: ProxyGroupAdapter
    private var currentDisplayMode: ProxyDisplayMode? = null
    private var profileManager: ProfileManager? = null
    
    private var loadProxyGroupsJob: Job? = null
    private var configIconsJob: Job? = null
    private var pendingGroupRefreshJob: Job? = null
    private val pendingRefreshes = ProxyRefreshQueue()

    /**
     * While this is non-null, flushPendingProxyRefreshes returns at once;
     * invalidatePendingProxyReadsAfterSelection hands its groups to the adapter and clears it.
     */
    private var pendingProxySnapshot: PendingProxySnapshot? = null
    private var pendingComputedRefresh = false
    private var hasLoadedProxyGroups = false
    /**
     * A job captures this value when it starts and discards its result if the value has changed by
     * the time the job finishes.
     */
    private var proxyContentGeneration = 0L
    /**
     * The pending group refresh job captures this value and skips loading if it no longer matches
     * when the job runs.
     */
    private var refreshQueueGeneration = 0L
    
    private var loadingIndicatorJob: Job? = null
    private var deferredBindJob: Job? = null // Delayed item binding, cancel when switching away
    
    private var alphabetIndexHideRunnable: Runnable? = null


    /**
     * Only acts in TAB mode with a non-empty letter list. A hidden index is shown fully opaque; a
     * visible one that is partway through a fade has its animation cancelled first, because
     * otherwise the animation would keep changing alpha after it is reset to 1.
     */
    private fun ensureAlphabetIndexVisible() {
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
    private suspend fun currentActiveProfileUuid(): UUID? {
        val manager = profileManager ?: return null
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
     * argument, or else the active profile), re-reads the active profile on IO and returns true
     * only on a match. For example, a target of A with B active logs a warning and returns false.
     */
    private suspend fun ensureCorePreviewLoadedForStoppedState(targetUuid: UUID? = null): Boolean {
        if (Remote.broadcasts.state.value != ClashState.Stopped) return true

        val resolvedTargetUuid = targetUuid ?: currentActiveProfileUuid()

        if (resolvedTargetUuid == null) {
            Log.w("ProxyFragment", "Cannot load core preview without active profile")
            return false
        }

        return try {
            val loadedUuid = withContext(Dispatchers.IO) {
                currentActiveProfileUuid()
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
    private fun dpToPx(dp: Int): Int =
        (dp * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Inset is footer plus nav bar height plus gap. At density 2 with a 10px footer, modern
     * navigation gives 10 + 128 + 48 = 186 and classic gives 10 + 0 + 24 = 34. When the activity
     * is not MainActivity, both values fall back to the modern ones (64dp and 24dp).
     */
    private fun calculateProxyRecyclerBottomInset(footerInset: Int): Int {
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
    private fun canReadProxyPage(): Boolean {
        return view != null &&
            !isHidden &&
            viewLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    }

    private fun cancelAlphabetIndexAutoHide() {
        alphabetIndexHideRunnable?.let {
            alphabetIndexView.removeCallbacks(it)
            alphabetIndexHideRunnable = null
        }
    }

    /**
     * The recycler is made visible only when the empty view is not showing, so the two are never
     * visible together.
     */
    private fun cancelScheduledLoading() {
        loadingIndicatorJob?.cancel()
        loadingIndicatorJob = null
        loadingView.visibility = View.GONE
        if (emptyView.visibility != View.VISIBLE) {
            recyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * Checks on IO which of the named files exist in the app files directory. If at least one
     * exists and the content generation is unchanged, the whole adapter is redrawn. Each call
     * cancels the previous check.
     */
    private fun downloadConfigIcons(list: List<String>) {
        if (!canReadProxyPage()) return
        configIconsJob?.cancel()
        val appContext = context?.applicationContext ?: return
        val generation = proxyContentGeneration
        configIconsJob = viewLifecycleOwner.lifecycleScope.launch {
            val availableIcons = withContext(Dispatchers.IO) {
                list.filter { File(appContext.filesDir, it).exists() }
            }
            // Icons of an older proxy content generation are not applied
            if (generation != proxyContentGeneration || availableIcons.isEmpty()) return@launch
            proxyGroupAdapter.notifyDataSetChanged()
        }
    }

    private fun flushPendingProxyRefreshes() {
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
            loadProxyGroups(false)
        }
    }

    /**
     * Returns false before the adapter is created, which avoids touching an uninitialized
     * lateinit.
     */
    private fun hasRenderableProxyContent(): Boolean {
        return ::proxyGroupAdapter.isInitialized && proxyGroupAdapter.itemCount > 0
    }
    
    /**
     * The snapshot is applied before it is cleared so its groups are not lost. The generation is
     * bumped before jobs are cancelled, so any job still completing sees a mismatch and drops its
     * result.
     */
    private fun invalidatePendingProxyReadsAfterSelection() {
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
     * Gives the view's top relative to the outer recycler's top, both taken in screen coordinates:
     * a view at y=900 with the recycler at y=200 gives 700.
     */
    private fun getViewGlobalTop(view: View): Int {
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
    private fun calculateExactScrollPosition(groupPosition: Int, targetTabPosition: Int, proxyRecyclerView: RecyclerView) {
        try {
            val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
            
            val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
            val lastVisiblePosition = layoutManager.findLastVisibleItemPosition()
            
            if (groupPosition < firstVisiblePosition || groupPosition > lastVisiblePosition) {
                recyclerView.smoothScrollToPosition(groupPosition)
                recyclerView.postDelayed(
                    {
                        calculateExactScrollPosition(groupPosition, targetTabPosition, proxyRecyclerView)
                    },
                    800,
                )
            } else {
                val groupViewHolder = recyclerView.findViewHolderForAdapterPosition(groupPosition) ?: return
                    
                val groupItemView = groupViewHolder.itemView
                
                val proxyRecyclerView = groupItemView.findViewById<RecyclerView>(R.id.proxies_recycler_view)
                if (proxyRecyclerView == null || proxyRecyclerView.visibility != View.VISIBLE) return
                
                proxyRecyclerView.post {
                    calculateNodeExactPosition(groupItemView, proxyRecyclerView, targetTabPosition)
                }
            }
            
        } catch (_: Exception) {
        }
    }
    
    
    /**
     * Centres the target node in the outer recycler, then highlights it. If the node's view holder
     * is not laid out, or anything throws, it falls back to estimated positioning.
     */
    private fun calculateNodeExactPosition(anchorView: View, proxyRecyclerView: RecyclerView, targetNodePosition: Int) {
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
                    {
                        highlightProxyItemInFragment(proxyRecyclerView, targetNodePosition)
                    },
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
    private fun clearProxyGroupCachesForModeChange() {
        if (::proxyGroupAdapter.isInitialized) {
            try { proxyGroupAdapter.adapterCache.clear() } catch (e: Exception) {
                Log.w("ProxyFragment", "clearAdapterCache failed: ${e.message}")
            }
        }
    }
}
