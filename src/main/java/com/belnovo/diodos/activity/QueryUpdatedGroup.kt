/*
 * Fetches the named group's current state, including each proxy's latest delay.
 */
package com.belnovo.diodos.activity

import com.belnovo.diodos.model.ProxyGroup

suspend fun queryUpdatedGroup(activity: ProxySwitchPopupActivity, groupName: String): ProxyGroup {
    return activity.clashManager.queryProxyGroup(groupName)
}
