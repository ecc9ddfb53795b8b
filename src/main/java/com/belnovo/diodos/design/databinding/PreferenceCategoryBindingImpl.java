/*
 * Wraps a preference category's root view and a single text view supplied by the caller, with no
 * id lookup and no data to bind.
 */
package com.belnovo.diodos.design.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.BaseObservable;
import androidx.databinding.ViewDataBinding;

public final class PreferenceCategoryBindingImpl extends ViewDataBinding {
  @NonNull
  public final TextView textView;

  /**
   * Starts at zero and nothing in this class raises it, so hasPendingBindings stays false. The
   * constructor also never calls requestRebind.
   */
  public long mDirtyFlags;

  public PreferenceCategoryBindingImpl(View view, TextView textView) {
    super(null, view, 0);
    this.textView = textView;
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
  public final boolean onFieldChange(BaseObservable observable, int fieldId) {
    return false;
  }

  @Override
  public final void executeBindings() {
    synchronized(this) {
      mDirtyFlags = 0;
    }
  }
}
