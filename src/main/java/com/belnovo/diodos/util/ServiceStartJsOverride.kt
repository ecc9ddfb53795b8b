/*
 * Runs when the service starts to reapply enabled scripts and linked overrides against the active
 * profile, then clears the pending override. When neither scripts nor linked overrides exist, it
 * only clears the pending override and returns. The reapply runs while holding the manager's
 * profile-update mutex, so it cannot overlap other code holding that lock. Any exception is logged
 * and swallowed, and the pending override is then left as it was.
 */
package com.belnovo.diodos.util

import android.util.Log
import kotlinx.coroutines.sync.withLock

/**
 * Handle JS override when service starts
 */
internal suspend fun handleServiceStartJsOverride(manager: JsOverrideManager) {
        try {
            // Check if there are any enabled scripts or linked overrides
            val enabledScripts = manager.jsScriptManager.getEnabledScripts()
            val linkedOverrides = manager.jsScriptManager.getLinkedOverrides()

            if (enabledScripts.isEmpty() && linkedOverrides.isEmpty()) {
                // No scripts/overrides configured, clear pending override
                manager.clearPendingOverride()
                return
            }

            if (enabledScripts.isNotEmpty()) {
                enabledScripts.joinToString { it.toString() }
            }

            // Get active profile
            val activeProfile = manager.profileManager.getActiveProfile()

            manager.profileUpdateOverrideMutex.withLock {
                // Apply JS override with source profile UUID if available
                val sourceProfileUuid = activeProfile?.uuid
                // With no active profile the source UUID is null.
                val applyResult = manager.reapplyAllOverrides(
                    sourceProfileUuid,
                    true,
                    enabledScripts
                )
                applyResult
            }

            // Clear pending override after reapplying scripts and linked overrides
            manager.clearPendingOverride()

        } catch (e: Exception) {
            Log.e("JsOverrideManager", "Failed to handle JS override on service start", e)
        }
    }
