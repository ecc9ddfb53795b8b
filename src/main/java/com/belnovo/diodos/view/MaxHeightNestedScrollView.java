/*
 * A NestedScrollView with a height cap: when maxHeight is positive and finite, measurement uses it
 * as an at-most limit in place of the parent's height constraint.
 */
package com.belnovo.diodos.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.widget.NestedScrollView;

public final class MaxHeightNestedScrollView extends NestedScrollView {
    /**
     * Integer.MAX_VALUE, like zero or a negative value, leaves the parent's height spec untouched.
     */
    public int maxHeight = Integer.MAX_VALUE;

    public MaxHeightNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public final int getMaxHeight() {
        return this.maxHeight;
    }

    public final void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxHeight = this.maxHeight;
        // Integer.MIN_VALUE is MeasureSpec.AT_MOST.
        if (maxHeight > 0 && maxHeight < Integer.MAX_VALUE) {
            // Replaces the parent's spec entirely, e.g. an exact 800 px with maxHeight 300 becomes
            // at most 300 px.
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, Integer.MIN_VALUE);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
