/*
 * Forwards a proxy selection change to the IP card handler, passing just its generation number,
 * and does nothing when the fragment is detached.
 */
package com.belnovo.diodos.fragment

/**
 * After guard checks, forwards the proxy selection generation to the IP card logic.
 */
fun applyProxySelectionChange(
    fragment: DashboardNewFragment,
    groupName: String,
    proxyName: String,
    generation: Long,
) {
    if (!fragment.isAdded || fragment.context == null) return
    fragment.handleProxySelectionChangedForIpCard(generation)
}
