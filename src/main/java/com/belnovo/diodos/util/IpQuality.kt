/*
 * Holds one address's quality verdict: where it came from, optional type, organization and ASN,
 * plus proxy, VPN, Tor and abuse flags.
 */
package com.belnovo.diodos.util

enum class IpType { RESIDENTIAL, MOBILE, BUSINESS, HOSTING }

data class IpQuality(
    val ip: String,
    val source: IpQualitySource,
    val type: IpType?,
    val organization: String?,
    val asn: Int?,
    val isProxy: Boolean,
    val isVpn: Boolean,
    val isTor: Boolean,
    val isAbuser: Boolean
)
