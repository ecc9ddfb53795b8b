/*
 * Shows proxy groups in a scrolling list and reloads them whenever state changes. onStateChanged
 * captures a ProxyLoadKey of generation, state, sort and mode, and builds the grouped proxies off
 * the main thread. It then rebuilds the key and, if the key or the profile UUID moved in the
 * meantime, runs itself again. Otherwise it applies the groups through swapAdapterItems and, when
 * enabled, waits for config icon downloads before clearing the loading flag. Icon callbacks
 * compare their captured generation with proxyContentGeneration, so late results are dropped; a
 * custom item animator and a group search that scrolls to a match complete the screen.
 */
package com.belnovo.diodos.fragment

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.R
import com.belnovo.diodos.adapter.ProxyGroupAdapter
import com.belnovo.diodos.core.model.ProxySort
import com.belnovo.diodos.manager.ProxyIconManager
import com.belnovo.diodos.model.ProxyGroup
import com.belnovo.diodos.remote.Broadcasts
import com.belnovo.diodos.remote.Broadcasts.ClashState
import com.belnovo.diodos.util.mapBounded
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class ProxyFragment : BaseFragment() {
    /**
     * Assigned in initializeUI; onStateChanged and the other list operations read it, so
     * initializeUI must run before any of them.
     */
    private lateinit var proxyGroupAdapter: ProxyGroupAdapter

    /**
     * A late icon task only writes back while it still belongs to this generation.
     */
    private var proxyContentGeneration = 0L

    /**
     * Being a data class, == compares all four fields, so any single change, such as the sort
     * preference changing while grouping runs, makes a loaded snapshot count as stale.
     */
    private data class ProxyLoadKey(
        val generation: Long,
        val state: ClashState,
        val sort: ProxySort,
        val mode: String
    )

    /**
     * Grouped proxies together with the key they were built for and the profile UUID read when the
     * load began; both are checked again before the groups are shown.
     */
    private data class PendingProxySnapshot(
        val groups: List<ProxyGroup>,
        val key: ProxyLoadKey,
        val profileUuid: UUID?
    )

    /**
     * Items fade, slide and scale in or out, and both paths report their start and finish through
     * AnimatorEndListener.
     */
    private fun createOptimizedListAnimator(): DefaultItemAnimator = object : DefaultItemAnimator() {

        override fun animateAdd(holder: RecyclerView.ViewHolder): Boolean {
            val view = holder.itemView
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            view.alpha = 0f
            // Starts the item lower by 30% of its height, so a 120 px row begins 36 px down at 95%
            // scale and fully transparent.
            view.translationY = view.height * 0.3f
            view.scaleX = 0.95f
            view.scaleY = 0.95f

            view.animate()
                .alpha(1f)
                .translationY(0f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(addDuration)
                .setInterpolator(FastOutSlowInInterpolator())
                .setListener(AnimatorEndListener(this, holder, view))
                .start()

            // The animation is already running, so false tells the animator that no
            // runPendingAnimations pass is needed for this holder.
            return false
        }

        override fun animateRemove(holder: RecyclerView.ViewHolder): Boolean {
            val view = holder.itemView
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null)

            view.animate()
                .alpha(0f)
                .translationY(view.height * 0.2f)
                .scaleX(0.95f)
                .scaleY(0.95f)
                .setDuration(removeDuration)
                .setInterpolator(FastOutSlowInInterpolator())
                .setListener(AnimatorEndListener(this, holder, view))
                .start()

            return false
        }
    }

    /**
     * Shared by add and remove, so a removed view is reset to full alpha, no offset and normal
     * scale before its holder can be reused; the start and finish dispatches let RecyclerView
     * track the holder as busy.
     */
    private class AnimatorEndListener(
        private val owner: DefaultItemAnimator,
        private val holder: RecyclerView.ViewHolder,
        private val view: View
    ) : AnimatorListenerAdapter() {

        override fun onAnimationStart(animation: Animator) {
            owner.dispatchAnimationStarted(holder)
        }

        override fun onAnimationEnd(animation: Animator) {
            view.alpha = 1f
            view.translationY = 0f
            view.scaleX = 1f
            view.scaleY = 1f
            // Drops the hardware layer that was set only for the duration of the animation.
            view.setLayerType(View.LAYER_TYPE_NONE, null)

            owner.dispatchAnimationFinished(holder)
        }
    }

    override val layoutResId: Int = R.layout.fragment_proxy

    /**
     * AppPrefs keeps the sort as an ordinal, which ProxySort.fromOrdinal turns back into the enum.
     */
    private fun getProxySort(): ProxySort = ProxySort.fromOrdinal(AppPrefs.proxySort)

    override fun initializeUI(view: View) {
        // A selection looks up the group's type in the adapter, passes group, proxy name and type
        // to selectProxy, then requests a PROXY_NAVIGATION refresh.
        proxyGroupAdapter = ProxyGroupAdapter(
            onProxySelected = { proxy, groupName ->
                val groupType = proxyGroupAdapter.getGroupType(groupName)
                ClashManager.vm.selectProxy(groupName, proxy.name, groupType)
                RefreshManager.request(Broadcasts.PROXY_NAVIGATION)
            },
            onGroupCollapsed = { position -> proxyGroupAdapter.collapseExpandedGroupAt(position) }
        )

        val recyclerView = view.findViewById<RecyclerViewFastScroller>(R.id.proxy_list)
        recyclerView.adapter = proxyGroupAdapter
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.itemAnimator = createOptimizedListAnimator()
        // Tells RecyclerView that adapter changes do not change the list's own size, so item
        // updates skip a full relayout.
        recyclerView.setHasFixedSize(true)

        view.findViewById<View>(R.id.search_button).setOnClickListener {
            // The search sheet hands back a group name, which scrollToGroup filters and scrolls
            // to.
            GroupSearchBottomSheetFragment { targetGroupName -> scrollToGroup(targetGroupName) }
                .show(parentFragmentManager, "group_search")
        }

        // Loads the initial content once the adapter and list are in place.
        onStateChanged()
    }

    override fun onStateChanged() {
        // UUID and state are read before the coroutine starts; clashState later decides whether
        // the loading flag is set around a rerun.
        val currentUuid = ClashManager.CURRENT_UUID.value
        val clashState = ClashManager.vm.clashState.value

        // Bound to the view lifecycle, so the load is cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {

            val proxyKey = withContext(Dispatchers.Default) {
                ProxyLoadKey(
                    generation = proxyContentGeneration,
                    state = clashState,
                    sort = getProxySort(),
                    mode = ClashManager.vm.clashConfig["mode"]?.toString().orEmpty()
                )
            }

            val pending = withContext(Dispatchers.Default) {
                val proxies = ClashManager.vm.queryAllProxy()
                PendingProxySnapshot(
                    groups = ProxyGrouper.group(
                        proxies,
                        proxyKey.mode,
                        proxyKey.sort,
                        requireContext()
                    ),
                    key = proxyKey,
                    profileUuid = currentUuid
                )
            }

            // The fragment may have been detached during loading, and requireActivity would throw
            // in that case.
            if (!isAdded) return@launch

            val (inputs, _) = InputManager.getInput(requireActivity())
            // Taken before the staleness check, so the swap diffs against exactly what the adapter
            // currently holds.
            val previousGroups = proxyGroupAdapter.getSnapshot()

            val currentKey = withContext(Dispatchers.Default) {
                ProxyLoadKey(
                    generation = proxyContentGeneration,
                    state = ClashManager.vm.clashState.value,
                    sort = getProxySort(),
                    mode = ClashManager.vm.clashConfig["mode"]?.toString().orEmpty()
                )
            }
            // Example: the sort changes while grouping runs; the two keys differ only in sort, so
            // the outdated groups are never shown and a fresh load with the new sort starts
            // instead.
            if (pending.key != currentKey || pending.profileUuid != ClashManager.CURRENT_UUID.value) {
                if (!isAdded) return@launch

                // The flag is set only in the Always state; when no profile UUID exists it is
                // cleared right away, because onStateChanged returns as soon as it has launched
                // the new load.
                if (clashState == ClashState.Always) {
                    FeatureFlags.markProxyLoading(this@ProxyFragment)
                }

                onStateChanged()

                if (clashState == ClashState.Always && ClashManager.CURRENT_UUID.value == null) {
                    FeatureFlags.unmarkProxyLoading(this@ProxyFragment)
                }
            } else {
                proxyContentGeneration++
                swapAdapterItems(previousGroups, pending.groups)

                // Finish the icon work before proxy loading stops.
                if (SettingsPrefs.appIconByConfig) {
                    val ctx = requireContext().applicationContext
                    // Copied so the icon job iterates its own list rather than the snapshot's.
                    val groups = ArrayList(pending.groups)
                    // The download job starts first so it overlaps with updateForNode, and join
                    // then waits for it before the loading flag is cleared.
                    val appIconJob = downloadConfigIcons(ctx, groups, proxyContentGeneration)
                    AppIconManager.updateForNode(ctx, inputs)
                    appIconJob.join()
                }

                // Cleared only after the adapter is updated and any icon work has finished.
                FeatureFlags.unmarkProxyLoading(this@ProxyFragment)
            }
        }
    }

    /**
     * Turns the adapter's old list into the new one through individual remove, update and add
     * calls, matching groups by name and using equals to decide whether content changed.
     */
    private fun swapAdapterItems(
        oldItems: List<ProxyGroup>,
        newItems: List<ProxyGroup>
    ) {
        // Same instance: a copy is submitted so the adapter receives a distinct list object.
        if (oldItems === newItems) {
            proxyGroupAdapter.submitList(newItems.toList())
            return
        }

        // Capacity of twice the count keeps the map under the default load factor; 10 groups ask
        // for 20, which HashMap rounds up to 32.
        val oldByName = HashMap<String, ProxyGroup>(oldItems.size * 2).apply {
            for (old in oldItems) put(old.name, old)
        }
        val newNames = HashSet<String>(newItems.size * 2).apply {
            for (item in newItems) add(item.name)
        }

        // Remove items that are gone, starting from the end.
        for (index in oldItems.indices.reversed()) {
            if (oldItems[index].name !in newNames) {
                proxyGroupAdapter.removeItem(index)
            }
        }

        // oldIndex advances only when names match, while newIndex advances every step; only the
        // overlap of both lengths is walked.
        var oldIndex = 0
        val size = minOf(oldItems.size, newItems.size)
        repeat(size) { newIndex ->
            val oldName = oldItems[oldIndex].name
            val newName = newItems[newIndex].name
            when {
                // Same name at aligned positions: the adapter is updated only when the group's
                // content differs.
                oldName == newName -> {
                    val oldItem = oldByName[newName]!!
                    val newItem = newItems[newIndex]
                    if (oldItem != newItem) {
                        proxyGroupAdapter.updateItem(newIndex, newItem)
                    }
                    oldIndex++
                }
                !oldByName.containsKey(newName) -> {
                    proxyGroupAdapter.addItem(newIndex, newItems[newIndex])
                }
                else -> {
                    // If the name is new or sits later in the old list, the item is inserted at
                    // newIndex; if it sat earlier, the entry at newIndex is removed and the
                    // position is taken as newIndex - 1.
                    val existingIndex = oldItems.indexOfFirst { it.name == newName }
                    val insertedAt = if (existingIndex == -1 || existingIndex >= newIndex) {
                        proxyGroupAdapter.addItem(newIndex, newItems[newIndex])
                        newIndex
                    } else {
                        proxyGroupAdapter.removeItem(newIndex)
                        newIndex - 1
                    }
                    // A content update is applied at the resulting position only for names that
                    // already existed with different content.
                    if (existingIndex != -1 && oldByName[newName]!! != newItems[newIndex]) {
                        proxyGroupAdapter.updateItem(insertedAt, newItems[newIndex])
                    }
                }
            }
        }

        // Final pass: new names with no old entry, at positions past the overlap of both lists, are
        // added while the position is within or at the end of the adapter's current count.
        for (index in size until newItems.size) {
            if (index >= newItems.size) break
            val newName = newItems[index].name
            if (oldItems.any { it.name == newName }) continue
            if (index <= proxyGroupAdapter.itemCount) {
                proxyGroupAdapter.addItem(index, newItems[index])
            }
        }
    }

    /**
     * Returns the launched Job so the caller can join it; only groups with a non-blank icon are
     * handed to mapBounded with a bound of 2, on the IO dispatcher.
     */
    private fun downloadConfigIcons(appContext: Context, proxyGroups: List<ProxyGroup>, generation: Long) =
        viewLifecycleOwner.lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                val iconManager = ProxyIconManager.getInstance(appContext)
                val remote = proxyGroups.filter { !it.icon.isNullOrBlank() }
                remote.mapBounded(2) { group ->
                    if (iconManager.downloadConfigIcon(group.icon, group.name)) withContext(Dispatchers.Main) {
                        // The result is dropped if the content generation has moved on, the view
                        // is gone or the fragment is hidden.
                        if (generation != proxyContentGeneration || view == null || isHidden) return@withContext
                        val position = proxyGroupAdapter.findGroupPosition(group.name)
                        // -1 means the group is no longer in the list, so there is nothing to
                        // redraw.
                        if (position != -1) proxyGroupAdapter.notifyItemChanged(position)
                    }
                }
            }
        }

    /**
     * Suspends until the target view has passed its next pre-draw.
     */
    private suspend fun awaitNextDrawPass(targetView: View) = suspendCancellableCoroutine<Unit> { continuation ->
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
     * The index is looked up before submitList(targetGroupName) runs, and the scroll happens only
     * if the adapter holds items afterwards.
     */
    private fun scrollToGroup(targetGroupName: String) {
        val index = proxyGroupAdapter.findMatchingIndex(targetGroupName)
        viewLifecycleOwner.lifecycleScope.launch {
            proxyGroupAdapter.submitList(targetGroupName)
            val matches = proxyGroupAdapter.itemCount != 0
            // Post the scroll to the main looper.
            if (matches) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // postAtFrontOfQueue runs the scroll ahead of other queued main-thread
                    // messages; older SDKs fall back to a plain post.
                    Handler(Looper.getMainLooper()).postAtFrontOfQueue {
                        requireView().findViewById<RecyclerViewFastScroller>(R.id.proxy_list)
                            .smoothScrollToPosition(index)
                    }
                } else {
                    Handler(Looper.getMainLooper()).post {
                        requireView().findViewById<RecyclerViewFastScroller>(R.id.proxy_list)
                            .smoothScrollToPosition(index)
                    }
                }
            }
        }
    }

    override suspend fun onDisplay() {
        // Reloads only on the first display; later calls return at once.
        if (displayed) return
        
        onStateChanged()
    }

    override fun onFetchStarted() {
        // Clears the list by submitting null while a fetch runs.
        proxyGroupAdapter.submitList(null)
    }

}
