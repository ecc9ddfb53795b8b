/*
 * Shows "loading" as the proxy's delay; skipped when the adapter is null.
 */
package com.belnovo.diodos.activity

import com.belnovo.diodos.model.Proxy

fun markProxyLoading(activity: ProxySwitchPopupActivity, groupName: String, proxy: Proxy) {
    activity.adapter?.updateProxyDelay(groupName, proxy.name, "loading")
}
