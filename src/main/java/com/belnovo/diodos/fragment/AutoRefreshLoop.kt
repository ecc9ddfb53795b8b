/*
 * Keeps calling refreshConnections while the coroutine is active and isAutoRefreshing stays set,
 * waiting between rounds.
 */
package com.belnovo.diodos.fragment

import androidx.recyclerview.widget.RecyclerView
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun ConnectionsFragment.autoRefreshLoop() {
    while (coroutineContext.isActive && isAutoRefreshing) {
        val isIdle = recyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE
        // A round is skipped during a manual refresh, while the list scrolls, or while the
        // previous refreshJob is still running.
        if (!swipeRefreshLayout.isRefreshing && isIdle &&
            (refreshJob == null || refreshJob?.isActive != true)) {
            refreshConnections()
        }

        // More than 1000 connections wait 8 s, 501 to 1000 wait 5 s, fewer wait 2 s.
        val delayTime = when {
            allConnections.size > 1000 -> 8000L
            allConnections.size > 500 -> 5000L
            else -> 2000L
        }
        delay(delayTime)
    }
}
