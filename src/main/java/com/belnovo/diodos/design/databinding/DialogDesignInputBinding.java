/*
 * Holds typed references to an input dialog's title, text field and its surrounding input layout,
 * a reset control, and negative and positive buttons. A subclass locates the views and passes them
 * in. The base stores them once in final fields and binds no data.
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
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public abstract class DialogDesignInputBinding extends ViewDataBinding {
  @NonNull
  public final TextInputEditText dialogInput;

  @NonNull
  public final TextInputLayout dialogInputLayout;

  @NonNull
  public final MaterialButton dialogNegativeButton;

  @NonNull
  public final MaterialButton dialogPositiveButton;

  @NonNull
  public final TextView dialogResetButton;

  @NonNull
  public final TextView dialogTitle;

  public DialogDesignInputBinding(View _root,
      TextInputEditText dialogInput, TextInputLayout dialogInputLayout,
      MaterialButton dialogNegativeButton, MaterialButton dialogPositiveButton,
      TextView dialogResetButton, TextView dialogTitle) {
    // Zero observable fields are declared, so no change to a data object can mark this binding
    // dirty.
    super(null, _root, 0);
    this.dialogInput = dialogInput;
    this.dialogInputLayout = dialogInputLayout;
    this.dialogNegativeButton = dialogNegativeButton;
    this.dialogPositiveButton = dialogPositiveButton;
    // The reset control is typed as a plain TextView, so only TextView members are reachable
    // through this field.
    this.dialogResetButton = dialogResetButton;
    this.dialogTitle = dialogTitle;
  }

  @NonNull
  public static DialogDesignInputBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return ViewDataBinding.<DialogDesignInputBinding>inflateInternal(inflater, R.layout.dialog_design_input, root, attachToRoot, null);
  }

  @NonNull
  public static DialogDesignInputBinding inflate(@NonNull LayoutInflater inflater) {
    return ViewDataBinding.<DialogDesignInputBinding>inflateInternal(inflater, R.layout.dialog_design_input, null, false, null);
  }
}
