/*
 * Refreshes one queued batch of proxy groups after a short delay, stopping once the proxy page
 * can't be read. Groups left over, even after cancellation or an error, return to pendingRefreshes
 * if the queue generation hasn't changed. The queue pump is then posted to the view whenever a
 * view exists.
 */
package com.belnovo.diodos.fragment

import com.belnovo.diodos.util.ProxyRefreshQueue.Request

import kotlinx.coroutines.delay

internal suspend fun ProxyFragment.flushPendingProxyRefreshes(request: Request, queueGeneration: Long) {
    val batch = request.groups
    var flushedCount = 0
    try {
        delay(120L)
        for ((index, group) in batch.withIndex()) {
            if (!canReadProxyPage()) break
            updateSingleGroupDisplay(group)
            // Counts only completed groups, so a group that throws midway is requeued too.
            flushedCount = index + 1
        }
    } finally {
        // Groups not refreshed yet are queued again, unless a newer queue generation has started
        if (queueGeneration == refreshQueueGeneration) {
            batch.drop(flushedCount).forEach(pendingRefreshes::add)
        }
        view?.post(ProxyFragmentUiUpdate(this, 6))
    }
}
