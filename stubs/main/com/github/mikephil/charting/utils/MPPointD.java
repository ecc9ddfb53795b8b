/*
 * Stand-in for MPAndroidChart's double-precision point, filled by the chart transformer.
 */
package com.github.mikephil.charting.utils;

public class MPPointD {
    public double x;
    public double y;

    public MPPointD(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
