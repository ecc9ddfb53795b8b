/*
 * Triggers one proxy's health check; delay results come from a later group query.
 */
package com.belnovo.diodos.activity

import com.belnovo.diodos.model.Proxy

suspend fun healthCheckProxyTask(activity: ProxySwitchPopupActivity, groupName: String, proxy: Proxy) {
    activity.clashManager.healthCheckProxy(groupName, proxy.name)
}
