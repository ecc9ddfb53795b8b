/*
 * Adapts the script editor activity to OverrideScopeDialog's listener interface.
 */
package com.belnovo.diodos.activity

import com.belnovo.diodos.dialog.OverrideScopeDialog
import com.belnovo.diodos.model.JsScript

class OverrideScopeDialogListener(
    private val activity: JsScriptEditActivity
) : OverrideScopeDialog.OverrideScopeDialogListener {
    override fun onScopeSelected(scope: JsScript.OverrideScope) {
        activity.currentOverrideScope = scope
        activity.updateOverrideScopeDisplay()
    }
}
