/*
 * Finds the fetch status dialog's progress indicator and text view in an inflated tree and gives
 * only the indicator to the base class. The root must be a LinearLayout, or the cast in the
 * constructor fails. A single dirty bit is set at construction and cleared by executeBindings, so
 * exactly one empty binding pass is owed after creation.
 */
package com.belnovo.diodos.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import com.belnovo.diodos.meta.R;
import com.google.android.material.progressindicator.LinearProgressIndicator;

public final class DialogFetchStatusBindingImpl extends DialogFetchStatusBinding {
  public long mDirtyFlags = -1L;

  @NonNull
  public static final SparseIntArray sViewsWithIds;
  static {
    // Two ids plus the root give three slots. The text view takes slot 2, but only the indicator
    // in slot 1 reaches the base.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.progress_indicator, 1);
    sViewsWithIds.put(R.id.text, 2);
  }

  public DialogFetchStatusBindingImpl(View view) {
    this(view, ViewDataBinding.mapBindings(null, view, 3, null, sViewsWithIds));
  }

  private DialogFetchStatusBindingImpl(View view, Object[] bindings) {
    super(view, (LinearProgressIndicator) bindings[1]);
    // the text view has no field but is still type-checked
    TextView text = (TextView) bindings[2];
    ((LinearLayout) bindings[0]).setTag(null);
    setRootTag(view);
    synchronized(this) {
        // Raised before requestRebind so that hasPendingBindings is true until executeBindings
        // clears it.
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
