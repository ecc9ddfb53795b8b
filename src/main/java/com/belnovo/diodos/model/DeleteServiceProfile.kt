/*
 * Deletes the profile with this UUID, suspending until delete returns.
 */
package com.belnovo.diodos.model

import com.belnovo.diodos.service.remote.IProfileManager
import java.util.UUID

internal suspend fun IProfileManager.deleteServiceProfile(uuid: UUID) {
    delete(uuid)
}
