/*
 * Turns a click on one of two icon-type choices into a call of the dialog's editJsonInput with
 * ProxyIconRule.IconType.URL for kind 0 or BASE64 for kind 1, then closes the dialog; any other
 * kind only closes it.
 */
package com.belnovo.diodos.dialog;

import android.view.View;

import com.belnovo.diodos.model.ProxyIconRule;

import kotlin.jvm.functions.Function1;

public final /* synthetic */ class IconTypeSelectionClick implements View.OnClickListener {
    public final /* synthetic */ int kind;
    public final /* synthetic */ ImportIconRulesDialog owner;

    public /* synthetic */ IconTypeSelectionClick(ImportIconRulesDialog task, int kind) {
        this.kind = kind;
        this.owner = task;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                // Here editJsonInput is cast to Function1, not the Function0 that
                // IconRulesImportExportClick casts the same field to. A dialog instance
                // therefore works only with the listener that matches the type it holds; the other
                // listener's cast throws.
                ImportIconRulesDialog dlg = this.owner;
                ((Function1) dlg.getEditJsonInput()).invoke(ProxyIconRule.IconType.URL);
                dlg.dismiss();
                return;
            }
            case 1: {
                ImportIconRulesDialog dlg = this.owner;
                ((Function1) dlg.getEditJsonInput()).invoke(ProxyIconRule.IconType.BASE64);
                dlg.dismiss();
                return;
            }
            default:
                this.owner.dismiss();
                return;
        }
    }
}
