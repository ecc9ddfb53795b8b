/*
 * A RecyclerView that only passes context, attributes and a zero default style to its parent.
 */
package com.belnovo.diodos.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public final class DragAwareRecyclerView extends RecyclerView {

    public DragAwareRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }
}
