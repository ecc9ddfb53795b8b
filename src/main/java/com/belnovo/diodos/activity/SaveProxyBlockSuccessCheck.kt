/*
 * Writes updated config content for a profile and, when the profile is imported, also to its
 * imported copy, returning true only if every attempted write succeeded.
 */
package com.belnovo.diodos.activity

import java.util.UUID

internal class SaveProxyBlockSuccessCheck(
    private val activity: ConfigProxiesEditorActivity,
    private val uuid: UUID,
    private val updatedContent: String
) {
    suspend fun run(): Boolean {
        var ok = activity.profileManager.writeProfileContent(uuid, updatedContent)
        val profile = activity.currentProfile ?: activity.profileManager.getProfile(uuid)
        if (ok && profile?.imported == true) {
            ok = activity.profileManager.writeImportedProfileContent(uuid, updatedContent)
        }
        return ok
    }

}
