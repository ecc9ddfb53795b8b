/*
 * RecyclerView subclass whose only change is to refuse focus; scrolling, layout and item views
 * stay as in the standard implementation.
 */
package com.belnovo.diodos.design.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public final class AppRecyclerView extends RecyclerView {
  public AppRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs, 0);
    // The list itself never takes focus.
    setFocusable(false);
  }
}
