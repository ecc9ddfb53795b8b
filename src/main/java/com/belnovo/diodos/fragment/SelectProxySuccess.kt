/*
 * Asks clashManager to select the proxy in the group, or to reset that group's selection, and
 * returns its success flag.
 */
package com.belnovo.diodos.fragment

import com.belnovo.diodos.model.Proxy

internal suspend fun ProxyFragment.selectProxySuccess(
    groupName: String,
    proxy: Proxy,
    shouldResetSelection: Boolean
): Boolean {
    return if (!shouldResetSelection) {
        clashManager.selectProxy(groupName, proxy.name)
    } else {
        clashManager.resetProxySelection(groupName)
    }
}
