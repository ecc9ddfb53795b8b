/*
 * Zero-argument callback that forwards one JsScript to a handler on the adapter. classId picks
 * the handler: 0 is click, 1 is update, anything else is delete. It returns Unit so it fits
 * Function0. adapter and script are both fixed at construction.
 */
package com.belnovo.diodos.adapter;

import kotlin.jvm.functions.Function1;
import com.belnovo.diodos.model.JsScript;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class JsScriptActionCallback implements Function0 {
    public final int classId;
    public final JsScriptAdapter adapter;
    public final JsScript script;

    public JsScriptActionCallback(JsScriptAdapter adapter, JsScript script, int classId) {
        this.classId = classId;
        this.adapter = adapter;
        this.script = script;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.classId) {
            case 0:
                this.adapter.onScriptClick.invoke(this.script);
                return Unit.INSTANCE;
            case 1:
                ((Function1) this.adapter.onScriptUpdate).invoke(this.script);
                return Unit.INSTANCE;
            // Every id above 1 lands on delete, so any new id needs its own case ahead of this
            // default.
            default:
                ((Function1) this.adapter.onScriptDelete).invoke(this.script);
                return Unit.INSTANCE;
        }
    }
}
