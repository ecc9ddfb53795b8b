/*
 * Holds the delete icon plus key and value text views of one editable text map item; passing zero
 * local fields to ViewDataBinding means no observable is tracked.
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
 * The base binding for the editable text map adapter item
 */
public abstract class AdapterEditableTextMapBinding extends ViewDataBinding {

  // views
  public final ImageView deleteView;
  public final TextView keyView;
  public final TextView valueView;

  /**
   * Callers pass views in delete, key, value order, and the subclass casts follow that order.
   */
  public AdapterEditableTextMapBinding(View root,
                                       ImageView deleteView,
                                       TextView keyView,
                                       TextView valueView) {

    super(null, root, 0);

    this.deleteView = deleteView;

    this.keyView = keyView;

    this.valueView = valueView;
  }

  @NonNull
  public static AdapterEditableTextMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return ViewDataBinding.<AdapterEditableTextMapBinding>inflateInternal(inflater, R.layout.adapter_editable_text_map, root, attachToRoot, null);
  }

  @NonNull
  public static AdapterEditableTextMapBinding inflate(@NonNull LayoutInflater inflater) {
    return ViewDataBinding.<AdapterEditableTextMapBinding>inflateInternal(inflater, R.layout.adapter_editable_text_map, null, false, null);
  }
}
