/*
 * Looks up a profile's name by UUID and returns null when no profile matches.
 */
package com.belnovo.diodos.activity

import java.util.UUID

internal suspend fun ConfigVisualEditorActivity.profileNameOf(uuid: UUID): String? {
    return profileManager.getProfile(uuid)?.name
}
