/*
 * Makes two radio buttons act as an exclusive pair: invoking it checks the first button and
 * unchecks the second, then returns Unit so Kotlin callers can use it as a no-argument function.
 */
package com.belnovo.diodos.dialog;

import android.widget.RadioButton;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final /* synthetic */ class BackupScopeSelectAction implements Function0 {
    public final /* synthetic */ int kind;
    public final /* synthetic */ RadioButton first, second;

    public /* synthetic */ BackupScopeSelectAction(RadioButton rb0, RadioButton rb1, int kind) {
        this.kind = kind;
        this.first = rb0;
        this.second = rb1;
    }

    @Override
    public final Object invoke() {
        // Every kind value takes this same path, so the stored kind never changes the result.
        switch (this.kind) {
            default:
            case 0:
                this.first.setChecked(true);
                this.second.setChecked(false);
                return Unit.INSTANCE;
        }
    }
}
