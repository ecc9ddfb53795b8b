/*
 * Bundles a named group's proxies and kind; now, proxies and pinned can change.
 */
package com.belnovo.diodos.model

data class ProxyGroup(
    val name: String,
    val type: Proxy.Type,
    var proxies: List<Proxy>,
    var now: String,
    val icon: String?,
    var pinned: String?
)
