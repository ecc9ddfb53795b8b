/*
 * Locates the input dialog's views in an inflated tree and passes six of them to the base class.
 * The message view is mapped and type-checked but not kept. mDirtyFlags tracks one pending pass:
 * the constructor sets it and requests a rebind, and executeBindings clears it without touching
 * any view.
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
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class DialogDesignInputBindingImpl extends DialogDesignInputBinding {
  public long mDirtyFlags = -1L;

  @NonNull
  public static final SparseIntArray sViewsWithIds;
  static {
    // Seven ids plus the root in slot 0 give the size of 8 passed to mapBindings.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.dialog_title, 1);
    sViewsWithIds.put(R.id.dialog_message, 2);
    sViewsWithIds.put(R.id.dialog_input_layout, 3);
    sViewsWithIds.put(R.id.dialog_input, 4);
    sViewsWithIds.put(R.id.dialog_reset_button, 5);
    sViewsWithIds.put(R.id.dialog_negative_button, 6);
    sViewsWithIds.put(R.id.dialog_positive_button, 7);
  }

  public DialogDesignInputBindingImpl(View view) {
    this(view, ViewDataBinding.mapBindings(null, view, 8, null, sViewsWithIds));
  }

  private DialogDesignInputBindingImpl(View view, Object[] bindings) {
    // Arguments follow the base constructor's name order: input 4, input layout 3, negative 6,
    // positive 7, reset 5, title 1. Slot 2 is skipped because the base has no message field.
    super(view, (TextInputEditText) bindings[4], (TextInputLayout) bindings[3], (MaterialButton) bindings[6], (MaterialButton) bindings[7], (TextView) bindings[5], (TextView) bindings[1]);
    // the message view has no field but is still type-checked
    TextView dialogMessage = (TextView) bindings[2];
    ((LinearLayout) bindings[0]).setTag(null);
    setRootTag(view);
    synchronized(this) {
        // Raising the bit before requestRebind keeps hasPendingBindings true until executeBindings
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
    // Always false, since no observable field is registered to report changes.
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
