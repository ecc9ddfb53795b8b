/*
 * Starts a speed test for every proxy in one group. It clears the group's shown delays, reads the
 * group from clashManager, launches one coroutine per proxy, then applies the group results on the
 * main thread. An exception from the steps run directly here is logged and reported on Main.
 */
package com.belnovo.diodos.service

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Speed test all proxies in a specific group and update their delays.
 */
internal suspend fun SystemProxySwitchService.runGroupSpeedTest(
    scope: CoroutineScope,
    groupName: String
) {
    try {
        adapter?.clearGroupDelays(groupName)
        val currentGroup = clashManager.queryProxyGroup(groupName)
        val totalCount = currentGroup.proxies.size

        for (proxy in currentGroup.proxies) {
            // launch does not suspend, so the loop finishes at once and the next step runs while
            // these tests may still be going. Their exceptions are not caught by this try.
            scope.launch {
                SpeedTestProxyAction(proxy, this@runGroupSpeedTest, groupName).execute()
            }
        }

        withContext(Dispatchers.Main) {
            ShowStartToastAction(this@runGroupSpeedTest, groupName).execute()
        }
    } catch (e: Exception) {
        Log.e("Diodos", "Failed to start group speed test", e)
        withContext(Dispatchers.Main) {
            ShowFailureToastAction(this@runGroupSpeedTest, e).execute()
        }
    }
}
