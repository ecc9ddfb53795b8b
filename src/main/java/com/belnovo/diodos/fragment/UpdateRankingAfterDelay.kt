/*
 * Delays a ranking card refresh by three seconds, then re-checks the fragment, because it may have
 * paused or Clash may have stopped during the wait.
 */
package com.belnovo.diodos.fragment

import kotlinx.coroutines.delay

/**
 * Waits three seconds, then refreshes the activity ranking card if the fragment is still
 * resumed and Clash is running.
 */
suspend fun updateRankingAfterDelay(fragment: DashboardNewFragment) {
    delay(3000L)
    if (fragment.isAdded && fragment.isResumed && fragment.context != null && fragment.isClashRunning) {
        fragment.updateActivityRankingCard()
    }
}
