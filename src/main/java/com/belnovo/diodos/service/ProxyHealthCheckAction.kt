/*
 * Asks the clash manager to health-check one node, by name, within the given group; nothing is
 * returned here.
 */
package com.belnovo.diodos.service

import com.belnovo.diodos.model.Proxy

class ProxyHealthCheckAction(
    private val proxy: Proxy,
    private val service: SystemProxySwitchService,
    private val groupName: String
) {
    
    suspend fun execute() {
        service.clashManager.healthCheckProxy(groupName, proxy.name)
    }
}
