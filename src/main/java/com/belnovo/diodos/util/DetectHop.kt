/*
 * Builds one MTRHop for a single TTL toward the target. Replies come from the engine's core prober
 * or, failing that, from three concurrent TTL pings, and only successful ones feed the address,
 * RTT figures and loss. With none usable, the hop gets status TIMEOUT and 100 percent loss.
 * Otherwise it gets status ACTIVE, with the hostname and, unless lookups are deferred, the country and ISP.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.data.HopStatus
import com.belnovo.diodos.data.MTRConfig
import com.belnovo.diodos.data.MTRHop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal class DetectHop(
    private val engine: MTREngine,
    private val target: String,
    private val ttl: Int,
    private val config: MTRConfig
) {
    suspend fun run(scope: CoroutineScope): MTRHop {
        val coreResult = engine.probeWithCore(target, ttl, config)

        // Fall back to three parallel TTL pings when the core prober gives nothing
        val results = coreResult ?: (0 until 3).map {
            scope.async {
                pingWithTtl(engine, ttl, target)
            }
        }.awaitAll()

        val successful = results.filter { it.isSuccess }
        if (successful.isEmpty()) {
            return MTRHop(
                hopNumber = ttl,
                ipAddress = null,
                hostname = null,
                rttAvg = 0f,
                rttMin = 0f,
                rttMax = 0f,
                packetLoss = 100f,
                geoInfo = null,
                ispInfo = null,
                asNumber = null,
                status = HopStatus.TIMEOUT
            )
        }

        // The first successful reply supplies the address; if it has none, the hop is reported as
        // unreachable even when other replies succeeded.
        val ip = successful.firstOrNull()?.fromAddress ?: run {
            return MTRHop(
                hopNumber = ttl,
                ipAddress = null,
                hostname = null,
                rttAvg = 0f,
                rttMin = 0f,
                rttMax = 0f,
                packetLoss = 100f,
                geoInfo = null,
                ispInfo = null,
                asNumber = null,
                status = HopStatus.TIMEOUT
            )
        }

        val rtts = successful.map { it.rtt }
        val avgRTT = rtts.average().toFloat()
        val minRTT = rtts.minOrNull() ?: 0f
        val maxRTT = rtts.maxOrNull() ?: 0f
        // Loss is counted against three probes: two successes give (3 - 2) / 3 * 100 ≈ 33.3
        // percent.
        val packetLoss = (3 - successful.size).toFloat() / 3 * 100

        // Started before the geo lookup so both run at once; awaited only while building the
        // result.
        val hostnameDeferred = scope.async { hostnameJob(engine, config, ip) }
        val geoResult = if (config.deferLookups) null
        else engine.awaitAtMost(0L) { lookupGeoAndIsp(engine, ip) }

        return MTRHop(
            hopNumber = ttl,
            ipAddress = ip,
            hostname = hostnameDeferred.await(),
            rttAvg = avgRTT,
            rttMin = minRTT,
            rttMax = maxRTT,
            packetLoss = packetLoss,
            geoInfo = geoResult?.first,
            ispInfo = geoResult?.second,
            asNumber = null,
            status = HopStatus.ACTIVE
        )
    }
}
