/*
 * Declares the typed view handles of a log-list screen: the activity bar, a delete icon and the
 * RecyclerView list. It also holds the LogsDesign instance the layout is bound to, which a
 * subclass reads when it binds and when it handles clicks.
 */
package com.belnovo.diodos.databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import androidx.annotation.Nullable;
import com.belnovo.diodos.meta.R;
import androidx.recyclerview.widget.RecyclerView;

import com.belnovo.diodos.design.LogsDesign;
import com.belnovo.diodos.design.view.ActivityBarLayout;

public abstract class DesignLogsBinding extends ViewDataBinding {
  /**
   * @param root The root View of the layout.
   * @param activityBarLayout The {@link ActivityBarLayout} for the view {@code activityBarLayout}.
   * @param deleteView The {@link ImageView} for the view {@code deleteView}.
   * @param recyclerList The {@link RecyclerView} for the view {@code recyclerList}.
   */
  public DesignLogsBinding(View root,
      @NonNull ActivityBarLayout activityBarLayout, @NonNull ImageView deleteView,
      @NonNull RecyclerView recyclerList) {
    // Reserves one observable slot, which matches the single Surface that DesignLogsBindingImpl
    // registers for change callbacks.
    super(null, root, 1);
    this.activityBarLayout = activityBarLayout;
    this.deleteView = deleteView;
    this.recyclerList = recyclerList;
  }

  @NonNull
  public final ActivityBarLayout activityBarLayout;

  @NonNull
  public final ImageView deleteView;

  @NonNull
  public final RecyclerView recyclerList;

  /**
   * Starts as null. While it stays null, DesignLogsBindingImpl pads with zero insets and drops
   * every click.
   */
  public LogsDesign mSelf;

  @NonNull
  public static DesignLogsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return ViewDataBinding.<DesignLogsBinding>inflateInternal(inflater, R.layout.design_logs, root, attachToRoot, null);
  }

  @NonNull
  public static DesignLogsBinding inflate(@NonNull LayoutInflater inflater) {
    return ViewDataBinding.<DesignLogsBinding>inflateInternal(inflater, R.layout.design_logs, null, false, null);
  }
}
