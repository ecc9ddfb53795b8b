/*
 * Shows the profile's name through mainDesign, doing nothing while mainDesign is null.
 */
package com.belnovo.diodos.fragment

import com.belnovo.diodos.model.Profile

internal suspend fun ConfigFragment.setProfileName(profile: Profile) {
    mainDesign?.setProfileName(profile.name)
}
