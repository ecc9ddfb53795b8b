/*
 * Implements one DialogInterface.OnShowListener shared by several dialogs and picks its action
 * from classId. The bottom-sheet cases look up the material design_bottom_sheet view in the given
 * fragment's dialog. They set a KeyboardAnimationInsetsApplier built from that fragment as its
 * insets listener. Case 1 hides a negative button instead. The listener argument must be the class
 * that matches classId, or the cast throws ClassCastException.
 */
package com.belnovo.diodos.dialog

import android.content.DialogInterface
import android.view.View
import com.belnovo.diodos.agent.dialog.ConversationsBottomSheet
import com.belnovo.diodos.design.util.KeyboardAnimationInsetsApplier
import com.belnovo.diodos.meta.R
import com.google.android.material.button.MaterialButton

/**
 * Shared on-show handler: installs the bottom-sheet insets listener for the sheet fragments,
 * or hides the negative button of [DiodosConfirmDialog], depending on [classId].
 */
class SharedOnShowListener(private val listener: View.OnCreateContextMenuListener, private val classId: Int) : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface) {
        when (classId) {
            0 -> {
                val sheet = (listener as SearchBottomSheet)
                .dialog?.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
                // The lookup runs in onShow, after the dialog is shown; if the sheet view is not
                // found, nothing is installed.
                if (sheet != null) sheet.setOnApplyWindowInsetsListener(KeyboardAnimationInsetsApplier(listener as SearchBottomSheet))
            }
            // Hides the btn_negative button if the dialog has one; when it does not, the safe call
            // skips it.
            1 -> (listener as DiodosConfirmDialog).findViewById<MaterialButton>(R.id.btn_negative)?.visibility = android.view.View.GONE
            2 -> {
                val sheet = (listener as ConversationsBottomSheet)
                .dialog?.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
                if (sheet != null) sheet.setOnApplyWindowInsetsListener(KeyboardAnimationInsetsApplier(listener as ConversationsBottomSheet))
            }
            else -> {
                // Every classId other than 0, 1 or 2 is handled here as a FindReplaceBottomSheet.
                val sheet = (listener as FindReplaceBottomSheet)
                .dialog?.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
                if (sheet != null) sheet.setOnApplyWindowInsetsListener(KeyboardAnimationInsetsApplier(listener as FindReplaceBottomSheet))
            }
        }
    }

}
