/*
 * Declares typed handles for an override-settings screen: back and reset buttons, the content
 * frame, the coordinator container, the root blur container and the title bar container. The final
 * view fields are set once in the constructor, and mSelf holds the OverrideSettingsDesign the
 * layout is bound to.
 */
package com.belnovo.diodos.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import androidx.annotation.Nullable;
import com.belnovo.diodos.meta.R;

import com.belnovo.diodos.design.OverrideSettingsDesign;
import com.belnovo.diodos.view.BlurEngineLayout;
import com.belnovo.diodos.view.BlurredFrameLayout;

public abstract class DesignSettingsOverideBinding extends ViewDataBinding {
  /**
   * @param root The root View of the layout.
   * @param backButton The {@link BlurredFrameLayout} for the view {@code backButton}.
   * @param btnResetOverride The {@link BlurredFrameLayout} for the view {@code btnResetOverride}.
   * @param content The {@link FrameLayout} for the view {@code content}.
   * @param overrideSettingsContainer The {@link CoordinatorLayout} for the view {@code overrideSettingsContainer}.
   * @param rootContainer The {@link BlurEngineLayout} for the view {@code rootContainer}.
   * @param titleBarContainer The {@link LinearLayout} for the view {@code titleBarContainer}.
   */
  public DesignSettingsOverideBinding(View root,
      @NonNull BlurredFrameLayout backButton, @NonNull BlurredFrameLayout btnResetOverride,
      @NonNull FrameLayout content,
      @NonNull CoordinatorLayout overrideSettingsContainer,
      @NonNull BlurEngineLayout rootContainer, @NonNull LinearLayout titleBarContainer) {
    // One observable slot is reserved, so one data object can be watched for change callbacks
    // while this binding is live.
    super(null, root, 1);
    this.backButton = backButton;
    this.btnResetOverride = btnResetOverride;
    this.content = content;
    this.overrideSettingsContainer = overrideSettingsContainer;
    this.rootContainer = rootContainer;
    this.titleBarContainer = titleBarContainer;
  }

  @NonNull
  public final BlurredFrameLayout backButton;

  @NonNull
  public final BlurredFrameLayout btnResetOverride;

  @NonNull
  public final FrameLayout content;

  @NonNull
  public final CoordinatorLayout overrideSettingsContainer;

  @NonNull
  public final BlurEngineLayout rootContainer;

  @NonNull
  public final LinearLayout titleBarContainer;

  /**
   * This field is public and not final, so it is set after construction; until then it is null.
   */
  public OverrideSettingsDesign mSelf;

  @NonNull
  public static DesignSettingsOverideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return ViewDataBinding.<DesignSettingsOverideBinding>inflateInternal(inflater, R.layout.design_settings_overide, root, attachToRoot, null);
  }

  @NonNull
  public static DesignSettingsOverideBinding inflate(@NonNull LayoutInflater inflater) {
    return ViewDataBinding.<DesignSettingsOverideBinding>inflateInternal(inflater, R.layout.design_settings_overide, null, false, null);
  }
}
