/*
 * Ignores every dialog dismissal: onDismiss has an empty body.
 */
package com.belnovo.diodos.dialog

import android.content.DialogInterface

class DiodosErrorDialogDismissListener: DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {

    }

}
