/*
 * Holds one traceroute hop's number, optional name and IP, round-trip times and timeout flag.
 */
package com.belnovo.diodos.util

data class ParsedTracerouteHop(
    val hopNumber: Int,
    val hostname: String?,
    val ip: String?,
    val rtts: List<Long>,
    val isTimeout: Boolean
)
