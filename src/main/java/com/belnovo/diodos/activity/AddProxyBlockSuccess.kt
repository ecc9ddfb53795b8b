/*
 * Writes the updated content for the profile. If that write succeeds and the profile
 * (currentProfile, or else the one looked up by uuid) is marked imported, it also writes the
 * imported copy and returns that second result.
 */
package com.belnovo.diodos.activity

import java.util.UUID

internal suspend fun ConfigProxiesEditorActivity.addProxyBlockSuccess(
    uuid: UUID,
    updatedContent: String
): Boolean {
    val writeSuccess = this.profileManager.writeProfileContent(uuid, updatedContent)
    val overrideProfile = currentProfile ?: profileManager.getProfile(uuid)
    return if (writeSuccess && overrideProfile?.imported == true) {
        this.profileManager.writeImportedProfileContent(uuid, updatedContent)
    } else {
        writeSuccess
    }
}
