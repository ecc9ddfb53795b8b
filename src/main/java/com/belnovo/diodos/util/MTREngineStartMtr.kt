/*
 * Builds a cold flow of hops for a target: it resolves the address, then probes TTL by TTL, in
 * parallel, or from traceroute output, and switches to traceroute if ping execution fails.
 */
package com.belnovo.diodos.util

import android.util.Log
import com.belnovo.diodos.data.HopStatus
import com.belnovo.diodos.data.MTRConfig
import com.belnovo.diodos.data.MTRHop
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

internal suspend fun MTREngine.startMTR(
    target: String,
    config: MTRConfig
): Flow<MTRHop> = flow {
    val hostInfo = RealIpResolver.resolve(target)
        ?: throw IllegalArgumentException("无法解析目标地址: $target")
    val targetIp = hostInfo
    try {
        // Traceroute is used up front only when the ping command is missing and the core probe is
        // unavailable; either one alone still reaches the probing paths.
        if (pingCommand == null && coreProbeUnavailable) {
            Log.w(TAG, "Ping command unavailable, using traceroute fallback")
            val hops = runTracerouteFallback(config, this@startMTR, targetIp)
            for (h in hops) {
                emit(buildHopFromParsed(h))
            }
            return@flow
        }
        if (config.parallelHops > 1) {
            emitAll(channelFlow { detectParallel(config, targetIp, this@startMTR) })
            return@flow
        }
        for (ttl in 1..config.maxHops) {
            // Pending entry for this TTL, replaced once the probe result arrives
            val placeholder = MTRHop(hopNumber = ttl, ipAddress = null, hostname = null, rttAvg = 0f, rttMin = 0f,
                rttMax = 0f, packetLoss = 0f, geoInfo = null, ispInfo = null, asNumber = null, status = HopStatus.PENDING)
            // Each TTL emits twice, a pending placeholder and then the measured hop, so collectors
            // should replace entries by ttl rather than append them.
            emit(placeholder)
            val hop = coroutineScope { DetectHop(this@startMTR, targetIp, ttl, config).run(this) }
            emit(hop)
            // The loop stops when the hop's address equals the resolved target and otherwise runs
            // to maxHops.
            if (hop.ipAddress == targetIp) break
        }
    } catch (e: MTREngine.PingExecutionException) {
        Log.w(TAG, "Ping command failed, fallback to traceroute", e)
        val hops = runTracerouteFallback(config, this@startMTR, targetIp)
        for (h in hops) {
            emit(buildHopFromParsed(h))
        }
    }
}
