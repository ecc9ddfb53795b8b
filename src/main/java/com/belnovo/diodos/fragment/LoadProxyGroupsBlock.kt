/*
 * Loads a ProxyFragment's proxy groups and binds them to its UI, picking one outcome from the
 * fragment's mode and the core state in Remote.broadcasts. One invoke call records the content
 * generation and resolves the active profile. It then either clears the list for direct mode,
 * returns early while the core is starting or still has another profile loaded, or fetches groups:
 * a preview when stopped, an online query otherwise. A fetched result that is no longer current is
 * dropped. Otherwise the result becomes a pending snapshot, an empty state, a deferred preview
 * followed by a background full bind, or a direct bind. Every outcome is written back into shared
 * fragment fields (pendingProxySnapshot, deferredBindJob, hasLoadedProxyGroups, the lastLoaded
 * markers), which the fragment's other load paths also read.
 */
package com.belnovo.diodos.fragment

import android.view.View
import android.widget.Toast
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.remote.Broadcasts.ClashState
import com.belnovo.diodos.remote.Remote
import com.belnovo.diodos.model.ProxyDisplayMode
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class LoadProxyGroupsBlock(
    private val fragment: ProxyFragment,
    private val showLoadingIndicator: Boolean,
    private val requestKey: ProxyFragment.ProxyLoadKey,
) {
    /**
     * UI work runs in the caller's context, and only the online fetch moves to Dispatchers.IO. The
     * scope is used only to launch the deferred bind job, which keeps running after this call
     * returns.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        var profileUuid: UUID?
        val generation = fragment.proxyContentGeneration
        try {
            profileUuid = fragment.currentActiveProfileUuid()
            // Runs before the isAdded check, so a detached fragment still updates the hint.
            fragment.clashManager.setActiveProfileHint(profileUuid)
            if (!fragment.isAdded) {
                return
            }
            // Direct mode shows no groups. It clears state the same way as an empty result, but
            // reads the service state fresh from broadcasts.
            if (fragment.currentMode == fragment.getString(R.string.direct)) {
                fragment.pendingProxySnapshot = null
                fragment.deferredBindJob?.cancel()
                fragment.deferredBindJob = null
                fragment.cancelScheduledLoading()
                fragment.showEmptyWithMode(fragment.currentMode, true)
                fragment.proxyGroupAdapter.updateProxyGroups(emptyList())
                fragment.stopComputedGroupNowRefresh()
                fragment.hasLoadedProxyGroups = true
                fragment.lastLoadedServiceState = Remote.broadcasts.state.value as ClashState
                fragment.lastLoadedProfileUuid = profileUuid
                // alphabetIndexView is lateinit, and this check avoids touching it before it is
                // assigned.
                runCatching { fragment.alphabetIndexView }.getOrNull()?.visibility = View.GONE
                fragment.updateDisplayModeUI()
                fragment.mainDesign?.updateMode(fragment.currentMode)
                return
            }
            val clashState = Remote.broadcasts.state.value as ClashState
            // No usable data exists yet, so the load only schedules the indicator and returns
            // without marking anything as loaded.
            if (clashState == ClashState.Starting || clashState == ClashState.RunningNoProfile) {
                if (showLoadingIndicator) {
                    fragment.scheduleLoadingIfNeeded()
                }
                return
            }
            // For example, if profile A is selected while the core reports profile B as loaded,
            // the load returns and waits for a later call.
            if (clashState == ClashState.RunningWithProfile && profileUuid != null) {
                val activeProfile = Remote.broadcasts.loadedProfileUuid
                // The core still has another profile loaded; wait for the switch to finish
                if (activeProfile != null && activeProfile != profileUuid) {
                    if (showLoadingIndicator) {
                        fragment.scheduleLoadingIfNeeded()
                    }
                    return
                }
            }
            if (showLoadingIndicator) {
                fragment.scheduleLoadingIfNeeded()
            }
            // Stopped reads a preview for the profile without the core. Any other state queries
            // the running core off the caller's thread.
            val proxyGroups = if (clashState == ClashState.Stopped) {
                fragment.loadProxyGroupsPreview(profileUuid)
            } else {
                withContext(Dispatchers.IO) {
                    fragment.loadProxyGroupsOnline(profileUuid)
                }
            }
            // A newer load or profile change makes this result stale, so it is discarded.
            if (!fragment.isCurrentProxyLoad(generation, profileUuid)) {
                return
            }
            if (!fragment.isAdded) {
                return
            }
            if (fragment.currentMode.isEmpty()) {
                fragment.currentMode = fragment.modeManager.getCurrentMode()
            }
            val key = requestKey
            // When the page cannot be read, the adapter still receives the data, but the full UI
            // bind is left to the stored snapshot. lastLoadedServiceState comes from the request
            // key here, not from clashState.
            if (proxyGroups.isNotEmpty() && !fragment.canReadProxyPage()) {
                fragment.proxyGroupAdapter.updateProxyGroups(proxyGroups)
                fragment.pendingProxySnapshot = ProxyFragment.PendingProxySnapshot(proxyGroups, key, profileUuid)
                fragment.hasLoadedProxyGroups = true
                fragment.lastLoadedServiceState = key.state
                fragment.lastLoadedProfileUuid = profileUuid
                fragment.cancelScheduledLoading()
                return
            }
            if (proxyGroups.isEmpty()) {
                fragment.pendingProxySnapshot = null
                fragment.deferredBindJob?.cancel()
                fragment.deferredBindJob = null
                fragment.cancelScheduledLoading()
                fragment.showEmptyWithMode(fragment.currentMode, true)
                fragment.proxyGroupAdapter.updateProxyGroups(emptyList())
                fragment.stopComputedGroupNowRefresh()
                fragment.hasLoadedProxyGroups = true
                fragment.lastLoadedServiceState = clashState
                fragment.lastLoadedProfileUuid = profileUuid
                fragment.alphabetIndexView.visibility = View.GONE
            } else {
                // Large expanded content binds a preview first. The full groups are then bound by
                // a separate job that carries the same generation, so that job can also detect
                // staleness.
                if (showLoadingIndicator && fragment.shouldDelayExpandedContentBinding(proxyGroups)) {
                    fragment.deferredBindJob?.cancel()
                    fragment.pendingProxySnapshot = ProxyFragment.PendingProxySnapshot(proxyGroups, key, profileUuid)
                    fragment.hasLoadedProxyGroups = true
                    fragment.lastLoadedServiceState = key.state
                    fragment.lastLoadedProfileUuid = profileUuid
                    fragment.bindProxyGroupsToUi(
                        fragment.createDeferredPreviewProxyGroups(proxyGroups),
                        true,
                        false
                    )
                    if (showLoadingIndicator) {
                        fragment.showLoading(false)
                    }
                    fragment.deferredBindJob = scope.launch {
                        fragment.awaitDrawAndApplyProxyGroups(generation, profileUuid)
                    }
                } else {
                    fragment.pendingProxySnapshot = null
                    fragment.deferredBindJob?.cancel()
                    fragment.deferredBindJob = null
                    fragment.bindProxyGroupsToUi(proxyGroups, false, true)
                    if (showLoadingIndicator) {
                        fragment.showLoading(false)
                    } else {
                        fragment.cancelScheduledLoading()
                    }
                    fragment.hasLoadedProxyGroups = true
                    fragment.lastLoadedServiceState = clashState
                    fragment.lastLoadedProfileUuid = profileUuid
                }
            }
            fragment.updateDisplayModeUI()
            // In tab mode, the tab layout is checked against the adapter's group names and
            // repaired if they disagree.
            if (fragment.currentDisplayMode == ProxyDisplayMode.TAB) {
                val groupNames = fragment.proxyGroupAdapter.getGroupNames()
                if (groupNames.isNotEmpty() && !fragment.validateTabLayoutIntegrity()) {
                    fragment.repairTabLayoutState()
                }
            }
            fragment.mainDesign?.updateMode(fragment.currentMode)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (fragment.isAdded) {
                fragment.cancelScheduledLoading()
                fragment.context?.let { ctx ->
                    Toast.makeText(
                        ctx,
                        fragment.getString(R.string.load_proxy_groups_failed, e.message),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }
}
