/*
 * Binds a preference row layout that holds an icon, a title, a summary and a switch. The
 * constructor maps the view tree into a five-slot array, passes the typed child views to the
 * superclass, marks a binding as pending and requests a rebind. No variables are bound, so
 * executeBindings only clears the pending flag, and hasPendingBindings reports whether that flag
 * is still set.
 */
package com.belnovo.diodos.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.belnovo.diodos.design.view.LiquidSwitch;
import com.belnovo.diodos.meta.R;

public final class PreferenceSwitchBindingImpl extends PreferenceSwitchBinding {
    /**
     * Maps each child view id to its slot in the bindings array. Slot 0 is the root, which has no
     * id entry here.
     */
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public long mDirtyFlags = -1L;

    static {
        sViewsWithIds.put(R.id.icon_view, 1);
        sViewsWithIds.put(R.id.title_view, 2);
        sViewsWithIds.put(R.id.summary_view, 3);
        sViewsWithIds.put(R.id.switch_view, 4);
    }

    public PreferenceSwitchBindingImpl(final View v) {
        this(v, ViewDataBinding.mapBindings(null, v, 5, null, sViewsWithIds));
    }

    // Views are mapped once and handed to the superclass constructor.
    private PreferenceSwitchBindingImpl(final View v, final Object[] bindings) {
        // The superclass takes the slots in the order 1, 3, 4, 2, which follows the ids registered
        // above rather than ascending order, so a change to the ids must keep these indexes in
        // step.
        super(v, (View) bindings[1], (TextView) bindings[3], (LiquidSwitch) bindings[4], (TextView) bindings[2]);
        ((LinearLayout) bindings[0]).setTag(null);
        this.setRootTag(v);
        synchronized (this) {
            // Any nonzero value means a rebind is pending. requestRebind then leads to
            // executeBindings, which resets the flag to 0.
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
