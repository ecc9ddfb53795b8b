/*
 * Writes profile content and, for imported profiles, also writes the imported copy, returning true
 * only when every required write succeeded.
 */
package com.belnovo.diodos.activity

import java.util.UUID

internal suspend fun ConfigVisualEditorActivity.saveProfileContent(uuid: UUID, content: String): Boolean {
    val baseSaved = profileManager.writeProfileContent(uuid, content)
    // The cached currentProfile is used first, and only a null one triggers a lookup by UUID.
    val currentProfile = this.currentProfile ?: profileManager.getProfile(uuid)
    val isImported = currentProfile != null && currentProfile.imported
    // A failed base write returns false without attempting the imported copy.
    return if (!baseSaved || !isImported) {
        baseSaved
    } else {
        // Imported profiles keep a separate copy that has to be written as well.
        val importedSaved = profileManager.writeImportedProfileContent(uuid, content)
        baseSaved && importedSaved
    }
}
