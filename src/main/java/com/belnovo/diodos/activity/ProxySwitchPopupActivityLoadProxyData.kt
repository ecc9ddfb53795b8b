/*
 * Gathers proxy group data in the background and hands it to the UI on the main thread. Selectable
 * group names are preferred, and all group names are used when none are selectable. Each group is
 * then queried for its proxy names, current proxy and icon, and groups without proxies are
 * dropped. If an exception escapes the inner handlers, loadProxyDataError gets it instead.
 */
package com.belnovo.diodos.activity

import android.util.Log
import android.widget.Toast

import com.belnovo.diodos.remote.Remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Load proxy data in background
 */
internal suspend fun ProxySwitchPopupActivity.loadProxyDataFromCore() {
    try {
        // 检查 Remote 服务资源状态
        try {
            val hasRemote = Remote.service.remote != null
            "Remote service resource state: ${if (hasRemote) "available" else "null"}"
        } catch (e: Exception) {
            Log.w("Diodos", "Failed to check remote service state", e)
        }

        // 尝试查询所有代理组名称
        val allGroupNames = try {
            // The false argument asks for every group; on failure this becomes an empty list and
            // the selectable query still runs.
            clashManager.queryProxyGroupNames(false)
        } catch (e: Exception) {
            Log.e("Diodos", "Failed to query all proxy group names", e)
            Log.e("ProxySwitchPopupActivity", "AIDL调用失败，可能是Remote服务未连接", e)
            emptyList()
        }

        // 尝试查询可选择的代理组名称
        val selectableGroupNames = try {
            // The true argument limits the query to selectable groups; with selectable [] and all
            // [A, B], groups A and B are loaded.
            clashManager.queryProxyGroupNames(true)
        } catch (e: Exception) {
            Log.e("Diodos", "Failed to query selectable proxy group names", e)
            emptyList()
        }

        // 如果可选择的代理组为空，则使用所有代理组名称
        val finalGroupNames = selectableGroupNames.ifEmpty { allGroupNames }

        // Each entry holds the group name, its proxy names and the current proxy, which may be
        // null.
        val groupData = mutableListOf<Triple<String, List<String>, String?>>()
        val groupIcons = mutableListOf<Pair<Triple<String, List<String>, String?>, String?>>()

        for (groupName in finalGroupNames) {
            // A group that fails to load is logged and skipped, so the other groups still load.
            try {
                val proxyGroup = clashManager.queryProxyGroup(groupName)

                val proxyNames = proxyGroup.proxies.map { it.name }
                val currentProxy = proxyGroup.now
                val iconUrl = proxyGroup.icon

                // 没有代理的组不显示
                if (proxyNames.isNotEmpty()) {
                    val groupInfo = Triple(groupName, proxyNames, currentProxy)
                    groupData.add(groupInfo)
                    groupIcons.add(Pair(groupInfo, iconUrl))
                }
            } catch (e: Exception) {
                Log.e("Diodos", "Failed to load group $groupName", e)
            }
        }

        // Update UI on main thread
        withContext(Dispatchers.Main) {
            // Passes the activity itself, so the UI gets every group that loaded without error.
            loadProxyDataUi(groupData, this@loadProxyDataFromCore, groupIcons)
        }
    } catch (e: Exception) {
        Log.e("Diodos", "Failed to load proxy data - outer catch", e)
        Log.e("ProxySwitchPopupActivity", "Failed to load proxy data", e)
        withContext(Dispatchers.Main) {
            loadProxyDataError(this@loadProxyDataFromCore, e)
        }
    }
}

/** Shows the loaded groups with their icons; an empty result only tells the user so. */
private fun loadProxyDataUi(
    groupData: List<Triple<String, List<String>, String?>>,
    activity: ProxySwitchPopupActivity,
    groupIcons: List<Pair<Triple<String, List<String>, String?>, String?>>
) {
    if (groupData.isEmpty()) {
        Toast.makeText(activity, "没有可用的代理组", Toast.LENGTH_SHORT).show()
    }
    activity.adapter?.updateDataWithIcons(groupIcons)
}

private fun loadProxyDataError(activity: ProxySwitchPopupActivity, e: Exception) {
    Toast.makeText(activity, "加载代理数据失败: ${e.message}", Toast.LENGTH_SHORT).show()
}
