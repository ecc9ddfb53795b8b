/*
 * Stand-in for MPAndroidChart's legend (see ComponentBase); LineChart draws one entry per data set.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
