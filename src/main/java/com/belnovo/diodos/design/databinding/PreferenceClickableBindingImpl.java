/*
 * Locates a clickable preference row's icon, title and summary views in an inflated tree and
 * passes them to the base class. The root must be a LinearLayout, or the cast fails. One dirty bit
 * is set before a rebind is requested, and executeBindings clears it without touching any view.
 */
package com.belnovo.diodos.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import com.belnovo.diodos.meta.R;

public final class PreferenceClickableBindingImpl extends PreferenceClickableBinding {
  public long mDirtyFlags = -1L;

  @NonNull
  public static final SparseIntArray sViewsWithIds;
  static {
    // Three ids plus the root in slot 0 give the four slots requested below.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.icon_view, 1);
    sViewsWithIds.put(R.id.title_view, 2);
    sViewsWithIds.put(R.id.summary_view, 3);
  }

  public PreferenceClickableBindingImpl(View view) {
    this(view, ViewDataBinding.mapBindings(null, view, 4, null, sViewsWithIds));
  }

  private PreferenceClickableBindingImpl(View view, Object[] bindings) {
    // Summary (slot 3) is passed before title (slot 2) to match the base constructor's parameters.
    // The icon slot is cast only to View, so any view type passes.
    super(view, (View) bindings[1], (TextView) bindings[3], (TextView) bindings[2]);
    ((LinearLayout) bindings[0]).setTag(null);
    setRootTag(view);
    synchronized(this) {
        // Raised before requestRebind so that hasPendingBindings is true until the first
        // executeBindings.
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
