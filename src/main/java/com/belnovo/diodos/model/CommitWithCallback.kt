/*
 * Commits the profile with this UUID, handing the caller's fetch observer to commit instead of the
 * null that commitServiceProfile passes.
 */
package com.belnovo.diodos.model

import com.belnovo.diodos.service.remote.IFetchObserver
import com.belnovo.diodos.service.remote.IProfileManager
import java.util.UUID

internal suspend fun IProfileManager.commitWithCallback(uuid: UUID, callback: IFetchObserver) {
    commit(uuid, callback)
}
