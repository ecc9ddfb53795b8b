/*
 * Handles the two buttons of an ImportIconRulesDialog. Each first runs a callback held by the
 * dialog and then dismisses the dialog. Both callbacks are cast to
 * AccessControlActivity$$ExternalSyntheticLambda5, so any other type throws ClassCastException.
 */
package com.belnovo.diodos.dialog;

import android.view.View;

import com.belnovo.diodos.AccessControlActivity$$ExternalSyntheticLambda5;

public final class ImportIconRulesClickListener implements View.OnClickListener {
    public final int classId;
    public final ImportIconRulesDialog dialog;

    public ImportIconRulesClickListener(ImportIconRulesDialog importIconRulesDialog, int i) {
        this.classId = i;
        this.dialog = importIconRulesDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.classId) {
            case 0:
                // editJsonInput may be null, in which case only the dismiss happens.
                AccessControlActivity$$ExternalSyntheticLambda5 editJsonInput = (AccessControlActivity$$ExternalSyntheticLambda5) this.dialog.editJsonInput;
                if (editJsonInput != null) {
                    editJsonInput.invoke();
                }
                this.dialog.dismiss();
                return;
            default:
                ((AccessControlActivity$$ExternalSyntheticLambda5) this.dialog.onImportSuccess).invoke();
                this.dialog.dismiss();
                return;
        }
    }
}
