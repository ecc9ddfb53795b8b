/*
 * Dialog button listener with an empty body, so the dialog's default dismissal is the only effect.
 */
package com.belnovo.diodos.design.util

import android.content.DialogInterface

class ToastNoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {}
}
