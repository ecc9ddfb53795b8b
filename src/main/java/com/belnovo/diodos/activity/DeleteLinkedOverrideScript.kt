/*
 * Deletes the script by its id through jsScriptManager and returns whether deletion succeeded.
 */
package com.belnovo.diodos.activity

import com.belnovo.diodos.model.JsScript

suspend fun deleteLinkedOverrideScript(activity: ConfigVisualEditorActivity, script: JsScript): Boolean =
    activity.jsScriptManager.deleteScript(script.id)
