/*
 * Shows a node's measured delay in the adapter as milliseconds, and does nothing when no adapter
 * is attached.
 */
package com.belnovo.diodos.service

import com.belnovo.diodos.model.Proxy

class UpdateProxyDelayAction(
    private val delay: Int,
    private val service: SystemProxySwitchService,
    private val groupName: String,
    private val proxy: Proxy
) {
    
    suspend fun execute() {
        service.adapter?.let { adapter ->
            if (delay > 0 && delay < 65535) {
                adapter.updateProxyDelay(groupName, proxy.name, "${delay}ms")
            } else {
                adapter.updateProxyDelay(groupName, proxy.name, null)
            }
        }
    }
}
