/*
 * Blanks one node's delay label by passing null to the adapter, and does nothing when no adapter
 * is attached.
 */
package com.belnovo.diodos.service

import com.belnovo.diodos.model.Proxy

class ClearProxyDelayAction(
    private val proxy: Proxy,
    private val service: SystemProxySwitchService,
    private val groupName: String
) {
    
    suspend fun execute() {
        service.adapter?.updateProxyDelay(groupName, proxy.name, null)
    }
}
