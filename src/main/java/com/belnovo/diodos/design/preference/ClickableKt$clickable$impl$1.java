/*
 * Presents a clickable preference binding as a row. clicked installs a listener built from the
 * given function on the root view. setSummary fills in the summary line and shows or hides it.
 * setEnabled switches the whole row between an active state and a dimmed state.
 */
package com.belnovo.diodos.design.preference;

import android.view.View;

import com.belnovo.diodos.activity.UsageActivity$$ExternalSyntheticLambda11;
import com.belnovo.diodos.design.databinding.PreferenceClickableBinding;

import kotlin.jvm.functions.Function0;

public final class ClickableKt$clickable$impl$1 implements ClickablePreference {
    public final PreferenceClickableBinding $binding;

    public ClickableKt$clickable$impl$1(PreferenceClickableBinding binding) {
        this.$binding = binding;
    }

    @Override // com.belnovo.diodos.design.preference.ClickablePreference
    public final void clicked(Function0 fn) {
        // Each call replaces the earlier listener, because a view holds only one click listener.
        this.$binding.mRoot.setOnClickListener(new UsageActivity$$ExternalSyntheticLambda11(2, fn));
    }

    public final void setSummary(CharSequence charSequence) {
        this.$binding.summaryView.setText(charSequence);
        // 8 is View.GONE and 0 is View.VISIBLE. A null summary removes the line from the layout,
        // while an empty string keeps it visible.
        this.$binding.summaryView.setVisibility(charSequence == null ? 8 : 0);
    }

    @Override // com.belnovo.diodos.design.preference.Preference
    public final View getView() {
        return this.$binding.mRoot;
    }

    @Override // com.belnovo.diodos.design.preference.Preference
    public final void setEnabled(boolean z) {
        getView().setEnabled(z);
        getView().setClickable(z);
        getView().setFocusable(z);
        // A disabled row is drawn at 0.33 alpha, about a third of full opacity, and it also stops
        // taking clicks and focus.
        getView().setAlpha(z ? 1.0f : 0.33f);
    }
}
