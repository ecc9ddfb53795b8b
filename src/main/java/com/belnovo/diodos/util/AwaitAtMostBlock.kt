/*
 * Lets a caller bound how long it waits on a block that runs on the IO dispatcher.
 */
package com.belnovo.diodos.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

// Waits for the block at most timeoutMs; yields null on timeout or failure.
internal suspend fun <T> MTREngine.awaitAtMost(timeoutMs: Long, block: suspend () -> T): T? {
    // The scope has no parent, so a timeout ends only this wait and does not cancel the running
    // block. A block that returns null looks the same as a timeout.
    val deferred = CoroutineScope(Dispatchers.IO).async { awaitAtMostDeferred(block) }
    return withTimeoutOrNull(timeoutMs) { deferred.await() }
}
