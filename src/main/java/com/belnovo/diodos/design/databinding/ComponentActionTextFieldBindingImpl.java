/*
 * Binds the action text field layout through the DialogSearchBinding base: it looks up icon,
 * action, title and text views, registers itself on the root and sets a dirty bit to request a
 * rebind; executeBindings only clears it.
 */
package com.belnovo.diodos.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;


import com.belnovo.diodos.meta.R;

/**
 * The binding implementation of the action text field component
 */

public final class ComponentActionTextFieldBindingImpl
    extends DialogSearchBinding {

  public static final SparseIntArray sViewsWithIds;

  static {
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.icon_view, 1);
    sViewsWithIds.put(R.id.action_view, 2);
    sViewsWithIds.put(R.id.title_view, 3);
    // Slots: icon 1, action 2, title 3, text 4; slot 0 is the root, giving five.
    sViewsWithIds.put(R.id.text_view, 4);
  }

  public long mDirtyFlags = -1;

  public ComponentActionTextFieldBindingImpl(View view) {

    this(view, mapBindings(null, view, 5, null, sViewsWithIds));
  }

  private ComponentActionTextFieldBindingImpl(View view, Object[] bindings) {

    super(null, view, 0);

    // The action slot must be a FrameLayout or this cast throws ClassCastException; the icon cast
    // accepts any View.
    FrameLayout actionView = (FrameLayout) bindings[2];
    View iconView = (View) bindings[1];
    TextView textView = (TextView) bindings[4];
    TextView titleView = (TextView) bindings[3];

    LinearLayout root = (LinearLayout) bindings[0];

    root.setTag(null);

    setRootTag(view);

    synchronized (this) {

      mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public final void executeBindings() {

    synchronized (this) {

      mDirtyFlags = 0;
    }

  }

  @Override
  public final boolean hasPendingBindings() {

    synchronized (this) {

      // True between construction, which sets the bit, and the next executeBindings.
      if (mDirtyFlags != 0) {

        return true;
      }
    }
    return false;
  }

  @Override
  public final boolean onFieldChange(int localFieldId, Object viewModel, int fieldId) {

    return false;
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
