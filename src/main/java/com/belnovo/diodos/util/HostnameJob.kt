/*
 * Looks up a hop's host name only when config.resolveHostnames is set. Null means resolution is
 * off, there was no name, the lookup failed, or it took over 2000 ms.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.data.MTRConfig

internal suspend fun hostnameJob(
    engine: MTREngine,
    config: MTRConfig,
    ipAddress: String,
): String? {
        if (!config.resolveHostnames) return null
        var hostname: String? = engine.awaitAtMost(2000) {
            lookupHostname(ipAddress)
        }
        return hostname
    }
