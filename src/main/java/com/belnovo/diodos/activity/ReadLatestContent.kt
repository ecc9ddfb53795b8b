/*
 * Returns the profile's stored content, or the fallback when the read gives null.
 */
package com.belnovo.diodos.activity

import java.util.UUID

private suspend fun ConfigVisualEditorActivity.readLatestContent(fallback: String, uuid: UUID): String {
    return profileManager.readProfileContent(uuid) ?: fallback
}
