/*
 * Locates the confirm dialog's views in an inflated tree and hands them to the base class, with no
 * data to bind. sViewsWithIds gives each view id a slot, and mapBindings fills those slots from
 * the tree. mDirtyFlags records whether a binding pass is still due: the constructor sets it
 * before requesting a rebind, and executeBindings clears it.
 */
package com.belnovo.diodos.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import com.belnovo.diodos.meta.R;
import com.google.android.material.button.MaterialButton;

public final class DialogDesignConfirmBindingImpl extends DialogDesignConfirmBinding {
  public long mDirtyFlags = -1L;

  @NonNull
  public static final SparseIntArray sViewsWithIds;
  static {
    // Slot 0 is kept for the root, so these four ids plus the root give the array size of 5 used
    // below.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.dialog_title, 1);
    sViewsWithIds.put(R.id.dialog_message, 2);
    sViewsWithIds.put(R.id.dialog_negative_button, 3);
    sViewsWithIds.put(R.id.dialog_positive_button, 4);
  }

  public DialogDesignConfirmBindingImpl(View view) {
    this(view, ViewDataBinding.mapBindings(null, view, 5, null, sViewsWithIds));
  }

  private DialogDesignConfirmBindingImpl(View view, Object[] bindings) {
    // Arguments follow the base constructor's name order, not slot order: message 2, negative 3,
    // positive 4, title 1. A view of another type at any id fails its cast here.
    super(view, (TextView) bindings[2], (MaterialButton) bindings[3], (MaterialButton) bindings[4], (TextView) bindings[1]);
    ((LinearLayout) bindings[0]).setTag(null);
    setRootTag(view);
    synchronized(this) {
        // Set before requestRebind so that hasPendingBindings reports true until the first
        // executeBindings clears it. This also replaces the -1 that the field initializer wrote.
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
