/*
 * Declares the typed view handles of an access-control screen: a back button, a search view, a
 * menu view and the main RecyclerView list. As a ViewDataBinding it ties them to one root view,
 * while a subclass resolves the actual views and runs the rebind cycle.
 */
package com.belnovo.diodos.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import androidx.annotation.Nullable;
import com.belnovo.diodos.meta.R;
import androidx.recyclerview.widget.RecyclerView;

import com.belnovo.diodos.view.BlurredFrameLayout;

public abstract class DesignAccessControlBinding extends ViewDataBinding {
  /**
   * @param root The root View of the layout.
   * @param backButton The {@link BlurredFrameLayout} for the view {@code backButton}.
   * @param mainList The {@link RecyclerView} for the view {@code mainList}.
   * @param menuView The {@link BlurredFrameLayout} for the view {@code menuView}.
   * @param searchView The {@link BlurredFrameLayout} for the view {@code searchView}.
   */
  public DesignAccessControlBinding(View root,
      @NonNull BlurredFrameLayout backButton, @NonNull RecyclerView mainList,
      @NonNull BlurredFrameLayout menuView, @NonNull BlurredFrameLayout searchView) {
    // No binding component is passed and the observable-field count is 0, so no data object is
    // watched for this layout.
    super(null, root, 0);
    this.backButton = backButton;
    this.mainList = mainList;
    this.menuView = menuView;
    this.searchView = searchView;
  }

  @NonNull
  public final BlurredFrameLayout backButton;

  @NonNull
  public final RecyclerView mainList;

  @NonNull
  public final BlurredFrameLayout menuView;

  @NonNull
  public final BlurredFrameLayout searchView;

  @NonNull
  public static DesignAccessControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return ViewDataBinding.<DesignAccessControlBinding>inflateInternal(inflater, R.layout.design_access_control, root, attachToRoot, null);
  }

  @NonNull
  public static DesignAccessControlBinding inflate(@NonNull LayoutInflater inflater) {
    return ViewDataBinding.<DesignAccessControlBinding>inflateInternal(inflater, R.layout.design_access_control, null, false, null);
  }
}
