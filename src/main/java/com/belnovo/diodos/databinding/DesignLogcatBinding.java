/*
 * Declares typed handles for the logcat screen: the activity bar and the message list. mSelf holds
 * the LogcatDesign the layout is bound to, and mStreaming chooses between the streaming and the
 * file-viewing action rows.
 */
package com.belnovo.diodos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.belnovo.diodos.design.LogcatDesign;
import com.belnovo.diodos.design.view.ActivityBarLayout;
import com.belnovo.diodos.design.view.AppRecyclerView;
import com.belnovo.diodos.meta.R;

public abstract class DesignLogcatBinding extends ViewDataBinding {
  /**
   * @param root The root View of the layout.
   * @param activityBarLayout The {@link ActivityBarLayout} for the view {@code activityBarLayout}.
   * @param recyclerList The {@link AppRecyclerView} for the view {@code recyclerList}.
   */
  public DesignLogcatBinding(View root,
      @NonNull ActivityBarLayout activityBarLayout, @NonNull AppRecyclerView recyclerList) {
    super(null, root, 1);
    this.activityBarLayout = activityBarLayout;
    this.recyclerList = recyclerList;
  }

  @NonNull
  public final ActivityBarLayout activityBarLayout;

  @NonNull
  public final AppRecyclerView recyclerList;

  public LogcatDesign mSelf;

  public boolean mStreaming;

  public abstract void setStreaming(boolean streaming);

  @NonNull
  public static DesignLogcatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return ViewDataBinding.<DesignLogcatBinding>inflateInternal(inflater, R.layout.design_logcat, root, attachToRoot, null);
  }

  @NonNull
  public static DesignLogcatBinding inflate(@NonNull LayoutInflater inflater) {
    return ViewDataBinding.<DesignLogcatBinding>inflateInternal(inflater, R.layout.design_logcat, null, false, null);
  }
}
