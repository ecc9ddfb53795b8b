/*
 * Handles the cancel and confirm buttons of the kind 0 DisableAppLockDialog: kind 0 only
 * dismisses, and any other kind runs the stored BaseActivity callback and then dismisses.
 */
package com.belnovo.diodos.dialog;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final /* synthetic */ class DisableAppLockClick implements View.OnClickListener {
    public final /* synthetic */ int kind;
    public final /* synthetic */ DisableAppLockDialog owner;

    public /* synthetic */ DisableAppLockClick(DisableAppLockDialog task, int kind) {
        this.kind = kind;
        this.owner = task;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.owner.dismiss();
                return;
            default:
                // The callback runs while the dialog is still showing; onConfirm must hold a
                // Function0, so this listener fits only dialogs built with the two-argument
                // constructor.
                DisableAppLockDialog dlg = this.owner;
                ((Function0) dlg.onConfirm).invoke();
                dlg.dismiss();
                return;
        }
    }
}
