/*
 * Shows a plain message dialog with a title and one OK button that dismisses it.
 */
package com.belnovo.diodos.activity

import android.content.Context
import androidx.appcompat.app.AlertDialog

object AlertDialogUtils {
    /** Does nothing when the host activity is already finishing, so no window leaks. */
    fun showAlertDialog(context: Context, title: String, message: String) {
        if (context is android.app.Activity && (context.isFinishing || context.isDestroyed)) return
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
