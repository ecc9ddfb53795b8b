/*
 * Binds the large action label layout through the DialogSearchBinding base, using the same icon,
 * text and subtext ids as the action label; it registers itself on the root and sets a dirty bit
 * so a rebind is requested.
 */
package com.belnovo.diodos.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;


import com.belnovo.diodos.meta.R;

/**
 * The binding implementation of the large action label component
 */

public final class ComponentLargeActionLabelBindingImpl
    extends DialogSearchBinding {

  public static final SparseIntArray sViewsWithIds;

  static {
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.icon_view, 1);
    sViewsWithIds.put(R.id.text_view, 2);
    // Slots: icon 1, text 2, subtext 3; slot 0 is the root, so four.
    sViewsWithIds.put(R.id.subtext_view, 3);
  }

  public long mDirtyFlags = -1;

  public ComponentLargeActionLabelBindingImpl(View view) {

    this(view, mapBindings(null, view, 4, null, sViewsWithIds));
  }

  private ComponentLargeActionLabelBindingImpl(View view, Object[] bindings) {

    super(null, view, 0);

    // Any view type is accepted under the icon id because of the plain View cast.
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

      // Only clears the flag; no view value depends on it.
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
