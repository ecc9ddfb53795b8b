/*
 * Holds the delete icon plus key and value text views of one editable text map item; passing zero
 * local fields to ViewDataBinding means no observable is tracked.
 */
package com.belnovo.diodos.design.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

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
}
