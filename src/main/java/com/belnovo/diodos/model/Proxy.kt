/*
 * Holds one proxy entry with its name, kind and subtitle, plus mutable delay and selection state.
 */
package com.belnovo.diodos.model

data class Proxy(
    val name: String,
    val type: Type,
    var delay: Int,
    var selected: Boolean,
    val subtitle: String
) {
    /**
     * Covers single protocols and group kinds such as SELECTOR, URLTEST and RELAY alike.
     */
    enum class Type {
        DIRECT, REJECT, REJECTDROP, COMPATIBLE, PASS, DNS,
        SHADOWSOCKS, SHADOWSOCKSR, SNELL, SOCKS5, SOCKS4, HTTP, HTTPS,
        VMESS, VLESS, TROJAN, HYSTERIA, HYSTERIA2, TUIC, WIREGUARD,
        SSH, MIERU, ANYTLS, SUDOKU, TAILSCALE, OPENVPN, RELAY, SELECTOR,
        FALLBACK, URLTEST, LOADBALANCE, SMART, UNKNOWN, EASYTIER
    }
}
