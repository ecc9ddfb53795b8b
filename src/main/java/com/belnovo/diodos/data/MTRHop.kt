/*
 * Immutable record of one route hop: address, round-trip times, packet loss, optional location and
 * network details, status.
 */
package com.belnovo.diodos.data

data class MTRHop(
    val hopNumber: Int,
    val ipAddress: String?,
    val hostname: String?,
    val rttAvg: Float,
    val rttMin: Float,
    val rttMax: Float,
    val packetLoss: Float,
    val geoInfo: GeoInfo?,
    val ispInfo: String?,
    val asNumber: String?,
    val status: HopStatus,
    // Probe round of this entry when one hop is probed more than once
    val tripNumber: Int = 0
)
