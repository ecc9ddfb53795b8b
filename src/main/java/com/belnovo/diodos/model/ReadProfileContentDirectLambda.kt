/*
 * Reads a profile's config.yaml straight from internal storage, first
 * filesDir/imported/<uuid>/config.yaml, then filesDir/pending/<uuid>/config.yaml, returning null
 * when neither exists or reading fails.
 */
package com.belnovo.diodos.model

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import java.io.File
import java.util.UUID
import kotlin.io.resolve

class ReadProfileContentDirectLambda(
    private val manager: ProfileManager,
    private val uuid: UUID
) {
    suspend operator fun invoke(scope: CoroutineScope): String? { return try {
        // Try the imported config first
        val importedFile = File(manager.context.filesDir, "imported").resolve(uuid.toString()).resolve("config.yaml")
        if (importedFile.exists()) {
            // The imported copy wins even when a pending copy also exists.
            return@invoke importedFile.readText()
        }
        
        // Fall back to the pending config
        val pendingFile = File(manager.context.filesDir, "pending").resolve(uuid.toString()).resolve("config.yaml")
        if (pendingFile.exists()) {
            return@invoke pendingFile.readText()
        }
        
        // Both files missing is logged as a warning and yields null, not an exception.
        Log.w("ProfileManager", "Profile config file not found for UUID: $uuid")
        null
    } catch (e: Exception) {
        // Any read error is logged and turned into null, so callers only ever see text or null.
        Log.e("ProfileManager", "Failed to read profile content directly", e)
        null
    }
}
}
