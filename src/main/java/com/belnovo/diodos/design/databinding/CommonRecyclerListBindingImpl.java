/*
 * Binding for the common_recycler_list layout, which binds no values: the constructor maps the tagged root once and
 * the binding cycle only clears its flags.
 */
package com.belnovo.diodos.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public final class CommonRecyclerListBindingImpl extends ViewDataBinding {

    @Nullable
    public static final SparseIntArray sViewsWithIds = null;

    /**
     * Guarded by this, and nonzero means a pass is pending. It starts as all ones, and the
     * constructor lowers it to 0x1.
     */
    public long mDirtyFlags = -1L;

    @NonNull
    public final RecyclerView mboundView0;

    public CommonRecyclerListBindingImpl(View root) {
        // The single slot holds the root RecyclerView itself, the only view this layout maps.
        this(root, ViewDataBinding.mapBindings(null, root, 1, null, sViewsWithIds));
    }

    private CommonRecyclerListBindingImpl(View root, Object[] bindings) {
        super(null, root, 0);
        this.mboundView0 = (RecyclerView) bindings[0];
        // Clears the tag that mapBindings used to find the root. setRootTag then stores this
        // binding on that view.
        this.mboundView0.setTag(null);
        setRootTag(root);
        synchronized(this) {
                // Both the first bind and invalidateAll set only 0x1, because no other flags
                // exist.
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
        // Returns false for every id, because this layout declares no variables.
        return false;
    }

    @Override
    public final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public final void executeBindings() {
        // Clearing the flags is the whole pass, since the list's content is not set through this
        // binding.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
}
