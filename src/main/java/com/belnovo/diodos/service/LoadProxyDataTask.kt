/*
 * Loads proxy groups through clashManager and hands them to the UI on the main dispatcher. It
 * first probes the remote service, then picks a list of group names and queries each group to
 * build triples of group name, proxy names and the currently selected proxy. If a step outside the
 * inner catches throws, a load failure is shown on the main dispatcher instead.
 */
package com.belnovo.diodos.service

import android.util.Log
import com.belnovo.diodos.remote.Remote
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SystemProxySwitchService.loadProxyDataTask() {
    try {
        try {
            // Only probes the remote service; a failure is logged and ignored
            Remote.service.remote
        } catch (e: Exception) {
            Log.w("Diodos", "Failed to check remote service state", e)
        }

        // Each name query falls back to an empty list on its own, so one failing does not stop the
        // other.
        val allProxyGroupNames = try {
            clashManager.queryProxyGroupNames(false)
        } catch (e: Exception) {
            Log.e("Diodos", "Failed to query all proxy group names", e)
            Log.e(
                "SystemProxySwitchService",
                "AIDL调用失败，可能是Remote服务未连接",
                e
            )
            emptyList()
        }

        val finalProxyGroupNames = try {
            clashManager.queryProxyGroupNames(true)
        } catch (e: Exception) {
            Log.e("Diodos", "Failed to query selectable proxy group names", e)
            emptyList()
        }

        // The list from queryProxyGroupNames(true) is used when non-empty, otherwise the one from
        // queryProxyGroupNames(false); for example, [] and [A, B] gives [A, B].
        val targetProxyGroupNames =
            if (finalProxyGroupNames.isNotEmpty()) finalProxyGroupNames else allProxyGroupNames

        val proxyData = mutableListOf<Triple<String, List<String>, String>>()
        // Each entry holds the same triple instance that goes into proxyData, paired with that
        // group's icon.
        val groupsNeedingIcons = mutableListOf<Pair<Triple<String, List<String>, String>, String?>>()

        for (groupName in targetProxyGroupNames) {
            try {
                val proxyGroup = clashManager.queryProxyGroup(groupName)
                val groupProxyNames = proxyGroup.proxies.map { it.name }
                val currentSelectedProxy = proxyGroup.now
                val groupIcon = proxyGroup.icon
                // Groups with no proxies are left out of both lists, and a group whose query
                // throws is skipped while the loop continues.
                if (groupProxyNames.isNotEmpty()) {
                    val triple = Triple(groupName, groupProxyNames, currentSelectedProxy)
                    proxyData.add(triple)
                    groupsNeedingIcons.add(Pair(triple, groupIcon))
                }
            } catch (e: Exception) {
                Log.e("Diodos", "Failed to load group $groupName", e)
            }
        }

        withContext(Dispatchers.Main) {
            loadProxyDataUpdate(proxyData, groupsNeedingIcons)
        }
    } catch (e: Exception) {
        Log.e("Diodos", "Failed to load proxy data - outer catch", e)
        Log.e("SystemProxySwitchService", "Failed to load proxy data", e)
        withContext(Dispatchers.Main) {
            loadProxyDataFallback(e)
        }
    }
}
