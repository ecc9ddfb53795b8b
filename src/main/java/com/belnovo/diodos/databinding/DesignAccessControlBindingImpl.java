/*
 * Finds the access-control views in an inflated layout and meets the ViewDataBinding rebind
 * contract for a layout with no bound values. The constructor maps the views, marks one pending
 * bind and requests it. executeBindings only clears the dirty flags, so hasPendingBindings turns
 * false after that first pass.
 */
package com.belnovo.diodos.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.belnovo.diodos.meta.R;
import com.belnovo.diodos.view.BlurEngineLayout;
import com.belnovo.diodos.view.BlurredFrameLayout;

public final class DesignAccessControlBindingImpl extends DesignAccessControlBinding  {

    /**
     * Maps layout view ids to slots of the 7-slot array built by mapBindings; slot 0 is the tagged
     * root, so the ids take slots 1 to 6.
     */
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.title_bar_container, 1);
        sViewsWithIds.put(R.id.title_bar, 2);
        sViewsWithIds.put(R.id.back_button, 3);
        sViewsWithIds.put(R.id.search_view, 4);
        sViewsWithIds.put(R.id.menu_view, 5);
        sViewsWithIds.put(R.id.main_list, 6);
    }
    public long mDirtyFlags = -1L;

    public DesignAccessControlBindingImpl(View root) {
        this(root, ViewDataBinding.mapBindings(null, root, 7, null, sViewsWithIds));
    }
    private DesignAccessControlBindingImpl(View root, Object[] bindings) {
        // Slots 3, 6, 5 and 4 follow the id map: back_button, main_list, menu_view and
        // search_view.
        super(root
            , (BlurredFrameLayout) bindings[3]
            , (RecyclerView) bindings[6]
            , (BlurredFrameLayout) bindings[5]
            , (BlurredFrameLayout) bindings[4]
            );
        ((BlurEngineLayout) bindings[0]).setTag(null);
        setRootTag(root);
        synchronized(this) {
                // Bit 0x2 is the only flag set here, and it stays until executeBindings clears it.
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
        // Nothing is registered for observation, so a field change never asks for a rebind.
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
