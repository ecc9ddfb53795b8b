/*
 * One member of a core proxy group: a proxy or a nested group, its kind and its last measured
 * delay in milliseconds (0 when untested or failed).
 */
package com.belnovo.diodos.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Proxy(
    val name: String,
    val subtitle: String = "",
    val type: Type = Type.Unknown,
    val delay: Int = 0,
) {
    /**
     * Callers map these by ordinal (Selector is 22, URLTest 24, LoadBalance 25, Smart 26), so the
     * order is fixed. A kind the app does not know decodes as Unknown.
     */
    enum class Type {
        Direct, Reject, RejectDrop, Compatible, Pass,
        Shadowsocks, ShadowsocksR, Snell, Socks5, Http,
        Vmess, Vless, Trojan, Hysteria, Hysteria2,
        Tuic, WireGuard, Ssh, Mieru, AnyTLS,
        Dns, Relay, Selector, Fallback, URLTest,
        LoadBalance, Smart, Socks4, Sudoku, Tailscale,
        OpenVPN, EasyTier, Https, Unknown,
    }
}
