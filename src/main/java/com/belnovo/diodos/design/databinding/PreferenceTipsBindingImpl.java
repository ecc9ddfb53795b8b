/*
 * Binds a layout whose root is a LinearLayout with one tips view. It maps the tree into a two-slot
 * array and passes only the root view to the superclass. It then follows the same dirty-flag
 * cycle: the flag is set to 1, a rebind is requested, executeBindings clears it to 0, and
 * hasPendingBindings reads it.
 */
package com.belnovo.diodos.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.belnovo.diodos.meta.R;

public final class PreferenceTipsBindingImpl extends DialogSearchBinding {
    /**
     * Only the tips view has an id mapping, at slot 1. The root takes slot 0.
     */
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public long mDirtyFlags = -1L;

    static {
        sViewsWithIds.put(R.id.tips, 1);
    }

    public PreferenceTipsBindingImpl(final View v) {
        this(v, ViewDataBinding.mapBindings(null, v, 2, null, sViewsWithIds));
    }

    // Views are mapped once before the superclass constructor runs.
    private PreferenceTipsBindingImpl(final View v, final Object[] bindings) {
        super(null, v, 0);
        TextView tipsView = (TextView) bindings[1];
        ((LinearLayout) bindings[0]).setTag(null);
        this.setRootTag(v);
        synchronized (this) {
            this.mDirtyFlags = 1L;
        }
        this.requestRebind();
    }

    @Override
    public final void executeBindings() {
        synchronized (this) {
            this.mDirtyFlags = 0L;
        }
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0L;
        }
    }

    @Override
    public final boolean onFieldChange(int localFieldId, Object baseObservable, int n) {
        // No observable fields are bound here, so a field change never asks for a rebind.
        return false;
    }

    @Override
    public final void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 1L;
        }
        requestRebind();
    }

    @Override
    public final boolean setVariable(int variableId, Object variable) {
        return false;
    }
}
