/*
 * Turns a delay number into a proxy's label text, through adapter when it is present.
 */
package com.belnovo.diodos.service

/** Displays the measured delay for a proxy node. */
internal suspend fun SystemProxySwitchService.showProxyDelay(
    delay: Int,
    groupName: String,
    proxyName: String
) {
    // Only 1 to 65534 counts as a real delay. So 120 shows "120ms", while 0, -1 or 65535 shows
    // Timeout.
    if (delay > 0 && delay < 65535) {
        adapter?.updateProxyDelay(groupName, proxyName, "${delay}ms")
    } else {
        adapter?.updateProxyDelay(groupName, proxyName, "Timeout")
    }
}
