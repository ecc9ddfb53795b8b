/*
 * Speed-tests one proxy: it marks the proxy loading on Main, health-checks it and then re-queries
 * its group on IO, and shows the new delay on Main; any exception shows Timeout instead.
 */
package com.belnovo.diodos.activity

import android.util.Log
import com.belnovo.diodos.model.Proxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun speedTestProxy(activity: ProxySwitchPopupActivity, groupName: String, proxy: Proxy) {
    try {
        withContext(Dispatchers.Main) { markProxyLoading(activity, groupName, proxy) }
        withContext(Dispatchers.IO) { healthCheckProxyTask(activity, groupName, proxy) }
        val updatedGroup = withContext(Dispatchers.IO) { queryUpdatedGroup(activity, groupName) }
        // A proxy missing from the refreshed group yields -1, which showProxyDelay renders as
        // Timeout.
        val delay = updatedGroup.proxies.find { it.name == proxy.name }?.delay ?: -1
        withContext(Dispatchers.Main) { showProxyDelay(delay, activity, groupName, proxy) }
    } catch (e: Exception) {
        Log.e("Diodos", "Speed test failed for ${proxy.name}", e)
        withContext(Dispatchers.Main) {
            showProxyTimeout(activity, groupName, proxy)
        }
    }
}
