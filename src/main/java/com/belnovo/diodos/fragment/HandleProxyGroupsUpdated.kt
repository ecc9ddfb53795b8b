/*
 * Handles a group update: it is queued while the page is unreadable or a load is running;
 * otherwise the named group is refreshed, or all groups if the name is blank.
 */
package com.belnovo.diodos.fragment

internal suspend fun ProxyFragment.handleProxyGroupsUpdated(sourceGroupName: String?) {
    if (!isAdded || runCatching { proxyGroupAdapter }.isFailure) return

    val canReadProxyPage = canReadProxyPage()

    if (!canReadProxyPage) {
        pendingRefreshes.add(sourceGroupName)
        return
    }
    if (loadProxyGroupsJob?.isActive == true) {
        pendingRefreshes.add(sourceGroupName)
        return
    }
    if (!sourceGroupName.isNullOrBlank()) {
        updateSingleGroupDisplay(sourceGroupName)
    } else {
        loadProxyGroups(false)
    }
}
