/*
 * Saves edited profile config text, and also writes the imported copy when the profile is
 * imported.
 */
package com.belnovo.diodos.activity

import java.util.UUID

internal suspend fun deleteProxyBlockSuccess(
    activity: ConfigProxiesEditorActivity,
    uuid: UUID,
    updatedContent: String
): Boolean {
    val saved = activity.profileManager.writeProfileContent(uuid, updatedContent)
    val profile = activity.currentProfile ?: activity.profileManager.getProfile(uuid)
    // The imported copy is written only after a successful save, and its result is returned.
    return if (saved && profile?.imported == true) {
        activity.profileManager.writeImportedProfileContent(uuid, updatedContent)
    } else {
        saved
    }
}
