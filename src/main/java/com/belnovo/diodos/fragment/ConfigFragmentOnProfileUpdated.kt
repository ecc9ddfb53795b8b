/*
 * Refreshes only the changed profile when a uuid is given, otherwise refreshes all profiles
 * quietly.
 */
package com.belnovo.diodos.fragment

import java.util.UUID

internal suspend fun ConfigFragment.onProfileUpdated(uuid: UUID?) {
    if (uuid != null) {
        refreshUpdatedProfileQuietly(uuid)
    } else {
        refreshProfilesQuietly()
    }
}
