/*
 * Draws a row of pill segments for step progress. Segments before current are full, the current
 * one is filled to currentFill, and later ones show only the track. setCurrent restarts a short
 * animation that drives the fill, while the colour and segment count can change at any time and
 * simply trigger a redraw.
 */
package com.belnovo.diodos.onboarding;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.graphics.ColorUtils;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.belnovo.diodos.view.GlobeRouteViewAnimatorListener;

public final class StepProgressView extends View {

    public final float density;

    /**
     * segments is always at least 1. current is not bounded: a value of segments or more fills
     * everything, and a negative value fills nothing.
     */
    public int segments;
    public int current;

    /**
     * Fraction from 0 to 1 of the current segment that is filled.
     */
    public float currentFill;

    public ValueAnimator animator;

    public final Paint trackPaint;

    public final Paint fillPaint;

    public final RectF rect;

    public StepProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.density = getResources().getDisplayMetrics().density;

        this.segments = 1;
        this.trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        this.rect = new RectF();
    }

    public final void setAccentColor(int accentColor) {
        this.fillPaint.setColor(accentColor);
        this.trackPaint.setColor(ColorUtils.setAlphaComponent(accentColor, 50));
        invalidate();
    }

    public final void setSegments(int segments) {
        this.segments = segments < 1 ? 1 : segments;
        invalidate();
    }

    /**
     * Any running animation is cancelled first so two animators never drive the fill at once.
     * currentFill is not reset here, and the new animator starts 120 ms later and runs 520 ms.
     */
    public final void setCurrent(int current) {
        this.current = current;
        ValueAnimator animator = this.animator;
        if (animator != null) {
            animator.cancel();
        }

        ValueAnimator animator2 = ValueAnimator.ofFloat(0f, 1f);
        animator2.setDuration(520L);
        animator2.setStartDelay(120L);
        animator2.setInterpolator(new FastOutSlowInInterpolator());
        animator2.addUpdateListener(new GlobeRouteViewAnimatorListener(this, 7));
        animator2.start();
        this.animator = animator2;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float gap = 6f * this.density;
        // Example: a 300 px width at density 2 with 4 segments gives gap 12, total gap 36 and segW
        // 66, so segments start at 0, 78, 156 and 234.
        float totalGap = gap * (this.segments - 1);
        float segW = (getWidth() - totalGap) / this.segments;
        // A radius of half the height gives each segment fully rounded ends.
        float radius = getHeight() / 2f;

        int i = 0;
        int count = this.segments;

        while (i < count) {
            int idx = i;
            i++;
            
            float left = idx * (segW + gap);
            RectF rect = this.rect;
            
            rect.set(left, 0f, left + segW, getHeight());
            canvas.drawRoundRect(rect, radius, radius, this.trackPaint);

            float frac;
            if (idx < this.current) {
                frac = 1f;
            } else if (idx == this.current) {
                frac = this.currentFill;
            } else {
                frac = 0f;
            }

            if (frac > 0f) {
                // The fill reuses the track's rect with only its right edge pulled in, so it
                // shares the track's left edge and height.
                rect.right = left + (frac * segW);
                canvas.drawRoundRect(rect, radius, radius, this.fillPaint);
            }
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height defaults to 4 dp when the parent does not fix it.
        setMeasuredDimension(
            getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
            resolveSize((int) (4 * this.density), heightMeasureSpec)
        );
    }
}
