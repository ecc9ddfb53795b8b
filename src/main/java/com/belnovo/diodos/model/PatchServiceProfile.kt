/*
 * Sends a patch of a profile's name, source, interval and icon URL to the manager, passing the
 * values through as given.
 */
package com.belnovo.diodos.model

import com.belnovo.diodos.service.remote.IProfileManager
import java.util.UUID

internal suspend fun IProfileManager.patchServiceProfile(
    uuid: UUID,
    name: String,
    source: String,
    interval: Long,
    iconUrl: String
) {
    patch(uuid, name, source, interval, iconUrl)
}
