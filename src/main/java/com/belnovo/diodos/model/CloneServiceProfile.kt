/*
 * Clones the profile with this UUID, returning clone's result unchanged.
 */
package com.belnovo.diodos.model

import com.belnovo.diodos.service.remote.IProfileManager
import java.util.UUID

internal suspend fun IProfileManager.cloneServiceProfile(uuid: UUID) =
    clone(uuid)
