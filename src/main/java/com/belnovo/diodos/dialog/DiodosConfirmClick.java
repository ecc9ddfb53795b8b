/*
 * Runs one of two callbacks stored on a DiodosConfirmDialog and then closes the dialog; the kind
 * picks onPositive (0) or the optional onNegative (any other value).
 */
package com.belnovo.diodos.dialog;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final /* synthetic */ class DiodosConfirmClick implements View.OnClickListener {
    public final /* synthetic */ int kind;
    public final /* synthetic */ DiodosConfirmDialog owner;

    public /* synthetic */ DiodosConfirmClick(DiodosConfirmDialog task, int kind) {
        this.kind = kind;
        this.owner = task;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                // radioClashVerge is invoked with no null check, so it must be set whenever kind 0
                // is used; it runs while the dialog is still showing.
                DiodosConfirmDialog dlg = this.owner;
                dlg.getOnPositive().invoke();
                dlg.dismiss();
                return;
            }
            default: {
                DiodosConfirmDialog dlg = this.owner;
                Function0 fun = dlg.getOnNegative();
                // radioCustom may be null; the dialog is dismissed either way.
                if (fun != null) {
                    fun.invoke();
                }
                dlg.dismiss();
                return;
            }
        }
    }
}
