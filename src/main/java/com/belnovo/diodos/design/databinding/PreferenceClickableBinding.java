/*
 * Holds the title and summary text views of a clickable preference row, supplied by a subclass,
 * and declares no observable fields.
 */
package com.belnovo.diodos.design.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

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
}
