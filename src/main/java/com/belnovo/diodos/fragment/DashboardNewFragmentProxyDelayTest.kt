/*
 * Zeroes the shown proxy delay, runs a health check on the current group, waits a second and
 * reloads the node's delay. Any failure shows -1.
 */
package com.belnovo.diodos.fragment

import android.util.Log

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

internal suspend fun DashboardNewFragment.testProxyDelay() {
    try {
        currentProxyDelay = 0
        updateNetworkStatsCard()
        clashManager.healthCheck(currentProxyGroupName)
        delay(1000)
        getCurrentProxyNodeWithDelay()
        updateNetworkStatsCard()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("DashboardFragment", "Failed to test proxy delay", e)
        currentProxyDelay = -1
        updateNetworkStatsCard()
    }
}
