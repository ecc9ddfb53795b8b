/*
 * Refreshes the dashboard's traffic and subscription display while the fragment is attached. It
 * fills in the mode and traffic history only if they are still empty, redraws the cards, then
 * makes sure traffic polling is running.
 */
package com.belnovo.diodos.fragment

import android.util.Log
import kotlinx.coroutines.launch

private suspend fun DashboardNewFragment.checkClashState() {
    try {
        // Returns early when detached, because every later step touches fragment state.
        if (!isAdded || context == null) {
            return
        }

        // Lấy mode hiện tại nếu chưa có
        if (currentMode.isEmpty()) {
            currentMode = modeManager.getCurrentMode()
        }

        // Khởi tạo traffic history nếu chưa có
        if (trafficHistory.isEmpty()) {
            // Add dummy data to initialize history
            repeat(5) {
                // Five (0, 0) entries are added only when the history is empty, so repeated calls
                // never add more.
                trafficHistory.add(Pair(0L, 0L))
            }
        }

        // Update traffic chart card visibility and data
        updateTrafficChartCard()

        // Update traffic display
        updateTrafficUI()

        // Start traffic stats job if not already running
        if (trafficStatsJob == null || !trafficStatsJob!!.isActive) {
            // A new stats job launches only when none exists or the previous one has finished, so
            // two stats loops never run at once.
            trafficStatsJob = launch {
                updateTrafficStats()
            }
        }
        startTrafficUpdates()

        // Update subscription info card
        updateSubscriptionInfoCard()
    } catch (e: Exception) {
        // Failures are logged and swallowed, so callers never see an exception.
        Log.e("DashboardNewFragment", "Failed to query clash state: ${e.message}")
    }
}
