/*
 * A horizontal scroller that shows each fading edge either fully or not at all: the left edge once
 * scrolled away from the start, the right edge while more content lies to the right. It redraws
 * after every scroll or size change so the edges stay current.
 */
package com.belnovo.diodos.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * 在水平滚动时，按左右可滚度绘制 {@link View} 的 fading edge 强度。
 */
public final class FadingEdgeHorizontalScrollView extends HorizontalScrollView {

    public FadingEdgeHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        setHorizontalFadingEdgeEnabled(true);
        // The edge length is given in pixels, not dp.
        setFadingEdgeLength(48);
    }

    @Override
    public float getLeftFadingEdgeStrength() {
        int scrollX = getScrollX();
        // All or nothing rather than proportional: any scroll past zero shows the full fade.
        return scrollX > 0 ? 1f : 0f;
    }

    @Override
    public float getRightFadingEdgeStrength() {
        int scrollX = getScrollX();
        View inner = getChildAt(0);
        if (inner == null) {
            return 0f;
        }
        // Example: a child 800 wide in a view 300 wide gives 500, so the fade shows while scrollX
        // is below 500. A child that fits gives 0 or less, and no fade.
        int maxScroll = inner.getWidth() - getWidth();
        return scrollX < maxScroll && maxScroll > 0 ? 1f : 0f;
    }

    @Override
    public final void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        invalidate();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        invalidate();
    }
}
