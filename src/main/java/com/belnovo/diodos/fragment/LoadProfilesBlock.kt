/*
 * Returns every profile from the fragment's profile manager, suspending until the manager answers.
 */
package com.belnovo.diodos.fragment

import com.belnovo.diodos.model.Profile

class LoadProfilesBlock(
    private val fragment: ConfigFragment
) {
    suspend fun run(): List<Profile> {
        return fragment.profileManager.getAllProfiles() // suspend
    }
}
