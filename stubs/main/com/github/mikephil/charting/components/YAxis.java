/*
 * Stand-in for MPAndroidChart's y axis (see AxisBase).
 */
package com.github.mikephil.charting.components;

/**
 * Keeps only the side; MPAndroidChart's YAxis also has a no-argument constructor, which picks
 * LEFT.
 */
public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }

    private final AxisDependency mAxisDependency;

    public YAxis(AxisDependency dependency) { mAxisDependency = dependency; }

    public AxisDependency getAxisDependency() { return mAxisDependency; }
}
