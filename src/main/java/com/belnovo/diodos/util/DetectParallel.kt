/*
 * Streams traceroute hops to the producer channel in hop order while keeping up to
 * config.parallelHops probes in flight. Each probe is an async job queued in a deque. The loop
 * awaits the oldest job, sends its hop, may start a geo lookup, then tops the window up with the
 * next TTL. It stops when the target answers, when too many timeouts come in a row, or when
 * maxHops runs out.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.data.HopStatus
import com.belnovo.diodos.data.MTRConfig
import com.belnovo.diodos.data.MTRHop
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

internal suspend fun ProducerScope<MTRHop>.detectParallel(
    config: MTRConfig, targetIP: String, engine: MTREngine
) {
    val parallelSemaphore = Semaphore(3)
    val windowDeque = ArrayDeque<Deferred<MTRHop>>()
    val nextHop = Ref.IntRef().apply { element = 1 }
    var consecutiveTimeouts = 0

    // Does nothing once nextHop passes maxHops, so the deque drains and the loop ends.
    fun launchNext() {
        val hop = nextHop.element
        if (hop > config.maxHops) return
        nextHop.element = hop + 1
        windowDeque.addLast(async { DetectParallelLaunchNext(engine, targetIP, hop, config).run() })
    }

    repeat(config.parallelHops) { launchNext() }

    while (windowDeque.isNotEmpty()) {
        // Awaiting the head keeps sends in hop order even when later probes finish first.
        val hopResult = windowDeque.removeFirst().await()
        send(hopResult)

        val ip = hopResult.ipAddress
        if (config.deferLookups && ip != null && hopResult.geoInfo == null) {
            launch { DetectParallelLookup(parallelSemaphore, this@detectParallel, hopResult, engine, ip).run() }
        }

        if (ip == targetIP) break

        consecutiveTimeouts = if (hopResult.status == HopStatus.TIMEOUT) consecutiveTimeouts + 1 else 0

        // For example, with stopAfterTimeouts 2, hops 4 and 5 both timed out end the trace. A
        // value of 0 turns this stop off.
        if (config.stopAfterTimeouts > 0 && consecutiveTimeouts >= config.stopAfterTimeouts) break

        launchNext()
    }

    // Probes already launched beyond the stopping hop are cancelled.
    windowDeque.forEach { it.cancel() }
}
