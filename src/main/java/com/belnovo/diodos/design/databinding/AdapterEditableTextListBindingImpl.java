/*
 * Wraps the inflated list item: the constructor pulls views from the layout into the base fields,
 * marks one dirty bit and requests a rebind, and since nothing is bound, executeBindings only
 * clears that bit.
 */
package com.belnovo.diodos.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;


import com.belnovo.diodos.meta.R;

/**
 * Base binding implementation of AdapterEditableTextListBinding
 */
public final class AdapterEditableTextListBindingImpl
    extends AdapterEditableTextListBinding {

  public static final SparseIntArray sViewsWithIds;

  static {
    sViewsWithIds = new SparseIntArray();
    // Values are slots in the array mapBindings returns: text view 1, delete view 2, with slot 0
    // the root, hence three slots.
    sViewsWithIds.put(R.id.text_view, 1);
    sViewsWithIds.put(R.id.delete_view, 2);
  }

  public long mDirtyFlags = -1;

  public AdapterEditableTextListBindingImpl(View view) {

    this(view, mapBindings(null, view, 3, null, sViewsWithIds));
  }

  private AdapterEditableTextListBindingImpl(View view, Object[] bindings) {

    super(view,
        (ImageView) bindings[2],
        (TextView) bindings[1]);

    RelativeLayout root = (RelativeLayout) bindings[0];

    root.setTag(null);

    setRootTag(view);

    synchronized (this) {

      // hasPendingBindings reports true from here until executeBindings runs.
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

    // No observable fields, so changes never invalidate the binding.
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
