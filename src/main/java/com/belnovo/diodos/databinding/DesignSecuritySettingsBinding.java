/*
 * Declares typed handles for a security-settings screen: a back button and the FrameLayout that
 * holds its content. A subclass finds these views in the layout and runs the binding cycle.
 */
package com.belnovo.diodos.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import androidx.annotation.Nullable;
import com.belnovo.diodos.meta.R;

import com.belnovo.diodos.view.BlurredFrameLayout;

public abstract class DesignSecuritySettingsBinding extends ViewDataBinding {
  /**
   * @param root The root View of the layout.
   * @param backButton The {@link BlurredFrameLayout} for the view {@code backButton}.
   * @param content The {@link FrameLayout} for the view {@code content}.
   */
  public DesignSecuritySettingsBinding(View root,
      @NonNull BlurredFrameLayout backButton, @NonNull FrameLayout content) {
    // An observable-field count of 0 means no data object is watched for this screen.
    super(null, root, 0);
    this.backButton = backButton;
    this.content = content;
  }

  @NonNull
  public final BlurredFrameLayout backButton;

  @NonNull
  public final FrameLayout content;

  @NonNull
  public static DesignSecuritySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return ViewDataBinding.<DesignSecuritySettingsBinding>inflateInternal(inflater, R.layout.design_security_settings, root, attachToRoot, null);
  }

  @NonNull
  public static DesignSecuritySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return ViewDataBinding.<DesignSecuritySettingsBinding>inflateInternal(inflater, R.layout.design_security_settings, null, false, null);
  }
}
