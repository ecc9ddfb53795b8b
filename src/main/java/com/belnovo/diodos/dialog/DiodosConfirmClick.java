/*
 * Runs one of two callbacks stored on a UserAgentDialog and then closes the dialog; the kind picks
 * radioClashVerge (0) or radioCustom (any other value).
 */
package com.belnovo.diodos.dialog;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final /* synthetic */ class DiodosConfirmClick implements View.OnClickListener {
    public final /* synthetic */ int kind;
    public final /* synthetic */ UserAgentDialog owner;

    public /* synthetic */ DiodosConfirmClick(UserAgentDialog task, int i) {
        this.kind = i;
        this.owner = task;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                // radioClashVerge is invoked with no null check, so it must be set whenever kind 0
                // is used; it runs while the dialog is still showing.
                UserAgentDialog dlg = this.owner;
                ((Function0) dlg.radioClashVerge).invoke();
                dlg.dismiss();
                return;
            }
            default: {
                UserAgentDialog dlg = this.owner;
                Function0 fun = (Function0) dlg.radioCustom;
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
