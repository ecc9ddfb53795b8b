/*
 * Settings of one route trace. Probe count 3, timeout 2000 ms, probe interval 50 ms and lookup
 * timeout 0 are the fixed defaults; the others default to a classic one-hop-at-a-time trace of up
 * to 30 hops that resolves hostnames inline and never stops early on timeouts.
 */
package com.belnovo.diodos.data

data class MTRConfig(
    val maxHops: Int = 30,
    val probeCount: Int = 3,
    val timeout: Int = 2000,
    val probeInterval: Int = 50,
    val parallelHops: Int = 1,
    val resolveHostnames: Boolean = true,
    val stopAfterTimeouts: Int = 0,
    val lookupTimeoutMs: Int = 0,
    val deferLookups: Boolean = false
)
