/*
 * Saves merged override text as a YAML override script keyed by the binding id, returning the
 * stored script or null.
 */
package com.belnovo.diodos.activity

import com.belnovo.diodos.model.JsScript
import java.util.UUID

internal suspend fun upsertLinkedOverride(
    activity: ConfigProxiesEditorActivity,
    bindingId: UUID,
    bindingName: String?,
    mergedOverride: String
): JsScript? {
    return activity.jsScriptManager.upsertLinkedOverride(
        bindingId,
        bindingName,
        mergedOverride,
        JsScript.ScriptType.YAML_OVERRIDE
    )
}
