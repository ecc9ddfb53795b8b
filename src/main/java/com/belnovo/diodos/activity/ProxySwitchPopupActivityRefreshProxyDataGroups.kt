/*
 * Queries each named group and sets its current proxy as the selection in the adapter; a group
 * that fails is logged and skipped.
 */
package com.belnovo.diodos.activity

import android.util.Log

internal suspend fun refreshProxyDataGroups(finalGroupNamesToRefresh: List<String>, activity: ProxySwitchPopupActivity) {
    for (groupName in finalGroupNamesToRefresh) {
        try {
            val proxyGroup = activity.clashManager.queryProxyGroup(groupName)
            // While adapter is null, the queried value is dropped.
            activity.adapter?.updateProxySelection(groupName, proxyGroup.now)
        } catch (e: Exception) {
            Log.e("Diodos", "Failed to refresh group $groupName", e)
        }
    }
}
