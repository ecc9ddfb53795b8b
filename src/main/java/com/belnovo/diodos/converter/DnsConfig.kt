package com.belnovo.diodos.converter

data class DnsConfig(
    val enable: Boolean = true,
    val ipv6: Boolean = false,
    val enhancedMode: String = "fake-ip",
    val fakeIpRange: String = "198.18.0.1/16",
    val nameserver: List<String>,
    val fallback: List<String>,
    val fallbackFilter: FallbackFilter? = null,
)
