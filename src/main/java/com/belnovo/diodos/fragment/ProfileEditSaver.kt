/*
 * Callback that saves an edited profile's four values from a coroutine launched on the fragment.
 */
package com.belnovo.diodos.fragment

import com.belnovo.diodos.model.Profile
import kotlinx.coroutines.launch

class ProfileEditSaver(private val fragment: ConfigFragment, private val profile: Profile) : (String, String, Long, String) -> Unit {
    override fun invoke(p1: String, p2: String, p3: Long, p4: String) {
        // The uuid is read before the coroutine starts, and it is the only part of the profile
        // passed to saveProfileEdit.
        val profileUuid = profile.uuid
        // The fragment itself is the coroutine scope for the save
        fragment.launch {
            SaveProfileEdit(fragment, profileUuid, p1, p2, p3, p4).run()
        }
    }
}
