/*
 * Commits the profile with this UUID, passing null for the fetch observer.
 */
package com.belnovo.diodos.model

import com.belnovo.diodos.service.remote.IProfileManager
import java.util.UUID

internal suspend fun IProfileManager.commitServiceProfile(uuid: UUID) {
    commit(uuid, null)
}
