/*
 * Looks up one profile by its fixed UUID through the given remote profile manager.
 */
package com.belnovo.diodos.model

import com.belnovo.diodos.service.remote.IProfileManager
import java.util.UUID

class GetProfileServiceProfileLambda(
    private val uuid: UUID,
) {

    suspend operator fun invoke(profileManager: IProfileManager) =
        profileManager.queryByUUID(uuid)
}
