package com.belnovo.diodos.converter

data class FallbackFilter(
    val geoip: Boolean = true,
    val geoipCode: String = "CN",
    val ipcidr: List<String> = listOf("240.0.0.0/4"),
)
