/*
 * Sets the proxy's delay text to "Timeout"; no-op when the adapter is null.
 */
package com.belnovo.diodos.activity

import com.belnovo.diodos.model.Proxy

fun showProxyTimeout(activity: ProxySwitchPopupActivity, groupName: String, proxy: Proxy) {
    activity.adapter?.updateProxyDelay(groupName, proxy.name, "Timeout")
}
