/*
 * Deletes the effective config of every profile through restoreConfigById, then clears
 * configBackupStates; returns true only if every deletion succeeded.
 */
package com.belnovo.diodos.util

import android.util.Log

/**
 * Restore all effective modifications, delete all effective config files for all profiles
 */
internal suspend fun JsOverrideManager.restoreOriginalConfig(): Boolean {
    return try {
        val profiles = profileManager.getAllProfiles()
        var allSuccess = true
        for (profile in profiles) {
            // A failed profile does not stop the loop, so the others are still restored.
            if (!restoreConfigById(profile.uuid)) {
                Log.e("JsOverrideManager", "Failed to delete effective config: ${profile.uuid}")
                allSuccess = false
            }
        }
        configBackupStates.clear()
        allSuccess
    } catch (e: Exception) {
        Log.e("JsOverrideManager", "Failed to restore original configs", e)
        false
    }
}
