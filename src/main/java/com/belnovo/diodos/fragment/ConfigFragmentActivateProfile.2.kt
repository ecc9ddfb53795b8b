/*
 * Asks profileManager to activate the profile by uuid and returns whether that succeeded.
 */
package com.belnovo.diodos.fragment

import com.belnovo.diodos.model.Profile

internal suspend fun ConfigFragment.activateProfileAsync(profile: Profile): Boolean {
    return profileManager.activateProfile(profile.uuid)
}
