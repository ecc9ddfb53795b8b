/*
 * Holds typed references for a key-value editing dialog: a key field and a value field, each
 * inside its own input layout, plus negative and positive buttons. A subclass supplies the views.
 * This base stores them in final fields and watches no data.
 */
package com.belnovo.diodos.design.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import androidx.annotation.Nullable;
import com.belnovo.diodos.meta.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public abstract class DialogEditableMapTextFieldBinding extends ViewDataBinding {
  @NonNull
  public final MaterialButton dialogNegativeButton;

  @NonNull
  public final MaterialButton dialogPositiveButton;

  @NonNull
  public final TextInputLayout keyLayout;

  @NonNull
  public final TextInputEditText keyView;

  @NonNull
  public final TextInputLayout valueLayout;

  @NonNull
  public final TextInputEditText valueView;

  public DialogEditableMapTextFieldBinding(View _root,
      MaterialButton dialogNegativeButton, MaterialButton dialogPositiveButton,
      TextInputLayout keyLayout, TextInputEditText keyView, TextInputLayout valueLayout,
      TextInputEditText valueView) {
    // The zero local field count means no observable is tracked, so only the views are held.
    super(null, _root, 0);
    this.dialogNegativeButton = dialogNegativeButton;
    this.dialogPositiveButton = dialogPositiveButton;
    this.keyLayout = keyLayout;
    this.keyView = keyView;
    this.valueLayout = valueLayout;
    this.valueView = valueView;
  }

  @NonNull
  public static DialogEditableMapTextFieldBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return ViewDataBinding.<DialogEditableMapTextFieldBinding>inflateInternal(inflater, R.layout.dialog_editable_map_text_field, root, attachToRoot, null);
  }

  @NonNull
  public static DialogEditableMapTextFieldBinding inflate(@NonNull LayoutInflater inflater) {
    return ViewDataBinding.<DialogEditableMapTextFieldBinding>inflateInternal(inflater, R.layout.dialog_editable_map_text_field, null, false, null);
  }
}
