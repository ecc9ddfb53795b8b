/*
 * Wires the common settings screen: it collects the root, content frame, activity bar, included
 * bar and scroll view from the inflated layout, checks the included bar's required children, and
 * starts dirty. executeBindings passes fixed padding values to the Trace helpers whenever any flag
 * is set.
 */
package com.belnovo.diodos.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.adapters.ViewBindingAdapter;
import androidx.viewbinding.ViewBindings;

import com.belnovo.diodos.design.ui.Surface;
import com.belnovo.diodos.design.view.ActivityBarLayout;
import com.belnovo.diodos.design.view.ObservableScrollView;
import com.belnovo.diodos.meta.R;

/**
 * Base binding implementation of DesignSettingsCommonBinding
 */
public final class DesignSettingsCommonBindingImpl
    extends DesignSettingsCommonBinding {

  public static final SparseIntArray sViewsWithIds;

  static {
    sViewsWithIds = new SparseIntArray();
    // Only the scroll root is looked up by id; mapBindings fills the other four slots from the
    // inflated layout.
    sViewsWithIds.put(R.id.scroll_root, 4);
  }

  public final CoordinatorLayout mboundView0;

  public long mDirtyFlags = -1;

  public DesignSettingsCommonBindingImpl(View view) {

    this(view, mapBindings(null, view, 5, null, sViewsWithIds));
  }

  private DesignSettingsCommonBindingImpl(View view, Object[] bindings) {

    super(view, (ActivityBarLayout) bindings[2],
        (FrameLayout) bindings[1]);

    ObservableScrollView scrollRoot = (ObservableScrollView) bindings[4];

    activityBarLayout.setTag(null);

    content.setTag(null);

    mboundView0 = (CoordinatorLayout) bindings[0];
    mboundView0.setTag(null);

    View include = (View) bindings[3];

    // The included bar is optional; when present, close is checked before title, so if both are
    // missing the message names the close view.
    if (include != null) {

      // the included activity bar must contain its close and title views
      int missingId = 0;

      if ((ImageView) ViewBindings.findChildViewById(include, R.id.activity_bar_close_view) == null) {

        missingId = R.id.activity_bar_close_view;
      } else if ((TextView) ViewBindings.findChildViewById(include, R.id.activity_bar_title_view) == null) {

        missingId = R.id.activity_bar_title_view;
      } else {

        LinearLayout includeRoot = (LinearLayout) include;
      }

      if (missingId != 0) {

        String resourceName = include.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
      }
    }

    setRootTag(view);

    synchronized (this) {

      // Bit 0x4 is the startup flag; onFieldChange uses 0x1 and 0x2, and the mask 7 in
      // executeBindings covers all three.
      mDirtyFlags = 0x4L;
    }
    requestRebind();
  }

  @Override
  public final void executeBindings() {

    long dirtyFlags = 0;

    synchronized (this) {

      // Copying then zeroing under the lock keeps any flag raised during the work for the next
      // pass.
      dirtyFlags = mDirtyFlags;

      mDirtyFlags = 0;
    }

    float paddingTop = 0;

    if ((dirtyFlags & 7) != 0) {

      // Example: from the start flag 0x4, 4 & 7 = 4, so paddingTop becomes 0 plus the toolbar
      // height.
      paddingTop = paddingTop + content.getResources().getDimension(R.dimen.toolbar_height);
    }

    if ((dirtyFlags & 7) != 0) {

      ViewBindingAdapter.setPaddingTop(this.activityBarLayout, 0);
      ViewBindingAdapter.setPaddingTop(this.content, paddingTop);
      ViewBindingAdapter.setPaddingBottom(this.content, 0);

      ViewBindingAdapter.setPaddingStart(this.mboundView0, 0);
      ViewBindingAdapter.setPaddingEnd(this.mboundView0, 0);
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

    // The cast runs before the switch, so any non-Surface argument throws even for unknown field
    // ids.
    Surface viewModelSurface = (Surface) viewModel;

    boolean localBoolean = true;

    // Field 0 raises 0x1 and field 5 raises 0x2, both returning true; other ids change nothing and
    // return false.
    switch (fieldId) {

      case 0: {

        synchronized (this) {

          mDirtyFlags |= 0x1L;
        }
        break;
      }
      case 5: {

        synchronized (this) {

          mDirtyFlags |= 0x2L;
        }
        break;
      }
      default: {

        localBoolean = false;
      }
    }
    return localBoolean;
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
