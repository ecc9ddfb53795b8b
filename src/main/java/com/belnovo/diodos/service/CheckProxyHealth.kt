/*
 * Asks clashManager to health-check one node; callers read its delay afterward.
 */
package com.belnovo.diodos.service

/** Runs a Clash health check for one proxy node. */
internal suspend fun SystemProxySwitchService.checkProxyHealth(groupName: String, proxyName: String) {
    clashManager.healthCheckProxy(groupName, proxyName)
}
