/*
 * Runs hop detection for one TTL on the IO dispatcher, passing that context's scope to DetectHop
 * so its concurrent pings and lookups become its children.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.data.MTRConfig
import com.belnovo.diodos.data.MTRHop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DetectParallelLaunchNext(
    private val engine: MTREngine,
    private val targetIP: String,
    private val ttl: Int,
    private val config: MTRConfig
) {
    suspend fun run(): MTRHop = withContext(Dispatchers.IO) { DetectHop(engine, targetIP, ttl, config).run(this) }
}
