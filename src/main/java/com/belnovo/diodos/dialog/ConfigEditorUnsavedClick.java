/*
 * Handles the buttons of the unsaved-changes form of DisableAppLockDialog: kind 0 only closes the
 * dialog, and any other kind closes it and then runs the stored onConfirm function.
 */
package com.belnovo.diodos.dialog;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final /* synthetic */ class ConfigEditorUnsavedClick implements View.OnClickListener {
    public final /* synthetic */ int kind;
    public final /* synthetic */ DisableAppLockDialog owner;

    public /* synthetic */ ConfigEditorUnsavedClick(DisableAppLockDialog task, int kind) {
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
                DisableAppLockDialog dlg = this.owner;
                // Dismisses before running the callback, the reverse of DisableAppLockClick, and
                // onConfirm must hold a Function0 or the cast below throws.
                dlg.dismiss();
                ((Function0) dlg.onConfirm).invoke();
                return;
        }
    }
}
