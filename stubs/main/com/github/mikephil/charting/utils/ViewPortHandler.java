/*
 * Stand-in for MPAndroidChart's viewport: the chart's size, its content area and the touch matrix
 * (pan/zoom) that the transformer maps values through.
 */
package com.github.mikephil.charting.utils;

import android.graphics.Matrix;
import android.graphics.RectF;

public class ViewPortHandler {
    public final Matrix mMatrixTouch = new Matrix();
    public RectF mContentRect = new RectF();
    public float mChartWidth = 0f;
    public float mChartHeight = 0f;

    public void setChartDimens(float width, float height) {
        mChartWidth = width;
        mChartHeight = height;
    }

    public void restrainViewPort(float offsetLeft, float offsetTop, float offsetRight, float offsetBottom) {
        mContentRect.set(offsetLeft, offsetTop, mChartWidth - offsetRight, mChartHeight - offsetBottom);
    }
}
