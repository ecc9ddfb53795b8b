/*
 * Holds one WireGuard proxy as an immutable data class. Name, server, port and udp override the
 * Proxy base, and udp defaults to true. The private key is the only credential without a null
 * option, so absent optional settings stay null.
 */
package com.belnovo.diodos.converter

data class WireGuard(
    override val name: String,
    override val server: String,
    override val port: Int,
    val privateKey: String,
    val publicKey: String?,
    val peerPublicKey: String? = null,
    val presharedKey: String?,
    val ip: String?,
    val ipv6: String?,
    val reserved: ArrayList<*>?,
    val mtu: Int?,
    override val udp: Boolean = true,
    val dns: List<*>? = null,
    val workers: Int? = null,
    val refreshServerIpInterval: Int? = null,
    val remoteDnsResolve: Boolean? = null,
    val dnsPreferH3: Boolean? = null,
    val allowedIps: List<*>? = null,
    val persistentKeepalive: Int? = null,
    val amneziawg: AmneziaWgOpts? = null,
    val peers: List<*>? = null,
    val extraFields: Map<*, *>? = null
) : Proxy() {
    /**
     * Fixed for every instance rather than taken from the constructor.
     */
    override val type: String = "wireguard"

}
