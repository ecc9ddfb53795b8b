/*
 * Forwards the UUID, the optional profile name and the content to the script manager's
 * upsertLinkedOverride and returns its result unchanged.
 */
package com.belnovo.diodos.activity

import java.util.UUID

internal suspend fun ConfigVisualEditorActivity.upsertLinkedOverride(
    uuid: UUID,
    profileName: String?,
    content: String,
) = jsScriptManager.upsertLinkedOverride(uuid, profileName, content)
