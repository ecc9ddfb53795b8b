/*
 * Holds the delete icon and text view of one editable text list item, and passes the root to
 * ViewDataBinding.
 */
package com.belnovo.diodos.design.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.belnovo.diodos.meta.R;

/**
 * The base binding for the editable text list adapter item
 */
public abstract class AdapterEditableTextListBinding extends ViewDataBinding {

  // views
  public final ImageView deleteView;
  public final TextView textView;

  public AdapterEditableTextListBinding(View root,
                                        ImageView deleteView,
                                        TextView textView) {

    // No binding component and zero local fields, so nothing is observed.
    super(null, root, 0);

    this.deleteView = deleteView;

    this.textView = textView;
  }

  @NonNull
  public static AdapterEditableTextListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return ViewDataBinding.<AdapterEditableTextListBinding>inflateInternal(inflater, R.layout.adapter_editable_text_list, root, attachToRoot, null);
  }

  @NonNull
  public static AdapterEditableTextListBinding inflate(@NonNull LayoutInflater inflater) {
    return ViewDataBinding.<AdapterEditableTextListBinding>inflateInternal(inflater, R.layout.adapter_editable_text_list, null, false, null);
  }
}
