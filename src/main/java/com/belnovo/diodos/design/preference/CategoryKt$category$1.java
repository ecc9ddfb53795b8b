/*
 * Presents a category binding as a Preference. The view is the binding's root, and setEnabled only
 * toggles that root's enabled state; it leaves alpha and clickability unchanged.
 */
package com.belnovo.diodos.design.preference;

import android.view.View;

import com.belnovo.diodos.design.databinding.PreferenceCategoryBindingImpl;

public final class CategoryKt$category$1 implements Preference {
    public final PreferenceCategoryBindingImpl $binding;

    public CategoryKt$category$1(PreferenceCategoryBindingImpl binding) {
        this.$binding = binding;
    }

    @Override // com.belnovo.diodos.design.preference.Preference
    public final View getView() {
        return this.$binding.mRoot;
    }

    @Override // com.belnovo.diodos.design.preference.Preference
    public final void setEnabled(boolean z) {
        this.$binding.mRoot.setEnabled(z);
    }
}
