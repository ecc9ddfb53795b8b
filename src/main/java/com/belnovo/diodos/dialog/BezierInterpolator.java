/*
 * Eases an animation with a cubic Bezier, starting slowly and speeding up. For example, f = 0.5
 * gives 0.125 + 0.09375 + 0.09375 = 0.3125, and 0 and 1 map to themselves.
 */
package com.belnovo.diodos.dialog;

import android.view.animation.Interpolator;

public final class BezierInterpolator implements Interpolator {
    // Cubic Bezier curve with control values 0, 0.25, 0.25 and 1.
    @Override // android.animation.TimeInterpolator
    public final float getInterpolation(float f) {
        float squared = f * f;
        float inverse = 1.0f - f;
        float inverseSquared = inverse * inverse;
        return squared * f * 1.0f + (3.0f * inverse * squared * 0.25f + (inverseSquared * 3.0f * f * 0.25f + inverseSquared * inverse * 0.0f));
    }
}
