/*
 * Adapts the script editor activity to OverrideScopeDialog's listener interface.
 */
package com.belnovo.diodos.activity

import com.belnovo.diodos.dialog.OverrideScopeDialog

class OverrideScopeDialogListener(
    private val activity: JsScriptEditActivity
) : OverrideScopeDialog.OverrideScopeDialogListener {
  
}
