/*
 * Animator update listener that serves two unrelated animations, chosen by kind. For the ring it
 * works out each sweep from the start value, the target and the frame's progress, and hands the
 * view a new array. For the other kind it forwards the progress and the three stored objects to
 * OnboardingControllerKt.renderBrandReveal.
 */
package com.belnovo.diodos.view;

import android.animation.ValueAnimator;
import android.text.SpannableString;
import android.widget.TextView;

import androidx.fragment.app.Fragment$$ExternalSyntheticOutline0;

import com.belnovo.diodos.onboarding.OnboardingControllerKt;

import java.io.Serializable;

/**
 * Shared update listener: kind 0 animates the ring sweeps of a {@link MemoryRingView},
 * any other kind renders the onboarding brand reveal.
 */
public final class SharedAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    /**
     * 0 selects the ring path; any other value takes the onboarding path.
     */
    public final int kind;
    /**
     * Holds the view or the SpannableString, depending on kind; second and third hold the target
     * and start sweeps, or a String and a TextView.
     */
    public final Object first;
    public final Serializable second;
    public final Object third;

    public SharedAnimatorUpdateListener(Object obj, Serializable serializable, Object obj2, int kind) {
        this.kind = kind;
        this.first = obj;
        this.second = serializable;
        this.third = obj2;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator it) {
        Object obj = this.third;
        Serializable serializable = this.second;
        Object obj2 = this.first;
        switch (this.kind) {
            case 0: {
                // MemoryRingView builds its animator with ofFloat, so the animated value here is a
                // Float.
                float progress = (Float) it.getAnimatedValue();
                float[] target = (float[]) serializable;
                float[] current = (float[]) obj;
                // Loops over the targets; the start array has the same length because setSegments
                // builds both from one list.
                int size = target.length;
                float[] sweeps = new float[size];
                for (int i = 0; i < size; i++) {
                    float start = current[i];
                    sweeps[i] = Fragment$$ExternalSyntheticOutline0.lerp(target[i], start, progress, start);
                }
                MemoryRingView view = (MemoryRingView) obj2;
                // Assigning the new array and invalidating makes the next onDraw show this frame's
                // sweeps.
                view.sweeps = sweeps;
                view.invalidate();
                return;
            }
            default: {
                float progress = (Float) it.getAnimatedValue();
                OnboardingControllerKt.renderBrandReveal((SpannableString) obj2, (String) serializable, (TextView) obj, progress);
                return;
            }
        }
    }
}
