/*
 * Loads proxy groups with an 8-second limit. A timeout, or a null result, becomes an IOException.
 * Cancellation is rethrown unlogged, and other failures are logged and then rethrown.
 */
package com.belnovo.diodos.fragment

import android.util.Log

import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun ProxyFragment.loadProxyGroupsOnline(profileUuid: UUID?) = try {
    withTimeoutOrNull(8_000L) {
        refreshProxyGroupsOnline(profileUuid)
    } ?: throw IOException("Proxy group query timed out")
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    Log.e("ProxyFragment", "Failed to load proxy groups online", e)
    throw e
}
