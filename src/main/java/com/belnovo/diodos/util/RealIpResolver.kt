/*
 * Turns a host into the real IP address that traffic to it reaches, and judges whether an address
 * is one a trace or a lookup can use: fake-ip answers of the core and private, loopback,
 * link-local, multicast and shared addresses are not.
 */
package com.belnovo.diodos.util

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

object RealIpResolver {

    /** Why no usable entry IP was found. */
    enum class Problem { RESOLVE_FAILED, IPV6_ONLY, UNROUTABLE }

    private val ipv4 = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")

    /** A literal address comes back as it is; a name is resolved, and a fake-ip answer gives null. */
    suspend fun resolve(host: String): String? {
        val trimmed = host.trim().removeSurrounding("[", "]")
        if (trimmed.isEmpty()) return null
        if (trimmed.contains(':')) return literal(trimmed)?.hostAddress
        return IpAddressUtil.resolveHostToIp(trimmed)
    }

    /** True for the core's fake-ip range, 198.18.0.0/16. */
    fun isFakeIp(ip: String): Boolean = IpAddressUtil.isFakeIp(ip)

    fun isRoutable(ip: String): Boolean {
        val address = literal(ip) ?: return false
        if (address.isAnyLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress ||
            address.isSiteLocalAddress || address.isMulticastAddress
        ) return false
        val first = address.address[0].toInt() and 0xff
        return when (address) {
            // 0.0.0.0/8, 100.64.0.0/10 (shared address space) and 240.0.0.0/4 are not reachable.
            is Inet4Address -> first != 0 && first < 240 &&
                !(first == 100 && (address.address[1].toInt() and 0xc0) == 64)
            // fc00::/7 unique-local
            is Inet6Address -> (first and 0xfe) != 0xfc
            else -> false
        }
    }

    /** Parses an address literal without a DNS lookup; anything else gives null. */
    private fun literal(ip: String): InetAddress? {
        val text = ip.trim().removeSurrounding("[", "]").substringBefore('%')
        val isLiteral = ipv4.matches(text) && text.split('.').all { it.toInt() <= 255 } ||
            text.contains(':') && text.all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' || it == ':' || it == '.' }
        if (!isLiteral) return null
        return runCatching { InetAddress.getByName(text) }.getOrNull()
    }
}
