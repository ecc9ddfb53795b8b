/*
 * Fetches geo and ISP info for an IP from the engine's geoIPService, one after the other, and
 * returns both as a pair.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.data.GeoInfo

internal suspend fun lookupGeoAndIsp(
    engine: MTREngine,
    ipAddress: String,
): Pair<GeoInfo?, String?> {
        val geo = engine.geoIPService.fetchGeoInfo(ipAddress)
        val isp = engine.geoIPService.fetchISPInfo(ipAddress)
        return Pair(geo, isp)
    }
