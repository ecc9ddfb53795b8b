/*
 * Fills in country and ISP for an already built hop and sends the enriched copy on the producer
 * channel. The semaphore caps how many lookups run at once, and both fetches share one time bound.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.data.MTRHop

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal class DetectParallelLookup(
    private val lookupPermits: Semaphore,
    private val channelScope: ProducerScope<MTRHop>,
    private val hop: MTRHop,
    private val engine: MTREngine,
    private val ip: String
) {
    suspend fun run() {
        val geo = lookupPermits.withPermit {
            engine.awaitAtMost(10_000L) {
                val country = engine.geoIPService.fetchGeoInfo(ip)
                val isp = engine.geoIPService.fetchISPInfo(ip)
                country to isp
            }
        }
        // When the bounded lookup yields null or no country, nothing is sent, so receivers keep
        // the earlier hop.
        if (geo?.first != null) {
            channelScope.send(
                hop.copy(
                    geoInfo = geo.first,
                    ispInfo = geo.second
                )
            )
        }
    }
}
