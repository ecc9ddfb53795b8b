/*
 * Wraps the inflated map item: views found by id fill the base fields, then one dirty bit and a
 * rebind request are set; executeBindings just clears the bit, as no value is bound.
 */
package com.belnovo.diodos.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;


import com.belnovo.diodos.meta.R;

/**
 * Base binding implementation of AdapterEditableTextMapBinding
 */
public final class AdapterEditableTextMapBindingImpl
    extends AdapterEditableTextMapBinding {

  public static final SparseIntArray sViewsWithIds;

  static {
    sViewsWithIds = new SparseIntArray();
    // Slots: key 1, value 2, delete 3; slot 0 holds the root, so mapBindings is asked for four.
    sViewsWithIds.put(R.id.key_view, 1);
    sViewsWithIds.put(R.id.value_view, 2);
    sViewsWithIds.put(R.id.delete_view, 3);
  }

  public long mDirtyFlags = -1;

  public AdapterEditableTextMapBindingImpl(View view) {

    this(view, mapBindings(null, view, 4, null, sViewsWithIds));
  }

  private AdapterEditableTextMapBindingImpl(View view, Object[] bindings) {

    // Slot 3 must be an ImageView and slots 1 and 2 TextViews, or these casts throw.
    super(view,
        (ImageView) bindings[3],
        (TextView) bindings[1],
        (TextView) bindings[2]);

    RelativeLayout root = (RelativeLayout) bindings[0];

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

    // No observable fields, so no field id ever marks the binding dirty.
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
