/*
 * Writes a pending profile's text to pending/<uuid>/config.yaml under the app's files directory,
 * then deletes that profile's effective directory so any earlier derived copy is dropped.
 */
package com.belnovo.diodos.model

import android.util.Log
import java.io.File
import java.util.UUID
import kotlin.text.Charsets

private fun ProfileManager.writeProfileContentInChunks(uuid: UUID, content: String) {
    val dir = File(context.filesDir, "pending").resolve(uuid.toString())
    // The directory must exist before writeText, which creates only the file.
    dir.mkdirs()
    val file = dir.resolve("config.yaml")
    file.writeText(content, Charsets.UTF_8)
    val effectiveDir = context.filesDir.resolve("effective").resolve(uuid.toString())
    if (effectiveDir.exists()) {
        effectiveDir.deleteRecursively()
    }
    Log.d("ProfileManager", "Large profile written directly to filesystem: ${file.absolutePath} (chunkSize=524288)")
}
