/*
 * Every 10 s, while the service runs and the fragment is attached, it refreshes the activity
 * ranking card. A failed refresh is only logged and the loop continues.
 */
package com.belnovo.diodos.fragment

import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.runSlowUpdates(fragment: DashboardNewFragment) {
    while (isActive) {
        if (!fragment.isClashRunning || !fragment.isAdded || fragment.context == null) break

        try {
            fragment.updateActivityRankingCard()
        } catch (e: Exception) {
            Log.e("DashboardNewFragment", "Slow update failed: ${e.message}")
        }

        delay(10000)
    }
}
