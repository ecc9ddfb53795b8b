/*
 * Commits the profile with this UUID through the fragment's profile manager.
 */
package com.belnovo.diodos.fragment

import java.util.UUID

class CommitProfileWork(
    private val fragment: ConfigFragment,
    private val uuid: UUID,
) {
    suspend fun commit() {
        fragment.profileManager.commitProfile(uuid)
    }
}
