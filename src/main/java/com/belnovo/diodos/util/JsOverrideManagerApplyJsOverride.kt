/*
 * Reapplies all overrides for the active profile, serialized by profileUpdateOverrideMutex. It
 * returns the reapply result, or false after logging any exception.
 */
package com.belnovo.diodos.util

import android.util.Log
import kotlinx.coroutines.sync.withLock

suspend fun JsOverrideManager.applyJsOverrideGuarded(): Boolean {
    return try {
        val activeProfile = profileManager.getActiveProfile()
        profileUpdateOverrideMutex.withLock {
            reapplyAllOverrides(activeProfile?.uuid, fromProfileUpdate = true)
        }
    } catch (e: Exception) {
        Log.e("JsOverrideManager", "Failed to apply JavaScript override", e)
        false
    }
}
