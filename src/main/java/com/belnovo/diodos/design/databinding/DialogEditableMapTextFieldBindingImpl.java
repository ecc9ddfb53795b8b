/*
 * Finds the key-value dialog's views in an inflated tree and hands all six to the base class.
 * sViewsWithIds assigns each id a slot that mapBindings fills, with slot 0 taken by the root
 * layout. The constructor marks one pending pass and requests a rebind, and executeBindings clears
 * the mark.
 */
package com.belnovo.diodos.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import com.belnovo.diodos.meta.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class DialogEditableMapTextFieldBindingImpl extends DialogEditableMapTextFieldBinding {
  public long mDirtyFlags = -1L;

  @NonNull
  public static final SparseIntArray sViewsWithIds;
  static {
    // Six ids plus the root make the seven slots requested below.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.key_layout, 1);
    sViewsWithIds.put(R.id.key_view, 2);
    sViewsWithIds.put(R.id.value_layout, 3);
    sViewsWithIds.put(R.id.value_view, 4);
    sViewsWithIds.put(R.id.dialog_negative_button, 5);
    sViewsWithIds.put(R.id.dialog_positive_button, 6);
  }

  public DialogEditableMapTextFieldBindingImpl(View view) {
    this(view, ViewDataBinding.mapBindings(null, view, 7, null, sViewsWithIds));
  }

  private DialogEditableMapTextFieldBindingImpl(View view, Object[] bindings) {
    // Buttons come first in the base constructor's order, so slots 5 and 6 lead, followed by key
    // layout 1, key 2, value layout 3 and value 4.
    super(view, (MaterialButton) bindings[5], (MaterialButton) bindings[6], (TextInputLayout) bindings[1], (TextInputEditText) bindings[2], (TextInputLayout) bindings[3], (TextInputEditText) bindings[4]);
    ((LinearLayout) bindings[0]).setTag(null);
    setRootTag(view);
    synchronized(this) {
        // Marked before requestRebind so that a pending pass is reported until executeBindings
        // runs.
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
      // Clears the pending state without any view update, since the layout has nothing to bind.
      // hasPendingBindings then returns false until the flags are set again.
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
