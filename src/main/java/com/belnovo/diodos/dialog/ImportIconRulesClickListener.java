/*
 * Handles the two buttons of an ImportIconRulesDialog. Each first runs a callback held by the
 * dialog and then dismisses the dialog. Both callbacks are cast to Function0, so any other
 * type throws ClassCastException.
 */
package com.belnovo.diodos.dialog;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class ImportIconRulesClickListener implements View.OnClickListener {
    public final int classId;
    public final ImportIconRulesDialog dialog;

    public ImportIconRulesClickListener(ImportIconRulesDialog importIconRulesDialog, int classId) {
        this.classId = classId;
        this.dialog = importIconRulesDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.classId) {
            case 0:
                // editJsonInput may be null, in which case only the dismiss happens.
                Function0 editJsonInput = (Function0) this.dialog.getEditJsonInput();
                if (editJsonInput != null) {
                    editJsonInput.invoke();
                }
                this.dialog.dismiss();
                return;
            default:
                ((Function0) this.dialog.getOnImportSuccess()).invoke();
                this.dialog.dismiss();
                return;
        }
    }
}
