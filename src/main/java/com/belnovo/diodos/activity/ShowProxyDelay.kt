/*
 * Writes a measured delay into the adapter as text: 120 becomes "120ms", while 0, -1 or 65535
 * become "Timeout".
 */
package com.belnovo.diodos.activity

import com.belnovo.diodos.model.Proxy

fun showProxyDelay(delay: Int, activity: ProxySwitchPopupActivity, groupName: String, proxy: Proxy) {
    // Any delay outside 1..65534 ms is shown as a timeout
    if (delay > 0 && delay < 65535) {
        activity.adapter?.updateProxyDelay(groupName, proxy.name, "${delay}ms")
    } else {
        activity.adapter?.updateProxyDelay(groupName, proxy.name, "Timeout")
    }
}
