/*
 * Asks clashManager to select a proxy within a group, then shows the outcome as a toast on the
 * main dispatcher. In every case it then hides the floating window and stops the service.
 */
package com.belnovo.diodos.service

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun SystemProxySwitchService.selectProxyTask(groupName: String, proxyName: String) {
    try {
        val success =
            clashManager.selectProxy(groupName, proxyName)
        withContext(Dispatchers.Main) {
            if (success) {
                showToast("已切换到 $proxyName")
            } else {
                com.belnovo.diodos.common.log.Log.w("Failed to switch proxy: $groupName -> $proxyName")
                showToast("切换失败")
            }

            // The child coroutine delays closing by one second so the toast is seen first;
            // withContext waits for this child before returning.
            launch {
                delay(1000)
                hideFloatingWindow()
                stopSelf()
            }
        }
    } catch (e: Exception) {
        // After an exception, the window closes and the service stops at once, with no delay.
        Log.e("Diodos", "Failed to select proxy", e)
        withContext(Dispatchers.Main) {
            showToast("切换失败")
            hideFloatingWindow()
            stopSelf()
        }
    }
}
