/*
 * Holds the activity bar and content frame of the common settings screen; one local field slot
 * lets the subclass observe a single object, which its onFieldChange casts to Surface.
 */
package com.belnovo.diodos.design.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.belnovo.diodos.meta.R;

import com.belnovo.diodos.design.view.ActivityBarLayout;

public abstract class DesignSettingsCommonBinding extends ViewDataBinding {

  // views
  public final ActivityBarLayout activityBarLayout;
  public final FrameLayout content;

  public DesignSettingsCommonBinding(View root,
                                     ActivityBarLayout activityBar,
                                     FrameLayout content) {

    super(null, root, 1);

    this.activityBarLayout = activityBar;

    this.content = content;
  }

  @NonNull
  public static DesignSettingsCommonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return ViewDataBinding.<DesignSettingsCommonBinding>inflateInternal(inflater, R.layout.design_settings_common, root, attachToRoot, null);
  }

  @NonNull
  public static DesignSettingsCommonBinding inflate(@NonNull LayoutInflater inflater) {
    return ViewDataBinding.<DesignSettingsCommonBinding>inflateInternal(inflater, R.layout.design_settings_common, null, false, null);
  }
}
