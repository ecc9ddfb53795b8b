/*
 * Sends a tapped proxy to one of the adapter's callbacks, chosen by kind, always for the one group
 * fixed at construction.
 */
package com.belnovo.diodos.adapter

import com.belnovo.diodos.model.Proxy
import com.belnovo.diodos.model.ProxyGroup

internal class ProxyClickHandler(val kind: Int, val adapter: ProxyGroupAdapter, val group: ProxyGroup) : (Proxy) -> Unit {
    override fun invoke(proxy: Proxy): Unit {
        // Kinds 1, 3 and 4 start a speed test by proxy name, while 0, 2 and any other value select
        // the proxy with the group's type and pinned value.
        when (kind) {
            0 -> adapter.onProxySelected(group.name, proxy, group.type, group.pinned)
            1 -> adapter.onProxySpeedTest(group.name, proxy.name)
            2 -> adapter.onProxySelected(group.name, proxy, group.type, group.pinned)
            3 -> adapter.onProxySpeedTest(group.name, proxy.name)
            4 -> adapter.onProxySpeedTest(group.name, proxy.name)
            else -> adapter.onProxySelected(group.name, proxy, group.type, group.pinned)
        }
    }
}
