/*
 * Under the manager's profile-update mutex, it compares the active profile's uuid with the last
 * recorded one and rebuilds the effective configs only when they differ. It returns whether the
 * switch succeeded and reports false on any exception.
 */
package com.belnovo.diodos.util

import android.util.Log
import kotlinx.coroutines.sync.withLock

private const val TAG = "JsOverrideManager"

/**
 * Handles [JsOverrideManager.handleConfigSwitch].
 */
internal class ConfigSwitchHandler(
    private val manager: JsOverrideManager
) {
    /**
     * Handle config switch - rebuild effective configs for all enabled scripts
     */
    suspend operator fun invoke(): Boolean = with(manager) {
        profileUpdateOverrideMutex.withLock {
            val previousConfigUuid = currentActiveConfigUuid
            try {
                val activeProfile = profileManager.getActiveProfile()
                val newConfigId = activeProfile?.uuid
                // Repeated switches to the same profile return true without rebuilding. Null
                // equals null here, so staying with no active profile also counts as success.
                if (currentActiveConfigUuid == newConfigId) {
                    return@withLock true
                }
                isClashServiceRunning()
                // The new uuid is recorded before the rebuild and restored to the previous one
                // when reapplying fails and false is returned.
                currentActiveConfigUuid = newConfigId
                val success = reapplyAllOverrides(newConfigId, allowDuringScriptExecution = true)
                if (!success) {
                    Log.e(TAG, "Failed to rebuild effective configs for active switch")
                    currentActiveConfigUuid = previousConfigUuid
                    return@withLock false
                }

                true
            } catch (e: Exception) {
                Log.e(TAG, "Failed to handle config switch", e)
                currentActiveConfigUuid = previousConfigUuid
                false
            }
        }
    }
}
