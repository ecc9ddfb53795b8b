/*
 * Rebuilds configBackupStates from disk: it marks a profile true when effective/<uuid>/config.yaml
 * under filesDir exists and is non-empty, and gives other profiles no entry.
 */
package com.belnovo.diodos.util

import android.util.Log

/**
 * Restore effective config states from actual file system
 * If effective config file exists and is not empty, then effective state is enabled
 */
internal suspend fun JsOverrideManager.restoreBackupStatesFromFileSystem(): Int {
    return try {
        // Cleared first so that a profile whose effective file is gone loses its stale entry.
        configBackupStates.clear()
        val profiles = profileManager.getAllProfiles()
        
        for (profile in profiles) {
            try {
                val profileId = profile.uuid
                val effectiveFile = context.filesDir.resolve("effective").resolve(profileId.toString()).resolve("config.yaml")
                
                // A zero-length file counts as absent, so an empty effective config leaves the
                // profile unmarked.
                if (effectiveFile.exists() && effectiveFile.length() > 0L) {
                    // Only set effective state; do not create backup here.
                    configBackupStates[profileId] = true
                    Log.d("JsOverrideManager", "Restored effective state for profile $profileId")
                }
            } catch (e: Exception) {
                Log.w("JsOverrideManager", "Failed to check effective config for profile: ${profile.uuid}", e)
            }
        }
        
        Log.d("JsOverrideManager", "Restored effective states: ${configBackupStates.entries.joinToString { "${it.key}=${it.value}" }}")
    } catch (e: Exception) {
        Log.e("JsOverrideManager", "Failed to restore effective states from file system", e)
    }
}
