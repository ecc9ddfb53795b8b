/*
 * Returns the profile matching the UUID from a fresh full load, or null when none matches.
 */
package com.belnovo.diodos.fragment

import com.belnovo.diodos.model.Profile
import java.util.UUID

class UpdatedProfileFinder(private val fragment: ConfigFragment, private val updatedUuid: UUID) {

    suspend fun find(): Profile? {
        return fragment.profileManager.getAllProfiles().find { it.uuid == updatedUuid }
    }
}
