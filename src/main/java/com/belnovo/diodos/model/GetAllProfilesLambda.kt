/*
 * Builds the app's profile list by converting each profile from the remote manager and attaching
 * its stored override data through copy.
 */
package com.belnovo.diodos.model

import com.belnovo.diodos.service.remote.IProfileManager

class GetAllProfilesLambda(
    private val manager: ProfileManager,
) {

    suspend operator fun invoke(profileManager: IProfileManager) =
        profileManager.queryAll().map {
            manager
                .getProfileOverrideData(it.uuid)
                .let { data -> manager.toAppProfile(it).copy(overrideData = data) }
        }
}
