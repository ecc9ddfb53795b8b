/*
 * Re-reads which proxy each selectable group has chosen and applies it on the main thread. A
 * failed name query gives an empty list, so nothing is refreshed.
 */
package com.belnovo.diodos.activity

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Refresh proxy data
 */
internal suspend fun ProxySwitchPopupActivity.refreshProxyData() {
    try {
        // 查询可选择的代理组名称
        val selectableGroupNames = try {
            clashManager.queryProxyGroupNames(true)
        } catch (e: Exception) {
            Log.e("Diodos", "Failed to query selectable proxy group names during refresh", e)
            emptyList()
        }

        withContext(Dispatchers.Main) {
            refreshProxyDataGroups(selectableGroupNames, this@refreshProxyData)
        }
    } catch (e: Exception) {
        Log.e("Diodos", "Failed to refresh proxy data", e)
    }
}
