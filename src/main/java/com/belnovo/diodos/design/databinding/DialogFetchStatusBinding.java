/*
 * Keeps the one view of a fetch status dialog that callers reach, a linear progress indicator, and
 * passes the root up with no observable fields.
 */
package com.belnovo.diodos.design.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import androidx.annotation.Nullable;
import com.belnovo.diodos.meta.R;

import com.google.android.material.progressindicator.LinearProgressIndicator;

public abstract class DialogFetchStatusBinding extends ViewDataBinding {
  @NonNull
  public final LinearProgressIndicator progressIndicator;

  public DialogFetchStatusBinding(View _root, LinearProgressIndicator progressIndicator) {
    super(null, _root, 0);
    this.progressIndicator = progressIndicator;
  }

  @NonNull
  public static DialogFetchStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return ViewDataBinding.<DialogFetchStatusBinding>inflateInternal(inflater, R.layout.dialog_fetch_status, root, attachToRoot, null);
  }

  @NonNull
  public static DialogFetchStatusBinding inflate(@NonNull LayoutInflater inflater) {
    return ViewDataBinding.<DialogFetchStatusBinding>inflateInternal(inflater, R.layout.dialog_fetch_status, null, false, null);
  }
}
