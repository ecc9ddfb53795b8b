/*
 * Tests one proxy step by step. It shows loading on Main, runs the health check and re-queries the
 * group on IO, then shows the node's delay on Main. Any exception along the way is logged, and the
 * node is shown as Timeout.
 */
package com.belnovo.diodos.service

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Speed test a single proxy node and update its delay display.
 */
internal suspend fun SystemProxySwitchService.runProxySpeedTest(groupName: String, proxyName: String) {
    try {
        withContext(Dispatchers.Main) {
            markProxyLoading(groupName, proxyName)
        }
        withContext(Dispatchers.IO) {
            checkProxyHealth(groupName, proxyName)
        }
        val updatedGroup = withContext(Dispatchers.IO) {
            queryGroup(groupName)
        }
        val proxy = updatedGroup.proxies.find { it.name == proxyName }
        // A node missing from the refreshed group, or one with no delay, becomes -1, which
        // showProxyDelay shows as Timeout.
        val delay = proxy?.delay ?: -1
        withContext(Dispatchers.Main) {
            showProxyDelay(delay, groupName, proxyName)
        }
    } catch (e: Exception) {
        Log.e("Diodos", "Speed test failed for $proxyName", e)
        withContext(Dispatchers.Main) {
            markProxyTimeout(groupName, proxyName)
        }
    }
}
