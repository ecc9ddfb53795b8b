/*
 * Sends values from several flows to one handler each, picked by classId, and the target's type
 * must match that id or the cast throws. Id 0 drives proxy loading from service state, 1 adds
 * streamed text to a shared string holder, and the rest render card view holders. For service
 * state, the handler does one of four things. It defers while hidden, resets when another profile
 * is still loaded, reuses already-loaded content, or reloads.
 */
package com.belnovo.diodos.fragment

import com.belnovo.diodos.agent.api.AiStreamEvent
import com.belnovo.diodos.remote.Broadcasts
import com.belnovo.diodos.remote.Remote
import com.belnovo.diodos.util.ConnectivityChecker.Snapshot
import com.belnovo.diodos.util.MemoryUtil.MemoryBreakdown
import com.belnovo.diodos.util.RouteTraceRunner.State
import com.belnovo.diodos.view.cards.ConnectivityCheckCard.ConnectivityCheckCardViewHolder
import com.belnovo.diodos.view.cards.MemoryUsageCard.MemoryUsageCardViewHolder
import com.belnovo.diodos.view.cards.RouteTraceCard.RouteTraceCardViewHolder

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

// One collector shared by several flows; classId selects the handler for the target.
class ProxyFragmentCollector(
    private val classId: Int,
    private val target: Any?,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (classId) {
            0 -> (target as ProxyFragment).emit(value as Broadcasts.ClashState)
            1 -> {
                // Stream events that are not content deltas are skipped, so only delta text builds
                // up.
                val appendChunk = value as? AiStreamEvent.ContentDelta ?: return
                @Suppress("UNCHECKED_CAST")
                val streamed = target as Ref.ObjectRef<String>
                streamed.element = streamed.element + appendChunk.content
            }
            2 -> (target as ConnectivityCheckCardViewHolder).render(value as Snapshot)
            3 -> {
                // A null breakdown or a holder in preview mode leaves the card unchanged.
                val breakdown = value as MemoryBreakdown?
                if (breakdown != null && !(target as MemoryUsageCardViewHolder).previewMode) {
                    target.showBreakdownResult(breakdown)
                }
            }
            else -> (target as RouteTraceCardViewHolder).render(value as State, animated = true)
        }
    }

    private suspend fun ProxyFragment.emit(state: Broadcasts.ClashState) {
        if (isHidden) {
            // While hidden, a state that differs from the last loaded one queues a null entry in
            // pendingRefreshes, and nothing loads until the fragment is visible.
            if (hasLoadedProxyGroups && lastLoadedServiceState != state) pendingRefreshes.add(null)
            return
        }

        val activeProfileUuid = currentActiveProfileUuid()
        val activeProfileChanged = hasLoadedProxyGroups &&
            activeProfileUuid != null &&
            activeProfileUuid != lastLoadedProfileUuid
        // Either the pending flag or a broadcast generation that differs from the last handled one
        // counts as an override change.
        val overrideChanged = pendingOverrideRefresh ||
            Remote.broadcasts.overrideChangedGeneration != lastHandledOverrideGeneration
        val hasRenderedContent = hasRenderableProxyContent()

        if (activeProfileChanged &&
            state == Broadcasts.ClashState.RunningWithProfile &&
            Remote.broadcasts.loadedProfileUuid != null &&
            Remote.broadcasts.loadedProfileUuid != activeProfileUuid
        ) {
            // The service still has another profile loaded; reset and schedule a reload.
            resetProxyRuntimeStateForProfileChange()
            scheduleLoadingIfNeeded()
            return
        }

        // Nothing has changed since the last load and content is showing, so only pending
        // snapshots and refreshes are applied.
        if (hasLoadedProxyGroups &&
            lastLoadedServiceState == state &&
            !activeProfileChanged &&
            !overrideChanged &&
            hasRenderedContent
        ) {
            applyPendingProxySnapshot()
            flushPendingProxyRefreshes()
            return
        }

        // Storing the generation here stops the same override from causing another reset on the
        // next emission.
        if (activeProfileChanged || overrideChanged) {
            pendingOverrideRefresh = false
            lastHandledOverrideGeneration = Remote.broadcasts.overrideChangedGeneration
            resetProxyRuntimeStateForProfileChange()
        }

        // The loading indicator shows only when no proxy content has been rendered yet.
        loadProxyGroups(showLoading = !hasRenderedContent)
    }
}
