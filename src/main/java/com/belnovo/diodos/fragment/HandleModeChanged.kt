/*
 * After a short pause, clears cached proxy groups and reloads them uncached, unless detached.
 */
package com.belnovo.diodos.fragment

import kotlinx.coroutines.delay

internal suspend fun ProxyFragment.handleModeChanged() {
    delay(150)

    if (!isAdded) return
    
    // 模式变化后先清空缓存的代理组数据
    clearProxyGroupCachesForModeChange()
    
    // 延迟后重新加载代理组（不使用缓存）
    loadProxyGroups(false)
}
