/*
 * Click listener for a button in a rule row. It stores the adapter, that row's Rule and a
 * selector. On click it passes the rule to one of two callbacks held on the adapter, picking
 * profileUuid when the selector is 0 and onAction otherwise.
 */
package com.belnovo.diodos.adapter;

import android.view.View;

import com.belnovo.diodos.model.Rule;

import kotlin.jvm.functions.Function1;

/**
 * 规则行按钮的点击监听器: classId 为 0 时回调 adapter.profileUuid, 否则回调 adapter.onAction, 参数都是该行的规则.
 */
public final class RuleOverrideClickListener implements View.OnClickListener {
    public final int classId;
    public final ProvidersAdapter adapter;
    public final Rule rule;

    /**
     * The selector is the last constructor argument but the first field stored.
     */
    public RuleOverrideClickListener(ProvidersAdapter adapter, Rule rule, int i) {
        this.classId = i;
        this.adapter = adapter;
        this.rule = rule;
    }

    @Override
    public final void onClick(View v) {
        // Only 0 picks the first callback; 1 and any other value fall to the default branch. Each
        // branch casts the adapter field, so a field holding some other type throws
        // ClassCastException on click.
        switch (this.classId) {
            case 0:
                ((Function1) adapter.profileUuid)
                        .invoke(rule);
                return;
            default:
                ((Function1) adapter.onAction)
                        .invoke(rule);
                return;
        }
    }
}
