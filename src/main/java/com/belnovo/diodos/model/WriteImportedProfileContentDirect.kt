/*
 * Writes an imported profile's text to imported/<uuid>/config.yaml under the app's files
 * directory, then deletes that profile's effective directory so no older derived copy outlives the
 * new text.
 */
package com.belnovo.diodos.model

import android.util.Log
import java.io.File
import java.util.UUID
import kotlin.text.Charsets

private fun ProfileManager.writeImportedProfileContentDirect(uuid: UUID, content: String) {
    val dir = File(context.filesDir, "imported").resolve(uuid.toString())
    // The directory must exist before writeText, which creates only the file.
    dir.mkdirs()
    val file = dir.resolve("config.yaml")
    file.writeText(content, Charsets.UTF_8)
    val effectiveDir = context.filesDir.resolve("effective").resolve(uuid.toString())
    if (effectiveDir.exists()) {
        effectiveDir.deleteRecursively()
    }
    Log.d("ProfileManager", "Large imported profile written directly to filesystem: ${file.absolutePath}")
}
