/*
 * Gives the stored profile's name, or null when getProfile finds no profile for the UUID.
 */
package com.belnovo.diodos.activity

import java.util.UUID

private suspend fun ConfigVisualEditorActivity.resolveProfileName(uuid: UUID): String? {
    return profileManager.getProfile(uuid)?.name
}
