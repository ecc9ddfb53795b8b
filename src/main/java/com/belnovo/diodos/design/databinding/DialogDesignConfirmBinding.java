/*
 * Holds typed references to the four views of a confirm dialog: a title, a message, and negative
 * and positive buttons. A subclass finds these views in an inflated tree and passes them in. This
 * base only stores them.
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

import com.google.android.material.button.MaterialButton;

public abstract class DialogDesignConfirmBinding extends ViewDataBinding {
  @NonNull
  public final TextView dialogMessage;

  @NonNull
  public final MaterialButton dialogNegativeButton;

  @NonNull
  public final MaterialButton dialogPositiveButton;

  @NonNull
  public final TextView dialogTitle;

  public DialogDesignConfirmBinding(View _root, TextView dialogMessage, MaterialButton dialogNegativeButton,
      MaterialButton dialogPositiveButton, TextView dialogTitle) {
    // No binding component and zero observable fields are passed up, so no data object is ever
    // watched; the views are reached only through the final fields.
    super(null, _root, 0);
    this.dialogMessage = dialogMessage;
    this.dialogNegativeButton = dialogNegativeButton;
    this.dialogPositiveButton = dialogPositiveButton;
    this.dialogTitle = dialogTitle;
  }

  @NonNull
  public static DialogDesignConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return ViewDataBinding.<DialogDesignConfirmBinding>inflateInternal(inflater, R.layout.dialog_design_confirm, root, attachToRoot, null);
  }

  @NonNull
  public static DialogDesignConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    return ViewDataBinding.<DialogDesignConfirmBinding>inflateInternal(inflater, R.layout.dialog_design_confirm, null, false, null);
  }
}
