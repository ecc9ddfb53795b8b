/*
 * Routes clicks on an ImportIconRulesDialog: kind 0 runs the onImportSuccess callback, kind 1 runs
 * the editJsonInput callback, and any other kind just closes the dialog. Each callback runs before
 * dismiss, while the dialog is still showing.
 */
package com.belnovo.diodos.dialog;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final /* synthetic */ class IconRulesImportExportClick implements View.OnClickListener {
    public final /* synthetic */ int kind;
    public final /* synthetic */ ImportIconRulesDialog owner;

    public /* synthetic */ IconRulesImportExportClick(ImportIconRulesDialog task, int kind) {
        this.kind = kind;
        this.owner = task;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                // Both fields are cast to Function0 with no
                // null check, so a field of another type makes the cast throw, and a null field
                // throws when invoked.
                ImportIconRulesDialog dlg = this.owner;
                ((Function0) dlg.getOnImportSuccess()).invoke();
                dlg.dismiss();
                return;
            }
            case 1: {
                ImportIconRulesDialog dlg = this.owner;
                ((Function0) dlg.getEditJsonInput()).invoke();
                dlg.dismiss();
                return;
            }
            default:
                this.owner.dismiss();
                return;
        }
    }
}
