/*
 * Asks the remote profile manager for the raw content of the profile with the stored UUID.
 */
package com.belnovo.diodos.model

import com.belnovo.diodos.service.remote.IProfileManager
import java.util.UUID

class ReadProfileContentLambda(
    private val uuid: UUID,
) {

    suspend operator fun invoke(profileManager: IProfileManager) =
        profileManager.readProfileContent(uuid)
}
