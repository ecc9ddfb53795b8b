/*
 * Returns the current state of one proxy group from the clash manager, including each node's
 * delay.
 */
package com.belnovo.diodos.service

import com.belnovo.diodos.model.ProxyGroup

class FetchProxyGroupAction(
    private val service: SystemProxySwitchService,
    private val groupName: String
) {
    
    suspend fun execute(): ProxyGroup {
        return service.clashManager.queryProxyGroup(groupName)
    }
}
