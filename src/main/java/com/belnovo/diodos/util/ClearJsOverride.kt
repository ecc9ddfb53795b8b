/*
 * Runs the override clear while holding the manager's shared profile-update mutex, so it cannot
 * overlap other holders.
 */
package com.belnovo.diodos.util

import kotlinx.coroutines.sync.withLock

internal class ClearJsOverride(
    private val manager: JsOverrideManager
) {
    suspend fun run(): Boolean = manager.profileUpdateOverrideMutex.withLock {
        manager.clearJsOverrideLocked()
    }
}
