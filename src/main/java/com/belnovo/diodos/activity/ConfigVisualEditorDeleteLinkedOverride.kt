/*
 * Deletes a linked override script by passing its id to jsScriptManager.
 */
package com.belnovo.diodos.activity

import com.belnovo.diodos.model.JsScript

internal suspend fun ConfigVisualEditorActivity.deleteLinkedOverride(script: JsScript) =
    jsScriptManager.deleteScript(script.id)
