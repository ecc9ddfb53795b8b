/*
 * Reapplies all overrides with JS override enabled after a scope change, and returns true only if
 * that succeeds.
 */
package com.belnovo.diodos.util

import android.util.Log
import com.belnovo.diodos.model.JsScript
import kotlinx.coroutines.sync.withLock

internal suspend fun JsOverrideManager.handleOverrideScopeChangeBody(
    oldScope: JsScript.OverrideScope?,
    newScope: JsScript.OverrideScope
): Boolean {
    return try {
        // The active profile is read outside the mutex; only reapplyAllOverrides runs under
        // profileUpdateOverrideMutex.
        val activeProfileUuid = profileManager.getActiveProfile()?.uuid
        val applied = profileUpdateOverrideMutex.withLock {
            reapplyAllOverrides(
                activeProfileUuid = activeProfileUuid,
                jsOverrideEnabled = true
            )
        }
        if (applied) {
            true
        } else {
            Log.e("JsOverrideManager", "Failed to apply new override scope")
            false
        }
    } catch (e: Exception) {
        // Exceptions from any step, including getActiveProfile, are logged and turned into false.
        Log.e("JsOverrideManager", "Failed to handle override scope change", e)
        false
    }
}
