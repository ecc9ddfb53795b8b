/*
 * Tests one proxy by marking its row as loading, running a health check and re-reading the group
 * on IO, then showing the measured delay or a timeout.
 */
package com.belnovo.diodos.activity

import android.util.Log
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Start speed test for a specific proxy.
 */
internal fun ProxySwitchPopupActivity.startProxySpeedTest(groupName: String, proxyName: String) {
    lifecycleScope.launch {
        try {
            // Update UI to show testing
            withContext(Dispatchers.Main) {
                adapter?.updateProxyDelay(groupName, proxyName, "loading")
            }
            withContext(Dispatchers.IO) {
                clashManager.healthCheckProxy(groupName, proxyName)
            }
            val updatedGroup = withContext(Dispatchers.IO) {
                clashManager.queryProxyGroup(groupName)
            }
            val proxy = updatedGroup.proxies.find { it.name == proxyName }
            // If the proxy is missing from the refreshed group, the delay becomes -1, which is
            // shown as a timeout.
            val delay = proxy?.delay ?: -1
            withContext(Dispatchers.Main) {
                // Only delays strictly between 0 and 65535 count as measured, so 120 shows "120ms"
                // while 0 or 65535 shows "Timeout".
                if (delay > 0 && delay < 65535) {
                    adapter?.updateProxyDelay(groupName, proxyName, "${delay}ms")
                } else {
                    adapter?.updateProxyDelay(groupName, proxyName, "Timeout")
                }
            }
        } catch (e: Exception) {
            Log.e("Diodos", "Speed test failed for $proxyName", e)
            // A failed check or query still replaces the loading label.
            withContext(Dispatchers.Main) {
                adapter?.updateProxyDelay(groupName, proxyName, "Timeout")
            }
        }
    }
}
