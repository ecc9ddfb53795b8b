/*
 * Cloudflare's published IPv4 ranges as (base address, netmask) pairs of unsigned 32-bit values,
 * with the IPv4 parser used to test an address against them.
 */
package com.belnovo.diodos.util

object CloudflareRanges {

    private val cidrs = listOf(
        "173.245.48.0/20", "103.21.244.0/22", "103.22.200.0/22", "103.31.4.0/22",
        "141.101.64.0/18", "108.162.192.0/18", "190.93.240.0/20", "188.114.96.0/20",
        "197.234.240.0/22", "198.41.128.0/17", "162.158.0.0/15", "104.16.0.0/13",
        "104.24.0.0/14", "172.64.0.0/13", "131.0.72.0/22",
    )

    /** An address matches a range when masking it gives the range's base. */
    val ranges: List<Pair<Long, Long>> = cidrs.map { cidr ->
        val bits = cidr.substringAfter('/').toInt()
        val mask = (0xFFFFFFFFL shl (32 - bits)) and 0xFFFFFFFFL
        (toLong(cidr.substringBefore('/')) ?: 0L) to mask
    }

    /** Dotted IPv4 text as an unsigned value, or null when it is not IPv4. */
    fun toLong(ip: String): Long? {
        val parts = ip.trim().split('.')
        if (parts.size != 4) return null
        var value = 0L
        for (part in parts) {
            val octet = part.toIntOrNull()?.takeIf { it in 0..255 } ?: return null
            value = (value shl 8) or octet.toLong()
        }
        return value
    }
}
