/*
 * Handles a click on a button of a TunStackModeDialog by running one of two stored callbacks and
 * then dismissing the dialog. classId chooses the callback: 0 reads radioSystem and any other
 * value reads radioGroup. In both cases the callback is cast to DeleteAllConfirmAnswer
 * and invoked.
 */
package com.belnovo.diodos.design.dialog;

import android.view.View;

import com.belnovo.diodos.design.DeleteAllConfirmAnswer;
import com.belnovo.diodos.dialog.TunStackModeDialog;

public final class ConfirmDeleteClickListener implements View.OnClickListener {
    // Selects which of the dialog's callbacks this listener runs.
    public final int classId;
    public final TunStackModeDialog dialog;

    public ConfirmDeleteClickListener(TunStackModeDialog tunStackModeDialog, int classId) {
        this.classId = classId;
        this.dialog = tunStackModeDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.classId) {
            case 0:
                DeleteAllConfirmAnswer onSystem = (DeleteAllConfirmAnswer) this.dialog.radioSystem;
                // When radioSystem is null the call is skipped, but the dialog is still dismissed.
                if (onSystem != null) {
                    onSystem.invoke();
                }
                // dismiss runs after invoke, so the callback runs while the dialog is still
                // showing.
                this.dialog.dismiss();
                return;
            default:
                ((DeleteAllConfirmAnswer) this.dialog.radioGroup).invoke();
                this.dialog.dismiss();
                return;
        }
    }
}
