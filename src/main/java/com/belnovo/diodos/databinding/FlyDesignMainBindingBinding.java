/*
 * Holds the two views of the main host layout, the blur engine root and the fragment container,
 * for the subclass that does the binding work.
 */
package com.belnovo.diodos.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.belnovo.diodos.meta.R;

import com.belnovo.diodos.view.BlurEngineLayout;

public abstract class FlyDesignMainBindingBinding extends ViewDataBinding {

    public final BlurEngineLayout designMain;
    public final FrameLayout fragmentContainer;

    public FlyDesignMainBindingBinding(final View root, final BlurEngineLayout blurEngineLayout, final FrameLayout frameLayout) {
        // Passes no binding component and zero observed fields to ViewDataBinding.
        super( null, root, 0);
        this.designMain = blurEngineLayout;
        this.fragmentContainer = frameLayout;
    }

  @NonNull
  public static FlyDesignMainBindingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return ViewDataBinding.<FlyDesignMainBindingBinding>inflateInternal(inflater, R.layout.fly_design_main_binding, root, attachToRoot, null);
  }

  @NonNull
  public static FlyDesignMainBindingBinding inflate(@NonNull LayoutInflater inflater) {
    return ViewDataBinding.<FlyDesignMainBindingBinding>inflateInternal(inflater, R.layout.fly_design_main_binding, null, false, null);
  }
}
