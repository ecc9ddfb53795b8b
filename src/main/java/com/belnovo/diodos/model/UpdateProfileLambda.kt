/*
 * Starts an update of the profile with the stored UUID through the remote manager, passing the
 * config fragment's fetch observer as the callback.
 */
package com.belnovo.diodos.model

import com.belnovo.diodos.fragment.ProfileFetchObserver
import com.belnovo.diodos.service.remote.IProfileManager
import java.util.UUID

class UpdateProfileLambda(
    private val uuid: UUID,
    private val callback: ProfileFetchObserver,
) {

    suspend operator fun invoke(profileManager: IProfileManager) =
        profileManager.updateWithCallback(uuid, callback)
}
