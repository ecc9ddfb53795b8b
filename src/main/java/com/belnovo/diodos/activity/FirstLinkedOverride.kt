/*
 * Returns the first linked override listed for the uuid, or null when the list is empty.
 */
package com.belnovo.diodos.activity

import com.belnovo.diodos.model.JsScript
import java.util.UUID

suspend fun firstLinkedOverride(activity: ConfigVisualEditorActivity, uuid: UUID): JsScript? =
    activity.jsScriptManager.getLinkedOverrides(uuid).firstOrNull()
