/*
 * Finds a text field and its input layout in an inflated tree but stores neither, building on the
 * search dialog's base so that only the root binding remains. The constructor marks one pending
 * pass and requests a rebind. executeBindings just clears that mark, as no data is bound.
 */
package com.belnovo.diodos.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import com.belnovo.diodos.meta.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class DialogTextFieldBindingImpl extends DialogSearchBinding {
  public long mDirtyFlags = -1L;

  @NonNull
  public static final SparseIntArray sViewsWithIds;
  static {
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.text_layout, 1);
    sViewsWithIds.put(R.id.text_field, 2);
  }

  public DialogTextFieldBindingImpl(View view) {
    // Two ids plus the root in slot 0 make three slots.
    this(view, ViewDataBinding.mapBindings(null, view, 3, null, sViewsWithIds));
  }

  private DialogTextFieldBindingImpl(View view, Object[] bindings) {
    // Unlike the search binding's one observable slot, zero is passed here, so this binding
    // watches no observable.
    super(null, view, 0);
    // views without fields are still type-checked
    TextInputEditText textField = (TextInputEditText) bindings[2];
    TextInputLayout textLayout = (TextInputLayout) bindings[1];
    ((LinearLayout) bindings[0]).setTag(null);
    setRootTag(view);
    synchronized(this) {
        // Set before requestRebind so that hasPendingBindings reports the owed pass until
        // executeBindings clears it.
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
