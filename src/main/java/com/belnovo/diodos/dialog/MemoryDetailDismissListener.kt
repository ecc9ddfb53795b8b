/*
 * Cancels the coroutine scope stored in the dialog's onGotoLine when the dialog closes, ending any
 * work running in it.
 */
package com.belnovo.diodos.dialog

import android.content.DialogInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/** Cancels the dialog's coroutine scope when the dialog is dismissed. */
class MemoryDetailDismissListener(private val dialog: GotoLineDialog) :
    DialogInterface.OnDismissListener {
    /**
     * The cast assumes onGotoLine holds a CoroutineScope and throws ClassCastException on dismiss
     * otherwise.
     */
    override fun onDismiss(di: DialogInterface) {
        (dialog.onGotoLine as CoroutineScope).cancel()
    }
}
