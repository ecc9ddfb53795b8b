/*
 * Holds a switch preference row's title and summary text views and its LiquidSwitch, each supplied
 * by a subclass, so that callers reach them directly.
 */
package com.belnovo.diodos.design.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import androidx.annotation.Nullable;
import com.belnovo.diodos.meta.R;

import com.belnovo.diodos.design.view.LiquidSwitch;

public abstract class PreferenceSwitchBinding extends ViewDataBinding {
  @NonNull
  public final TextView summaryView;

  @NonNull
  public final LiquidSwitch switchView;

  @NonNull
  public final TextView titleView;

  public PreferenceSwitchBinding(View _root,
      View iconView, TextView summaryView, LiquidSwitch switchView, TextView titleView) {
    // No binding component and zero observable fields are passed, so the row is not tied to any
    // observable.
    super(null, _root, 0);
    this.summaryView = summaryView;
    this.switchView = switchView;
    this.titleView = titleView;
  }

  @NonNull
  public static PreferenceSwitchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return ViewDataBinding.<PreferenceSwitchBinding>inflateInternal(inflater, R.layout.preference_switch, root, attachToRoot, null);
  }

  @NonNull
  public static PreferenceSwitchBinding inflate(@NonNull LayoutInflater inflater) {
    return ViewDataBinding.<PreferenceSwitchBinding>inflateInternal(inflater, R.layout.preference_switch, null, false, null);
  }
}
