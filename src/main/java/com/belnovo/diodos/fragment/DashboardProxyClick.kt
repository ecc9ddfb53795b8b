/*
 * The network-stats card's proxy click: it opens the proxies page of the dashboard it belongs to.
 * The dashboard stays reachable as fragment, so a view that only has the shared static listener (the
 * re-test toast action) can ask that dashboard to test the current proxy's delay.
 */
package com.belnovo.diodos.fragment

import com.belnovo.diodos.meta.R

class DashboardProxyClick(@JvmField val fragment: DashboardNewFragment) : () -> Unit {
    override fun invoke() {
        val targetId = if (fragment.resources.getBoolean(R.bool.config_bottomBar)) R.id.proxiesFragment else R.id.nav_proxies
        fragment.navigateTo(targetId)
    }
}
