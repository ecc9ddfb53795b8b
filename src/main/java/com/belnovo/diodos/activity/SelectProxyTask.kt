/*
 * Asks the clash manager to select a proxy within a group, then passes the result to
 * onProxySelected on the main dispatcher.
 */
package com.belnovo.diodos.activity

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun selectProxyTask(activity: ProxySwitchPopupActivity, groupName: String, proxyName: String) {
    try {
        val res = activity.clashManager.selectProxy(groupName, proxyName)
        withContext(Dispatchers.Main) {
            activity.selectProxyResult(res, groupName, proxyName)
        }
    } catch (e: Exception) {
        // Any exception from the selection is logged, and onProxySelectFailed runs on Main
        // instead.
        Log.e("Diodos", "Failed to select proxy", e)
        withContext(Dispatchers.Main) {
            activity.selectProxyFailed()
        }
    }
}
