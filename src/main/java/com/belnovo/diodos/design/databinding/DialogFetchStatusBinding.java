/*
 * Keeps the one view of a fetch status dialog that callers reach, a linear progress indicator, and
 * passes the root up with no observable fields.
 */
package com.belnovo.diodos.design.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.progressindicator.LinearProgressIndicator;

public abstract class DialogFetchStatusBinding extends ViewDataBinding {
  @NonNull
  public final LinearProgressIndicator progressIndicator;

  public DialogFetchStatusBinding(View _root, LinearProgressIndicator progressIndicator) {
    super(null, _root, 0);
    this.progressIndicator = progressIndicator;
  }
}
