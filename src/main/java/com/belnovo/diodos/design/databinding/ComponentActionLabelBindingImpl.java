/*
 * Binds the action label layout through the DialogSearchBinding base: it looks up the icon, text
 * and subtext views, registers itself on the root and sets a dirty bit so a rebind is requested;
 * executeBindings only clears it.
 */
package com.belnovo.diodos.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;


import com.belnovo.diodos.meta.R;

/**
 * The binding implementation of the action label component
 */

public final class ComponentActionLabelBindingImpl
    extends DialogSearchBinding {

  public static final SparseIntArray sViewsWithIds;

  static {
    sViewsWithIds = new SparseIntArray();
    // Slots: icon 1, text 2, subtext 3; slot 0 is the root, so four slots.
    sViewsWithIds.put(R.id.icon_view, 1);
    sViewsWithIds.put(R.id.text_view, 2);
    sViewsWithIds.put(R.id.subtext_view, 3);
  }

  public long mDirtyFlags = -1;

  public ComponentActionLabelBindingImpl(View view) {

    this(view, mapBindings(null, view, 4, null, sViewsWithIds));
  }

  private ComponentActionLabelBindingImpl(View view, Object[] bindings) {

    super(null, view, 0);

    // The icon slot is cast to plain View, so any view type under that id passes.
    View iconView = (View) bindings[1];
    TextView subtextView = (TextView) bindings[3];
    TextView textView = (TextView) bindings[2];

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

      if (mDirtyFlags != 0) {

        return true;
      }
    }
    return false;
  }

  @Override
  public final boolean onFieldChange(int localFieldId, Object viewModel, int fieldId) {

    // Nothing is observed, so this is always false.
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
