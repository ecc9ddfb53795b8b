/*
 * Outcome of one probe toward a hop: whether a reply came back, the address it came from and its
 * round-trip time in milliseconds.
 */
package com.belnovo.diodos.data

data class ProbeResult(
    val isSuccess: Boolean,
    val fromAddress: String?,
    val rtt: Float
)
