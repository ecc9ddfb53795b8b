/*
 * Binds the search dialog's root layout to one observable and reruns four padding calls on it
 * whenever that observable reports a watched field change. onFieldChange turns field ids into bits
 * of mDirtyFlags. executeBindings takes and clears those bits under the same lock, then makes the
 * calls if any bit was set. The close, keyword and list views are found but not kept.
 */
package com.belnovo.diodos.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.belnovo.diodos.design.ui.Surface;
import com.belnovo.diodos.design.view.AppRecyclerView;
import com.belnovo.diodos.meta.R;

public final class DialogSearchBindingImpl extends DialogSearchBinding {
  @NonNull
  public final LinearLayout mboundView0;

  public long mDirtyFlags = -1L;

  @NonNull
  public static final SparseIntArray sViewsWithIds;
  static {
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.close_view, 1);
    sViewsWithIds.put(R.id.keyword_view, 2);
    sViewsWithIds.put(R.id.main_list, 3);
  }

  public DialogSearchBindingImpl(View view) {
    this(view, ViewDataBinding.mapBindings(null, view, 4, null, sViewsWithIds));
  }

  private DialogSearchBindingImpl(View view, Object[] bindings) {
    // One local field slot is reserved for an observable, which onFieldChange expects to be a
    // Surface.
    super(null, view, 1);
    // views without fields are still type-checked
    ImageView closeView = (ImageView) bindings[1];
    AppCompatEditText keywordView = (AppCompatEditText) bindings[2];
    AppRecyclerView mainList = (AppRecyclerView) bindings[3];
    this.mboundView0 = (LinearLayout) bindings[0];
    this.mboundView0.setTag(null);
    setRootTag(view);
    synchronized(this) {
        // Bit 0x4 is separate from the two field bits, so the first executeBindings makes the
        // padding calls before any field changes.
        mDirtyFlags = 0x4L;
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
    // The cast runs before the switch, so an observable that is not a Surface throws even for a
    // field id that would be ignored.
    Surface surface = (Surface) observable;
    // Field id 0 sets bit 0x1 and field id 5 sets bit 0x2. Returning true reports a relevant
    // change, while any other id returns false and leaves the flags untouched.
    switch (fieldId) {
        case 0 :
            synchronized(this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        case 5 :
            synchronized(this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
    }
    return false;
  }

  @Override
  public final void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      // Copying and then zeroing under one lock means a bit raised during the calls below is kept
      // for the next pass.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    // 0x7 covers all three bits. For example, flags of 0x2 after a field 5 change give 0x2 & 0x7 =
    // 0x2, which is nonzero, so each call gets the root layout and 0.
    if ((dirtyFlags & 0x7L) != 0) {
      ViewBindingAdapter.setPaddingStart(this.mboundView0, 0);
      ViewBindingAdapter.setPaddingTop(this.mboundView0, 0);
      ViewBindingAdapter.setPaddingEnd(this.mboundView0, 0);
      ViewBindingAdapter.setPaddingBottom(this.mboundView0, 0);
    }
  }

    @Override
    public final void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public final boolean setVariable(int variableId, Object variable) {
        return false;
    }
}
