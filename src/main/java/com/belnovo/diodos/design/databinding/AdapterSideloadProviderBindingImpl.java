/*
 * Binding for the adapter_sideload_provider layout, which binds no values: the constructor maps the tagged root once and
 * the binding cycle only clears its flags.
 */
package com.belnovo.diodos.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public final class AdapterSideloadProviderBindingImpl extends ViewDataBinding {

    @Nullable
    public static final SparseIntArray sViewsWithIds = null;

    /**
     * Read and written only under synchronized(this). Any nonzero value means a pass is pending,
     * and the constructor lowers this all-ones starting value to 0x1.
     */
    public long mDirtyFlags = -1L;

    @NonNull
    public final LinearLayout mboundView0;

    public AdapterSideloadProviderBindingImpl(View root) {
        // There is one slot, for the root, because the layout tags no other views.
        this(root, ViewDataBinding.mapBindings(null, root, 1, null, sViewsWithIds));
    }

    private AdapterSideloadProviderBindingImpl(View root, Object[] bindings) {
        super(null, root, 0);
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        synchronized(this) {
                // 0x1 is the only flag. It makes the first requestRebind report pending work, and
                // executeBindings just clears it.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public final void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized(this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public final boolean setVariable(int variableId, @Nullable Object variable) {
        // No variables are declared, so every set is refused.
        return false;
    }

    @Override
    public final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public final void executeBindings() {
        // There is nothing to write to the views, so clearing the flags ends the pending state.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
}
