/*
 * Removes the linked override script by its id through the activity's script manager.
 */
package com.belnovo.diodos.activity

import com.belnovo.diodos.model.JsScript

internal suspend fun deleteLinkedOverride(
    activity: ConfigProxiesEditorActivity,
    targetOverride: JsScript
) {
    activity.jsScriptManager.deleteScript(targetOverride.id)
}
