/*
 * Writes new profile content through the ProfileManager and, for an imported profile, writes the
 * same content to its imported copy as well.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.model.ProfileManager
import java.util.UUID

class VisualConfigWriter {

    class InvalidConfigException(message: String, cause: Throwable?) : IllegalStateException(message, cause) {
        constructor(cause: Exception) : this(cause.message ?: "Generated config is not a valid YAML mapping", cause)
    }

    private suspend fun writeContent(
        manager: ProfileManager,
        profileId: UUID,
        content: String,
        profile: Profile?,
    ): Boolean {
        val updated = manager.writeProfileContent(profileId, content)
        // A passed-in profile saves a lookup; when it is null the profile is fetched by id, and a
        // missing profile counts as not imported.
        val imported = (profile ?: manager.getProfile(profileId))?.imported == true
        // The imported copy is written only after the main write succeeded, and its result then
        // becomes the method's result.
        return if (updated && imported) {
            manager.writeImportedProfileContent(profileId, content)
        } else {
            updated
        }
    }
}
