/*
 * Finds a preference list dialog's views in an inflated tree: a title, the new_view image, a list,
 * and reset, cancel and ok buttons. It hands all six to its base class. mDirtyFlags holds one
 * pending pass that the constructor sets before requesting a rebind and that executeBindings
 * clears, as nothing here is bound from data.
 */
package com.belnovo.diodos.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.belnovo.diodos.meta.R;
import com.google.android.material.button.MaterialButton;

public final class DialogPreferenceListBindingImpl extends DialogPreferenceListBinding {
  public long mDirtyFlags = -1L;

  @NonNull
  public static final SparseIntArray sViewsWithIds;
  static {
    // Six ids plus the root in slot 0 make the seven slots passed to mapBindings.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.title_view, 1);
    sViewsWithIds.put(R.id.new_view, 2);
    sViewsWithIds.put(R.id.main_list, 3);
    sViewsWithIds.put(R.id.reset_view, 4);
    sViewsWithIds.put(R.id.cancel_view, 5);
    sViewsWithIds.put(R.id.ok_view, 6);
  }

  public DialogPreferenceListBindingImpl(View view) {
    this(view, ViewDataBinding.mapBindings(null, view, 7, null, sViewsWithIds));
  }

  private DialogPreferenceListBindingImpl(View view, Object[] bindings) {
    // Arguments follow the view names alphabetically, not slot order: cancel 5, main list 3, new
    // 2, ok 6, reset 4, title 1. A view of another type at any of these ids fails its cast.
    super(view, (MaterialButton) bindings[5], (RecyclerView) bindings[3], (ImageView) bindings[2], (MaterialButton) bindings[6], (MaterialButton) bindings[4], (TextView) bindings[1]);
    ((LinearLayout) bindings[0]).setTag(null);
    setRootTag(view);
    synchronized(this) {
        // Set before requestRebind so that a pending pass is visible to hasPendingBindings.
        mDirtyFlags = 0x1L;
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
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public final boolean setVariable(int variableId, Object variable) {
        return false;
    }
}
