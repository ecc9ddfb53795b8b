/*
 * Draws a round swatch, either a solid disc of color or, for the custom entry, a multicolor sweep
 * disc with a hole and a plus sign. Around it goes a ring whose opacity scales with ringProgress.
 * Setters invalidate the view so the next onDraw picks up their values. The gradient is built
 * lazily, cached, and dropped whenever the size or the custom flag changes. Any running animator
 * is cancelled when the view detaches.
 */
package com.belnovo.diodos.view;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.belnovo.diodos.activity.ThemeSettingsActivity;
import com.belnovo.diodos.meta.R;

public final class ThemeColorSwatchView extends View {

    /**
     * The first and last entries are equal, so the sweep gradient joins without a seam where it
     * wraps.
     */
    public static final int[] WELL_COLORS = {
            -50384,
            -27392,
            -13312,
            -13318311,
            -16726082,
            -16745729,
            -10987818,
            -5287202,
            -53931,
            -50384
    };

    public final Paint fill;

    public final Paint ring;

    public final Paint plus;

    /**
     * Ring width and gap are pixel sizes derived from density.
     */
    public final float ringWidth;

    public final float ringGap;

    public int color = -7829368;

    public int ringColor = -7829368;

    /**
     * At 0 no ring is drawn; above 0 it scales the ring color's alpha.
     */
    public float ringProgress;

    public boolean isCustomEntry;

    /**
     * The gradient is built around the view's center, which is why it is rebuilt after a size
     * change.
     */
    public SweepGradient sweep;

    public ValueAnimator animator;

    public ThemeColorSwatchView(ThemeSettingsActivity ctx) {
        super(ctx, null);
        float density = getResources().getDisplayMetrics().density;
        this.ringGap = 3.0f * density;
        this.ringWidth = 2.5f * density;
        // Flag 1 is Paint.ANTI_ALIAS_FLAG.
        Paint paint = new Paint(1);
        this.fill = paint;
        Paint paint2 = new Paint(1);
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setStrokeWidth(this.ringWidth);
        this.ring = paint2;
        Paint paint3 = new Paint(1);
        paint3.setStrokeWidth(1.6f * density);
        paint3.setStrokeCap(Paint.Cap.ROUND);
        this.plus = paint3;
    }

    public final int getColor() {
        return this.color;
    }

    public final int getRingColor() {
        return this.ringColor;
    }

    public final void setCustomEntry(boolean v) {
        this.isCustomEntry = v;
        this.sweep = null;
        invalidate();
    }

    public final void setRingColor(int v) {
        this.ringColor = v;
        invalidate();
    }

    public final void setColor(int v) {
        this.color = v;
        invalidate();
    }

    @Override
    public final void onDetachedFromWindow() {
        ValueAnimator valueAnimator = this.animator;
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.sweep = null;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float cx = getWidth() / 2.0f;
        float cy = getHeight() / 2.0f;
        float radius = Math.min(getWidth(), getHeight()) / 2.0f;
        float f = this.ringGap;
        float f2 = this.ringWidth;
        // The disc leaves room for the gap and the ring. For example, a 48px view at density 2
        // gives 24 - 6 - 5 = 13px, and a view too small for them draws nothing.
        float inner = (radius - f) - f2;
        if (inner <= 0.0f) {
            return;
        }
        if (this.isCustomEntry) {
            SweepGradient sweepGradient = this.sweep;
            if (sweepGradient == null) {
                sweepGradient = new SweepGradient(cx, cy, WELL_COLORS, (float[]) null);
                this.sweep = sweepGradient;
            }
            this.fill.setShader(sweepGradient);
            canvas.drawCircle(cx, cy, inner, this.fill);
            // The shader is cleared so the hole is drawn in a plain color, and the shared fill
            // paint does not keep the gradient.
            this.fill.setShader(null);
            this.fill.setColor(ContextCompat.getColor(getContext(), R.color.settings_card_background));
            // The hole is 68% of the disc and each plus arm is 55% of the hole.
            float hole = inner * 0.68f;
            canvas.drawCircle(cx, cy, hole, this.fill);
            this.plus.setColor(ContextCompat.getColor(getContext(), R.color.settings_item_text));
            float arm = hole * 0.55f;
            canvas.drawLine(cx - arm, cy, cx + arm, cy, this.plus);
            canvas.drawLine(cx, cy - arm, cx, cy + arm, this.plus);
        } else {
            this.fill.setColor(this.color);
            canvas.drawCircle(cx, cy, inner, this.fill);
        }
        if (this.ringProgress > 0.0f) {
            // The ring keeps ringColor's own alpha scaled by progress: opaque at 0.5 gives 127.
            this.ring.setColor(ColorUtils.setAlphaComponent(this.ringColor, (int) (Color.alpha(this.ringColor) * this.ringProgress)));
            // The stroke is centered half its width beyond the gap, so its inner edge sits exactly
            // ringGap outside the disc.
            canvas.drawCircle(cx, cy, inner + f + (f2 / 2.0f), this.ring);
        }
    }

}
