/*
 * After a failed load, shows the error message and fills the adapter with one sample group.
 */
package com.belnovo.diodos.service

fun SystemProxySwitchService.loadProxyDataFallback(e: Exception) {
    showToast("加载代理数据失败: ${e.message}")
    val fallbackData = listOf(
        Triple("错误测试组", listOf("测试节点1", "测试节点2"), "测试节点1")
    )
    adapter?.originalData = fallbackData
    adapter?.buildItemsFromData(fallbackData)
}
