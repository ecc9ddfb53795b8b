/*
 * Returns the group's current state from clashManager, which lets callers read delays after a
 * health check.
 */
package com.belnovo.diodos.service

import com.belnovo.diodos.model.ProxyGroup

/** Reloads a proxy group through the ClashManager. */
internal suspend fun SystemProxySwitchService.queryGroup(groupName: String): ProxyGroup {
    return clashManager.queryProxyGroup(groupName)
}
