/*
 * Sets a proxy's delay label to the loading text, and does nothing while adapter is null.
 */
package com.belnovo.diodos.service

/** Shows the loading placeholder for a proxy before its speed test starts. */
internal suspend fun SystemProxySwitchService.markProxyLoading(groupName: String, proxyName: String) {
    adapter?.updateProxyDelay(groupName, proxyName, "loading")
}
