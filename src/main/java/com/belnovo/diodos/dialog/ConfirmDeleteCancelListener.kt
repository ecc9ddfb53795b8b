/*
 * Cancel listener chosen by classId. ClassId 1 serves the confirm-delete form of
 * TunStackModeDialog: a back press or outside tap runs the cancel callback held in radioSystem,
 * when there is one.
 */
package com.belnovo.diodos.dialog

import android.content.DialogInterface

class ConfirmDeleteCancelListener(private val classId: Int, private val target: Any) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        when (classId) {
            1 -> ((target as TunStackModeDialog).radioSystem as Function0<*>?)?.invoke()
        }
    }
}
