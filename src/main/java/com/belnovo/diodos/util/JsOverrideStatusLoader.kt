/*
 * Builds a snapshot of the JS override state from the manager's script list, its backup-state map
 * and the override config file. If anything throws, it returns an all-off status with null fields.
 */
package com.belnovo.diodos.util

import android.util.Log

private const val TAG = "JsOverrideManager"

/**
 * Handles [JsOverrideManager.getJsOverrideStatus].
 */
internal class JsOverrideStatusLoader(
    private val manager: JsOverrideManager
) {
    /**
     * Get current JS override status
     */
    suspend operator fun invoke(): JsOverrideManager.JsOverrideStatus = with(manager) {
        try {
            val enabledScripts = jsScriptManager.getEnabledScripts()
            // True only if some entry in the shared backup-state map is true, so an empty map or
            // all-false entries give false.
            val hasBackups = configBackupStates.isNotEmpty() &&
                configBackupStates.values.any { it }

            // joinToString uses ", " as the separator, so scripts a and b give "a, b". No enabled
            // scripts gives an empty string, which ifBlank turns into null.
            return JsOverrideManager.JsOverrideStatus(
                isRunning = enabledScripts.isNotEmpty(),
                enabledScriptNames = enabledScripts.joinToString { it.name }.ifBlank { null },
                hasBackups = hasBackups,
                configLastModified = if (jsOverrideConfigFile.exists()) {
                    jsOverrideConfigFile.lastModified()
                } else {
                    null
                }
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get JS override status", e)
            JsOverrideManager.JsOverrideStatus(
                isRunning = false,
                enabledScriptNames = null,
                hasBackups = false,
                configLastModified = null
            )
        }
    }
}
