/*
 * Reads the stored config text for a profile through the profile manager.
 */
package com.belnovo.diodos.activity

import java.util.UUID

internal suspend fun loadProxiesContent(
    activity: ConfigProxiesEditorActivity,
    uuid: UUID
): String? = activity.profileManager.readProfileContent(uuid)
