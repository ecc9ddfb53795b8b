/*
 * Waits for the next draw pass and a 360 ms delay, then applies the pending proxy snapshot. It
 * does so only if the fragment is still added and this load is still current.
 */
package com.belnovo.diodos.fragment

import java.util.UUID

import kotlinx.coroutines.delay

internal suspend fun ProxyFragment.awaitDrawAndApplyProxyGroups(
    loadGeneration: Long,
    loadProfileUuid: UUID?
) {
    if (recyclerView.isAttachedToWindow) {
        awaitNextDrawPass(recyclerView)
    }
    delay(360L)
    if (!isAdded) return
    if (!isCurrentProxyLoad(loadGeneration, loadProfileUuid)) return
    deferredBindJob = null
    applyPendingProxySnapshot()
}
