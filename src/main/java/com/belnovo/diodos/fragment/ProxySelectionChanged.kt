/*
 * Reacts to a proxy selection change by reloading every group, refreshing one group, or updating
 * only the selected proxy, depending on which names are present.
 */
package com.belnovo.diodos.fragment

/**
 * 代理选择变化处理
 * */
suspend fun ProxyFragment.handleProxySelectionChanged(groupName: String?, proxyName: String?) {
    if (!isAdded || proxyGroupAdapter == null) return
    
    val shouldRefresh = canReadProxyPage()
    
    if (!shouldRefresh) {
        // A null or blank group name is queued as it is.
        pendingRefreshes.add(groupName)
        return
    }
    
    when {
        groupName.isNullOrBlank() -> {
            loadProxyGroups(false)
        }
        proxyName.isNullOrBlank() -> {
            updateSingleGroupDisplay(groupName)
        }
        else -> {
            updateProxySelectionOnly(groupName, proxyName)
        }
    }
}
