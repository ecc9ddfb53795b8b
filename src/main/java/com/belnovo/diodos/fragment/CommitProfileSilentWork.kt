/*
 * Hands the profile with this UUID to the fragment's profile manager for commit.
 */
package com.belnovo.diodos.fragment

import java.util.UUID

class CommitProfileSilentWork(
    private val fragment: ConfigFragment,
    private val uuid: UUID,
) {
    suspend fun commit() {
        fragment.profileManager.commitProfile(uuid)
    }
}
