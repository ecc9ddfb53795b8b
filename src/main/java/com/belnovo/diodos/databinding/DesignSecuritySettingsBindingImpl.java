/*
 * Finds the security-settings views in an inflated layout and completes the binding cycle for a
 * layout with no bound values. The constructor marks a single pending bind and requests it.
 * executeBindings only clears the flags, so after that pass hasPendingBindings reports false.
 */
package com.belnovo.diodos.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.ViewDataBinding;

import com.belnovo.diodos.meta.R;
import com.belnovo.diodos.view.BlurEngineLayout;
import com.belnovo.diodos.view.BlurredFrameLayout;

public final class DesignSecuritySettingsBindingImpl extends DesignSecuritySettingsBinding  {

    /**
     * The ids take slots 1 to 6 of the 7-slot mapBindings array; slot 0 is the tagged root, which
     * only has its tag cleared.
     */
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.title_bar_container, 1);
        sViewsWithIds.put(R.id.title_bar, 2);
        sViewsWithIds.put(R.id.back_button, 3);
        sViewsWithIds.put(R.id.title_bar_right_spacer, 4);
        sViewsWithIds.put(R.id.scroll_root, 5);
        sViewsWithIds.put(R.id.content, 6);
    }
    public long mDirtyFlags = -1L;

    public DesignSecuritySettingsBindingImpl(View root) {
        this(root, ViewDataBinding.mapBindings(null, root, 7, null, sViewsWithIds));
    }
    private DesignSecuritySettingsBindingImpl(View root, Object[] bindings) {
        // Slots 3 (back_button) and 6 (content) are handed to the superclass.
        super(root
            , (BlurredFrameLayout) bindings[3]
            , (FrameLayout) bindings[6]
            );
        ((BlurEngineLayout) bindings[0]).setTag(null);
        setRootTag(root);
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean onFieldChange(int localFieldId, Object observable, int fieldId) {
        // With nothing observed, a field change can never request a rebind.
        return false;
    }

    @Override
    public final void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }

    @Override
    public final void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public final boolean setVariable(int variableId, Object variable) {
        return false;
    }
}
