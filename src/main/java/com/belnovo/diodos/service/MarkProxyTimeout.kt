/*
 * Sets one proxy's label to Timeout, the same text showProxyDelay uses for out-of-range delays.
 */
package com.belnovo.diodos.service

/** Shows a timeout result for one proxy node. */
internal suspend fun SystemProxySwitchService.markProxyTimeout(groupName: String, proxyName: String) {
    adapter?.updateProxyDelay(groupName, proxyName, "Timeout")
}
