/*
 * Declares typed handles for the editable-list dialog: its title, the add icon, the list and the
 * reset, cancel and OK buttons.
 */
package com.belnovo.diodos.design.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.belnovo.diodos.meta.R;
import com.google.android.material.button.MaterialButton;

/**
 * Abstract: the concrete binding created for the inflated layout supplies the six views through
 * the constructor, and callers reach them through these final fields.
 */
public abstract class DialogPreferenceListBinding extends ViewDataBinding {
  @NonNull
  public final MaterialButton cancelView;

  @NonNull
  public final RecyclerView mainList;

  @NonNull
  public final ImageView newView;

  @NonNull
  public final MaterialButton okView;

  @NonNull
  public final MaterialButton resetView;

  @NonNull
  public final TextView titleView;

  public DialogPreferenceListBinding(View _root, MaterialButton cancelView, RecyclerView mainList,
      ImageView newView, MaterialButton okView, MaterialButton resetView, TextView titleView) {
    // There is no binding component and there are zero observed fields, so nothing here watches
    // data for changes.
    super(null, _root, 0);
    this.cancelView = cancelView;
    this.mainList = mainList;
    this.newView = newView;
    this.okView = okView;
    this.resetView = resetView;
    this.titleView = titleView;
  }

  @NonNull
  public static DialogPreferenceListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Passing the parent lets the root's layout parameters be resolved from it. With attachToRoot
    // true, the view is also added to root.
    return ViewDataBinding.<DialogPreferenceListBinding>inflateInternal(inflater, R.layout.dialog_preference_list, root, attachToRoot, null);
  }

  @NonNull
  public static DialogPreferenceListBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root comes back detached, and its layout parameters from XML are not
    // applied until the caller attaches it.
    return ViewDataBinding.<DialogPreferenceListBinding>inflateInternal(inflater, R.layout.dialog_preference_list, null, false, null);
  }
}
