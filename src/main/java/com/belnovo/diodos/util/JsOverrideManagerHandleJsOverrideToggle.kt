/*
 * Turns JavaScript override on or off while holding profileUpdateOverrideMutex, so clearing or
 * restoring the config and reapplying overrides for the active profile happen as one step; any
 * failed step or exception returns false.
 */
package com.belnovo.diodos.util

import android.util.Log
import kotlinx.coroutines.sync.withLock

internal suspend fun JsOverrideManager.handleJsOverrideToggleBody(enabled: Boolean): Boolean {
    return profileUpdateOverrideMutex.withLock {
        try {
            if (!enabled) {
                // Overrides are reapplied only if clearJsOverrideLocked succeeds; with no active
                // profile, a null uuid is passed on.
                if (clearJsOverrideLocked()) {
                    val activeProfileUuid = profileManager.getActiveProfile()?.uuid
                    reapplyAllOverrides(
                        activeProfileUuid = activeProfileUuid,
                        jsOverrideEnabled = false
                    )
                } else {
                    false
                }
            } else {
                val scripts = jsScriptManager.getEnabledScripts()
                // Turning it on with no enabled scripts stops here, before any config is changed.
                if (scripts.isEmpty()) {
                    Log.w("JsOverrideManager", "No enabled script found")
                    false
                } else {
                    val activeProfileUuid = profileManager.getActiveProfile()?.uuid
                    // This is read before restoreOriginalConfig runs, so it reflects the config as
                    // it was before the restore.
                    val canAllowRebuild = hasAnyEffectiveConfig()
                    if (restoreOriginalConfig()) {
                        reapplyAllOverrides(
                            activeProfileUuid = activeProfileUuid,
                            jsOverrideEnabled = true,
                            requiredScripts = scripts,
                            allowRebuild = canAllowRebuild
                        )
                    } else {
                        false
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("JsOverrideManager", "Failed to handle JS override toggle", e)
            false
        }
    }
}
