/*
 * Applies loaded proxy groups to the adapter, each a Triple of group name, node list and selected
 * node, or fills it with fixed sample groups when none exist.
 */
package com.belnovo.diodos.service

import com.belnovo.diodos.common.log.Log

fun SystemProxySwitchService.loadProxyDataUpdate(
    proxyGroups: List<Triple<String, List<String>, String>>,
    proxyGroupsWithIcons: List<Pair<Triple<String, List<String>, String>, String?>>
) {
    // Only proxyGroups is checked for emptiness, but the adapter receives the icon variant.
    if (proxyGroups.isNotEmpty()) {
        adapter?.updateDataWithIcons(proxyGroupsWithIcons)
    } else {
        Log.w("No proxy groups available, showing test data")
        val testData = listOf(
            Triple("测试组1", listOf("节点1", "节点2", "节点3"), "节点2"),
            Triple("测试组2", listOf("节点A", "节点B", "节点C"), "节点A")
        )
        // Stores the sample data as originalData as well as building items from it.
        adapter?.originalData = testData
        adapter?.buildItemsFromData(testData)
        showToast("没有可用的代理组，显示测试数据")
    }
}
