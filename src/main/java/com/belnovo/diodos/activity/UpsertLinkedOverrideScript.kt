/*
 * Hands the uuid, profile name and linked content to jsScriptManager's upsertLinkedOverride and
 * returns its possibly null script.
 */
package com.belnovo.diodos.activity

import com.belnovo.diodos.model.JsScript
import java.util.UUID

suspend fun upsertLinkedOverrideScript(
    activity: ConfigVisualEditorActivity,
    uuid: UUID,
    profileName: String?,
    linkedContent: String
): JsScript? =
    activity.jsScriptManager.upsertLinkedOverride(uuid, profileName, linkedContent)
