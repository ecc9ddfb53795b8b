/*
 * Reads the active profile's stored YAML config through the shared manager and returns it
 * converted to JSON. It falls back to the manager's default config JSON when there is no active
 * profile, when the stored content is null or blank, or when any step throws.
 */
package com.belnovo.diodos.util

import android.util.Log

private const val TAG = "JsOverrideManager"

/**
 * Handles [JsOverrideManager.getCurrentConfigAsJson].
 */
internal class CurrentConfigAsJsonLoader(
    private val manager: JsOverrideManager
) {
    /**
     * Gets the current active profile's configuration as JSON
     */
    suspend operator fun invoke(): String = with(manager) {
        try {
            val activeProfile = profileManager.getActiveProfile()
            if (activeProfile == null) {
                Log.w(TAG, "No active profile found")
                return getDefaultConfigJson()
            }

            // Read YAML content and convert to JSON
            val yamlContent = readConfigContentById(activeProfile.uuid)
            // Null content and whitespace-only text are treated alike, and both yield the default
            // JSON instead of being converted.
            if (yamlContent.isNullOrBlank()) {
                Log.w(TAG, "Config content is empty for profile: ${activeProfile.name}")
                return getDefaultConfigJson()
            }

            convertYamlToJson(yamlContent)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get current config as JSON", e)
            getDefaultConfigJson()
        }
    }
}
