/*
 * Draws a usage ring tilted into perspective, with a percentage in the middle and a caption below
 * it. The ring is laid out in a 112 by 88 design box that is scaled to fit the view. The arc
 * length follows shownFraction, while the arc color and the printed percentage follow fraction, so
 * the two can differ. onDraw reads dark, onGradient and accent on every frame, so a change to them
 * shows after the next invalidate.
 */
package com.belnovo.diodos.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import kotlin.ranges.RangesKt;

public final class PerspectiveRingView extends View {
    public static final int $r8$clinit = 0;
    public final Paint captionPaint;
    public boolean dark;
    public final Paint progressPaint;
    public final Paint shadowPaint;
    public final Paint trackPaint;
    public final Paint valuePaint;
    public String caption = "";
    public boolean onGradient;
    public int accent = Color.rgb(10, 132, 255);
    public final float density = getResources().getDisplayMetrics().density;
    /**
     * Null means there is no value: no arc is drawn and the text reads "--".
     */
    public Float fraction = null;
    /**
     * Fraction of the circle the arc sweeps, so 0.5 gives a 180 degree arc; it is only used while
     * fraction is non-null.
     */
    public float shownFraction = 0.0f;
    public final RectF ringRect = new RectF();
    public ValueAnimator animator = null;

    @Override // android.view.View
    public final void onDetachedFromWindow() {
        // Stopping the animator and copying fraction into shownFraction leaves the ring at its
        // final value instead of a partial sweep; a null fraction resets the sweep to 0.
        ValueAnimator valueAnimator = this.animator;
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        Float current = this.fraction;
        this.shownFraction = current != null ? current.floatValue() : 0.0f;
        super.onDetachedFromWindow();
    }

    public PerspectiveRingView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        this.shadowPaint = paint;
        Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint2.setStyle(Paint.Style.STROKE);
        this.trackPaint = paint2;
        Paint paint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint3.setStyle(Paint.Style.STROKE);
        paint3.setStrokeCap(Paint.Cap.ROUND);
        this.progressPaint = paint3;
        Paint paint4 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint4.setTextAlign(Paint.Align.CENTER);
        Typeface create = Typeface.create(Typeface.DEFAULT, 1);
        paint4.setTypeface(create);
        paint4.setFontFeatureSettings("tnum");
        this.valuePaint = paint4;
        Paint paint5 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint5.setTextAlign(Paint.Align.CENTER);
        this.captionPaint = paint5;
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        int rgb;
        String str;
        float width = getWidth();
        float height = getHeight();
        if (width <= 0.0f || height <= 0.0f) {
            return;
        }
        // Fits the 112x88 design box: a 224x176 view gives scale 2, so the radius is 84 and the
        // strokes are 28 px; a 224x100 view is limited by its height, at about 1.14.
        float scale = Math.min(width / 112.0f, height / 88.0f);
        float centerX = width / 2.0f;
        float centerY = height / 2.0f;
        float radius = 42.0f * scale;
        int save = canvas.save();
        // Tilt and flatten the ring to give it a perspective look
        canvas.translate(centerX, centerY);
        // Rotating and then squashing y to 0.62 turns the circle into an ellipse tipped 28
        // degrees; everything up to restoreToCount is drawn in this space.
        canvas.rotate(-28.0f);
        canvas.scale(1.0f, 0.62f);
        Paint shadow = this.shadowPaint;
        shadow.setStrokeWidth(15.0f * scale);
        shadow.setColor(this.onGradient ? Color.argb(30, 0, 0, 0) : this.dark ? Color.argb(15, 255, 255, 255) : Color.argb(153, 226, 232, 240));
        // The shadow ring sits 2*scale below the track in the squashed space and is one unit
        // wider, so it shows as a thin rim under the track.
        canvas.drawCircle(0.0f, 2.0f * scale, radius, shadow);
        Paint track = this.trackPaint;
        float strokeWidth = 14.0f * scale;
        track.setStrokeWidth(strokeWidth);
        track.setColor(this.onGradient ? Color.argb(64, 255, 255, 255) : this.dark ? Color.argb(26, 255, 255, 255) : Color.rgb(241, 245, 249));
        canvas.drawCircle(0.0f, 0.0f, radius, track);
        // The arc needs both a value and a positive sweep.
        if (this.fraction != null && this.shownFraction > 0.0f) {
            Paint progress = this.progressPaint;
            progress.setStrokeWidth(strokeWidth);
            // The thresholds read fraction, not shownFraction: 0.92 is red, 0.75 is amber and 0.5
            // uses accent; on a gradient the arc is always -1, opaque white.
            if (this.onGradient) {
                rgb = -1;
            } else {
                Float current = this.fraction;
                rgb = (current != null ? current.floatValue() : 0.0f) >= 0.9f ? Color.rgb(239, 68, 68) : (current != null ? current.floatValue() : 0.0f) >= 0.7f ? Color.rgb(245, 158, 11) : this.accent;
            }
            progress.setColor(rgb);
            RectF rectF = this.ringRect;
            rectF.set(-radius, -radius, radius, radius);
            // The arc starts at -90 degrees, the top of the ring before tilting, and sweeps
            // clockwise, so 0.25 sweeps 90 degrees.
            canvas.drawArc(rectF, -90.0f, 360.0f * this.shownFraction, false, progress);
        }
        // Restoring before the text keeps the labels upright and unsquashed.
        canvas.restoreToCount(save);
        Paint valueText = this.valuePaint;
        // The size is 15sp times a factor held to 0.85..1.15; the factor is 1 when scale*112
        // equals 128dp in pixels. At density 2 and scale 2 it is 224/256 = 0.875.
        valueText.setTextSize(RangesKt.coerceIn((scale * 112.0f) / (this.density * 128.0f), 0.85f, 1.15f) * TypedValue.applyDimension(2, 15.0f, getResources().getDisplayMetrics()));
        valueText.setColor((this.dark || this.onGradient) ? -1 : Color.rgb(28, 28, 30));
        Float value = this.fraction;
        // The percentage truncates, so 0.456 prints "45%".
        if (value == null || (str = ((int) (value.floatValue() * 100)) + "%") == null) {
            str = "--";
        }
        // A baseline 0.3 text sizes below the center roughly centers the digits vertically.
        canvas.drawText(str, centerX, centerY + (0.3f * valueText.getTextSize()), valueText);
        Paint captionText = this.captionPaint;
        captionText.setTextSize(TypedValue.applyDimension(2, 9.0f, getResources().getDisplayMetrics()));
        captionText.setColor(this.onGradient ? Color.argb(200, 255, 255, 255) : Color.rgb(142, 142, 147));
        // The caption baseline sits 1.35 caption sizes below the value baseline.
        canvas.drawText(this.caption, centerX, ((valueText.getTextSize() * 0.3f) + centerY) + (captionText.getTextSize() * 1.35f), captionText);
    }
}
