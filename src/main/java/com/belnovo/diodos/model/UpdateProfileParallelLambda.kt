/*
 * Asks the remote profile manager to run updateParallel for the profile with the stored UUID.
 */
package com.belnovo.diodos.model

import com.belnovo.diodos.service.remote.IProfileManager
import java.util.UUID

class UpdateProfileParallelLambda(
    private val uuid: UUID,
) {

    suspend operator fun invoke(profileManager: IProfileManager) =
        profileManager.updateParallel(uuid)
}
