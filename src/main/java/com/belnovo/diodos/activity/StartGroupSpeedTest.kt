/*
 * Clears the group's shown delays, fetches its proxy list, then launches one child coroutine per
 * proxy so all tests run at once.
 */
package com.belnovo.diodos.activity

import android.util.Log
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Start speed test for all proxies in a group independently.
 */
internal fun ProxySwitchPopupActivity.startGroupSpeedTest(groupName: String) {
    lifecycleScope.launch {
        try {
            // Clear existing group delays
            adapter?.clearGroupDelays(groupName)

            val group = clashManager.queryProxyGroup(groupName)

            // Test all proxies in group concurrently, as children of this coroutine
            group.proxies.forEach { proxyInfo ->
                launch {
                    // Each child is tied to lifecycleScope and is cancelled when the activity's
                    // lifecycle ends.
                    speedTestProxy(this@startGroupSpeedTest, groupName, proxyInfo)
                }
            }
        } catch (e: Exception) {
            Log.e("Diodos", "Failed to start group speed test", e)
        }
    }
}
