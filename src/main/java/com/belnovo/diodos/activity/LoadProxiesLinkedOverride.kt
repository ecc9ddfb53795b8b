/*
 * Returns the last override script linked to the profile, or null when none is linked.
 */
package com.belnovo.diodos.activity

import com.belnovo.diodos.model.JsScript
import java.util.UUID

internal suspend fun loadProxiesLinkedOverride(
    activity: ConfigProxiesEditorActivity,
    uuid: UUID
): JsScript? = activity.jsScriptManager.getLinkedOverrides(uuid).lastOrNull()
