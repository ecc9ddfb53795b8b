/*
 * Acts as the coroutine scope for building a preference screen in an activity, and takes its
 * coroutine context from the Design it delegates to. It keeps the root LinearLayout along with a
 * current card and card container. Those two start null and can be reassigned.
 */
package com.belnovo.diodos.design.preference;

import android.widget.LinearLayout;

import com.belnovo.diodos.BaseActivity;
import com.belnovo.diodos.design.Design;
import com.google.android.material.card.MaterialCardView;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineScope;

public final class ScreenKt$preferenceScreen$impl$1 implements CoroutineScope {
    public MaterialCardView currentCard;
    public LinearLayout currentCardContainer;
    public final BaseActivity $context;
    public final LinearLayout $root;
    public final Design $$delegate_0;

    public ScreenKt$preferenceScreen$impl$1(Design delegate, BaseActivity context, LinearLayout root) {
        this.$context = context;
        this.$root = root;
        this.$$delegate_0 = delegate;
    }

    @Override // kotlinx.coroutines.CoroutineScope
    public final CoroutineContext getCoroutineContext() {
        // The context is read through the delegate's own delegate on every call, so nothing is
        // cached here.
        return this.$$delegate_0.$$delegate_0.getCoroutineContext();
    }
}
