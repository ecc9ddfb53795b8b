/*
 * Lets one core lifecycle step run at a time in the service's process: a preview load, a
 * directory load or the reset after a service stops. A step waits here until the one before it
 * has finished.
 */
package com.belnovo.diodos.service.clash

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CoreLifecycleGate {
    private val mutex = Mutex()

    suspend fun <T> withGate(block: suspend () -> T): T = mutex.withLock { block() }
}
