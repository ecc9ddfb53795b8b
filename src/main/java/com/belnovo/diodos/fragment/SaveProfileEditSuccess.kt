/*
 * Passes the edited fields to the profile manager and returns its result; the caller picks the
 * thread, as SaveProfileEdit does with IO.
 */
package com.belnovo.diodos.fragment

import java.util.UUID

class SaveProfileEditSuccess(
    private val fragment: ConfigFragment,
    private val uuid: UUID,
    private val name: String,
    private val source: String,
    private val interval: Long,
    private val iconUrl: String
) {

    suspend fun save(): Boolean {
        return fragment.profileManager.editProfile(uuid, name, source, interval, iconUrl)
    }
}
