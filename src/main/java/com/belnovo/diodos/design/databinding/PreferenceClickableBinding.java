/*
 * Holds the title and summary text views of a clickable preference row, supplied by a subclass,
 * and declares no observable fields.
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

public abstract class PreferenceClickableBinding extends ViewDataBinding {
  @NonNull
  public final TextView summaryView;

  @NonNull
  public final TextView titleView;

  public PreferenceClickableBinding(View _root,
      View iconView, TextView summaryView, TextView titleView) {
    // Zero local fields means nothing here is watched for data changes.
    super(null, _root, 0);
    this.summaryView = summaryView;
    this.titleView = titleView;
  }

  @NonNull
  public static PreferenceClickableBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return ViewDataBinding.<PreferenceClickableBinding>inflateInternal(inflater, R.layout.preference_clickable, root, attachToRoot, null);
  }

  @NonNull
  public static PreferenceClickableBinding inflate(@NonNull LayoutInflater inflater) {
    return ViewDataBinding.<PreferenceClickableBinding>inflateInternal(inflater, R.layout.preference_clickable, null, false, null);
  }
}
