/*
 * Callback that saves an edited profile's four values from a coroutine launched on the fragment.
 */
package com.belnovo.diodos.fragment

import com.belnovo.diodos.model.Profile
import kotlinx.coroutines.launch

class ProfileEditSaver(private val fragment: ConfigFragment, private val profile: Profile) : (String, String, Long, String) -> Unit {
    override fun invoke(name: String, source: String, interval: Long, iconUrl: String) {
        // The uuid is read before the coroutine starts, and it is the only part of the profile
        // passed to saveProfileEdit.
        val profileUuid = profile.uuid
        // The fragment itself is the coroutine scope for the save
        fragment.launch {
            SaveProfileEdit(fragment, profileUuid, name, source, interval, iconUrl).run()
        }
    }
}
