/*
 * Fetches one profile by UUID, returning queryByUUID's result unchanged.
 */
package com.belnovo.diodos.model

import com.belnovo.diodos.service.remote.IProfileManager
import java.util.UUID

internal suspend fun IProfileManager.queryServiceProfile(uuid: UUID) =
    queryByUUID(uuid)
