/*
 * Forwards a view click to a BackupScopeSelectAction and ignores the clicked view, so which button
 * ends up checked depends only on the order the buttons were given to that action.
 */
package com.belnovo.diodos.dialog;

import android.view.View;

public final /* synthetic */ class BackupScopeFirstClick implements View.OnClickListener {
    public final /* synthetic */ int kind;
    public final /* synthetic */ BackupScopeSelectAction action;

    public /* synthetic */ BackupScopeFirstClick(BackupScopeSelectAction action, int kind) {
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
