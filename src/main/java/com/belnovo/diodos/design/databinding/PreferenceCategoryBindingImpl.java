/*
 * Wraps a preference category's root view and a single text view supplied by the caller, with no
 * id lookup and no data to bind.
 */
package com.belnovo.diodos.design.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

public final class PreferenceCategoryBindingImpl extends ViewDataBinding {
  @NonNull
  public final TextView textView;

  /**
   * Starts at zero with the two-view constructor; the mapper's constructor sets bit 1 and
   * requests a rebind.
   */
  public long mDirtyFlags;

  public PreferenceCategoryBindingImpl(View view, TextView textView) {
    super(null, view, 0);
    this.textView = textView;
  }

  /**
   * Used by the mapper: the root is the text view itself, mapped into the single slot. All bits
   * are set while setup runs, then narrowed to bit 1 before the rebind is requested.
   */
  public PreferenceCategoryBindingImpl(View view) {
    this(view, (TextView) ViewDataBinding.mapBindings(null, view, 1, null, null)[0]);
    mDirtyFlags = -1L;
    this.textView.setTag(null);
    setRootTag(view);
    synchronized (this) {
      mDirtyFlags = 1L;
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
    public final boolean setVariable(int variableId, Object variable) {
        return false;
    }

  @Override
  public final void invalidateAll() {
    synchronized(this) {
      mDirtyFlags = 1L;
    }
    requestRebind();
  }
}
