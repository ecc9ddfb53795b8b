/*
 * Wipes every profile's effective config, then reapplies overrides for the active profile with a
 * broadcast, all while holding profileUpdateOverrideMutex; any failure or non-cancellation exception yields false.
 */
package com.belnovo.diodos.util

import android.util.Log

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.withLock

/**
 * Reapply overrides for the currently active profile.
 * Only the active profile is processed.
 *
 * Runs while holding profileUpdateOverrideMutex.
 */
internal suspend fun JsOverrideManager.reapplyAllOverridesForActive(): Boolean {
    return profileUpdateOverrideMutex.withLock {
        try {
            val profile = profileManager.getActiveProfile()
            val profileId = profile?.uuid
            // Evaluated before restoreOriginalConfig clears configBackupStates and deletes
            // effective files, so this order decides which state hasConfig reflects.
            val hasConfig = hasAnyEffectiveConfig()
            if (restoreOriginalConfig()) {
                reapplyAllOverrides(profileId, broadcast = true, hasConfig = hasConfig)
            } else {
                false
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("JsOverrideManager", "Failed to reapply overrides for active profile", e)
            false
        }
    }
}
