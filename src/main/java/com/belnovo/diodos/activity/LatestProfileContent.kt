/*
 * Reads the stored profile text and falls back to the activity's originalContent when the read
 * returns null.
 */
package com.belnovo.diodos.activity

import java.util.UUID

internal suspend fun ConfigVisualEditorActivity.latestProfileContent(uuid: UUID): String {
    return profileManager.readProfileContent(uuid) ?: originalContent
}
