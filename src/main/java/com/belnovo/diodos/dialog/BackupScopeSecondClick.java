/*
 * Does the same forwarding as BackupScopeFirstClick for any kind; checking the other button of the
 * pair needs an action built with its two buttons in swapped order.
 */
package com.belnovo.diodos.dialog;

import android.view.View;

public final /* synthetic */ class BackupScopeSecondClick implements View.OnClickListener {
    public final /* synthetic */ int kind;
    public final /* synthetic */ BackupScopeSelectAction action;

    public /* synthetic */ BackupScopeSecondClick(BackupScopeSelectAction action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            default:
            case 0:
                this.action.invoke();
                return;
        }
    }
}
