/*
 * Once a second, while the service runs and the fragment is attached, it relaunches the traffic
 * stats job on the fragment if none is active, so updates never overlap.
 */
package com.belnovo.diodos.fragment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.runTrafficUpdates(fragment: DashboardNewFragment) {
    while (isActive) {
        if (!fragment.isClashRunning || !fragment.isAdded || fragment.context == null) break

        if (fragment.trafficStatsJob == null || !fragment.trafficStatsJob!!.isActive) {
            fragment.trafficStatsJob = fragment.launch { fragment.updateTrafficStats() }
        }

        delay(1000)
    }
}
