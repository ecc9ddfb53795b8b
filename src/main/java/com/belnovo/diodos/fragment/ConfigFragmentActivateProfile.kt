/*
 * Delegates profile activation to the profile manager: by uuid with its untyped result, or for a
 * profile with whether that succeeded.
 */
package com.belnovo.diodos.fragment

import com.belnovo.diodos.model.Profile
import java.util.UUID

internal suspend fun ConfigFragment.activateProfile(profileId: UUID): Any = profileManager.activateProfile(profileId)

internal suspend fun ConfigFragment.activateProfileAsync(profile: Profile): Boolean {
    return profileManager.activateProfile(profile.uuid)
}
