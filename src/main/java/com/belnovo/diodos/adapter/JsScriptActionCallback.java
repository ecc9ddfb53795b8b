/*
 * Zero-argument callback that forwards one JsScript to a handler on the adapter. $r8$classId picks
 * the handler: 0 is click, 1 is update, anything else is delete. It returns Unit so it fits
 * Function0. f$0 holds the JsScriptAdapter and f$1 the script, both fixed at construction.
 */
package com.belnovo.diodos.adapter;

import kotlin.jvm.functions.Function1;
import com.belnovo.diodos.model.JsScript;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class JsScriptActionCallback implements Function0 {
    public final int $r8$classId;
    public final JsScriptAdapter f$0;
    public final JsScript f$1;

    public JsScriptActionCallback(JsScriptAdapter jsScriptAdapter, JsScript jsScript, int i) {
        this.$r8$classId = i;
        this.f$0 = jsScriptAdapter;
        this.f$1 = jsScript;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.$r8$classId) {
            case 0:
                ((Function1) this.f$0.onScriptClick).invoke(this.f$1);
                return Unit.INSTANCE;
            case 1:
                ((Function1) this.f$0.onScriptUpdate).invoke(this.f$1);
                return Unit.INSTANCE;
            // Every id above 1 lands on delete, so any new id needs its own case ahead of this
            // default.
            default:
                ((Function1) this.f$0.onScriptDelete).invoke(this.f$1);
                return Unit.INSTANCE;
        }
    }
}
