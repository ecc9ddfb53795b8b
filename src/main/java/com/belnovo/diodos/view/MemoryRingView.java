/*
 * Draws a donut chart of shares with a centred value and an optional label below it. setSegments
 * converts segment values into degrees and animates from the sweeps now on screen to the new ones.
 * The update listener swaps in a new sweeps array and invalidates, and onDraw lays the non-empty
 * arcs clockwise from the top over a faint full-circle track. All sizes scale with the smaller
 * view dimension, so the ring stays round and centred.
 */
package com.belnovo.diodos.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.belnovo.diodos.meta.R;

import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;

public final class MemoryRingView extends View {
    /**
     * Value pair for one ring segment: an amount whose share of the segments' sum sets its sweep,
     * and the colour its arc is painted with. Equality and hashing cover both fields.
     */
    public static final class Segment {
        /**
         * Only compared with the sum over one list, so units need only match within that list; e.g. 3
         * out of 4 gives a 270-degree sweep.
         */
        public final long value;
        public final int color;

        public Segment(long value, int color) {
            this.value = value;
            this.color = color;
        }

        @Override
        public final int hashCode() {
            return (Long.hashCode(this.value) * 31) + Integer.hashCode(this.color);
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Segment)) {
                return false;
            }
            Segment segment = (Segment) obj;
            return this.value == segment.value && this.color == segment.color;
        }

        @Override
        public final String toString() {
            return "Segment(value=" + this.value + ", color=" + this.color + ')';
        }
    }

    public String centerLabel;
    public String centerValue;

    /**
     * Replaced as soon as setSegments runs, while sweeps only catches up on the first animation
     * frame, so the two may differ in length; onDraw reads sweeps by index behind a bounds check.
     */
    public List segments;

    public final Paint trackPaint;

    public final Paint arcPaint;

    public final Paint valuePaint;

    public final Paint labelPaint;

    public final RectF oval;
    /**
     * Current sweep per segment in degrees, in segment order; empty until the first animation
     * frame.
     */
    public float[] sweeps;
    public ValueAnimator animator;
    public final float density;

    public MemoryRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.density = getResources().getDisplayMetrics().density;
        this.trackPaint = new Paint(1);
        this.arcPaint = new Paint(1);
        this.valuePaint = new Paint(1);
        this.labelPaint = new Paint(1);
        this.oval = new RectF();
        this.segments = CollectionsKt.emptyList();
        this.sweeps = new float[0];
        this.centerValue = "--";
        this.centerLabel = "";
        this.trackPaint.setStyle(Paint.Style.STROKE);
        this.trackPaint.setStrokeCap(Paint.Cap.ROUND);
        this.trackPaint.setColor(ColorUtils.setAlphaComponent(ContextCompat.getColor(context, R.color.text_secondary), 36));
        this.arcPaint.setStyle(Paint.Style.STROKE);
        this.arcPaint.setStrokeCap(Paint.Cap.ROUND);
        this.valuePaint.setTextAlign(Paint.Align.CENTER);
        this.valuePaint.setTypeface(Typeface.DEFAULT_BOLD);
        this.valuePaint.setColor(ContextCompat.getColor(context, R.color.text_primary));
        this.labelPaint.setTextAlign(Paint.Align.CENTER);
        this.labelPaint.setColor(ContextCompat.getColor(context, R.color.text_secondary));
    }

    public final void setSegments(List<Segment> list) {
        Iterator<Segment> it = list.iterator();
        // Summed as a long so large values do not overflow before the single conversion to float.
        long sum = 0;
        while (it.hasNext()) {
            sum += it.next().value;
        }
        float total = sum;
        int size = list.size();
        float[] next = new float[size];
        for (int i = 0; i < size; i++) {
            // Each share is value / total * 360, e.g. values 3 and 1 give 270 and 90 degrees; a
            // zero total gives all-zero sweeps instead of dividing by zero.
            next[i] = total > 0.0f ? (list.get(i).value / total) * 360.0f : 0.0f;
        }
        int size2 = list.size();
        float[] current = new float[size2];
        for (int i2 = 0; i2 < size2; i2++) {
            // Each segment starts from the sweep on screen right now, or 0 for a new index, so a
            // change resumes from what was visible even if an earlier animation was cut off.
            Float previous = i2 >= 0 && i2 < this.sweeps.length ? Float.valueOf(this.sweeps[i2]) : null;
            current[i2] = previous != null ? previous.floatValue() : 0.0f;
        }
        this.segments = list;
        ValueAnimator valueAnimator = this.animator;
        if (valueAnimator != null) {
            // Cancelled first so two animators never write sweeps at the same time.
            valueAnimator.cancel();
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        // The first fill animates more slowly than later updates.
        long duration = 700;
        // 700 ms only when no sweep is above zero yet; otherwise 400 ms.
        if (this.sweeps.length != 0) {
            float[] sweeps = this.sweeps;
            int length = sweeps.length;
            int k = 0;
            while (true) {
                if (k >= length) {
                    break;
                }
                if (sweeps[k] != 0.0f) {
                    duration = 400;
                    break;
                }
                k++;
            }
        }
        animator.setDuration(duration);
        animator.setInterpolator(new DecelerateInterpolator());
        // The listener receives the targets and the starting values, and kind 0 selects its ring
        // path.
        animator.addUpdateListener(new SharedAnimatorUpdateListener(this, next, current, 0));
        animator.start();
        this.animator = animator;
    }

    public final String getCenterValue() {
        return this.centerValue;
    }

    public final void setCenterValue(String value) {
        this.centerValue = value;
        invalidate();
    }

    public final String getCenterLabel() {
        return this.centerLabel;
    }

    public final void setCenterLabel(String label) {
        this.centerLabel = label;
        invalidate();
    }

    @Override
    public final void onDetachedFromWindow() {
        ValueAnimator valueAnimator = this.animator;
        if (valueAnimator != null) {
            // Stops further frames from invalidating a view that is no longer attached.
            valueAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float startAngle;
        float size = Math.min(getWidth(), getHeight());
        // Stroke is 11% of the smaller side; e.g. 200 px gives a 22 px stroke and an 11 px
        // half-width.
        float stroke = 0.11f * size;
        float radius = stroke / 2.0f;
        // Half the stroke plus one dp keeps the stroke's outer edge inside the square; at density
        // 2 the 200 px example gets padding 13 and an oval 174 px across.
        float padding = this.density + radius;
        float left = padding + ((getWidth() - size) / 2.0f);
        float top = padding + ((getHeight() - size) / 2.0f);
        RectF oval = this.oval;
        float inset = 2 * padding;
        oval.set(left, top, (left + size) - inset, (top + size) - inset);
        this.trackPaint.setStrokeWidth(stroke);
        this.arcPaint.setStrokeWidth(stroke);
        canvas.drawArc(oval, 0.0f, 360.0f, false, this.trackPaint);
        // Gap between segments, wide enough to clear the round caps.
        float metaRadius = oval.width() / 2.0f;
        // Adds twice the angle of the half-stroke on the oval's radius to 4 degrees, so the caps
        // of neighbouring arcs do not touch; in the 174 px example 11/87 rad is about 7.2 degrees,
        // giving about 18.5 degrees.
        float metaGapDegrees = 4.0f + (((float) Math.toDegrees((double) (radius / metaRadius))) * 2.0f);
        float[] activeSweeps = this.sweeps;
        int activeCount = 0;
        for (int i2 = 0; i2 < activeSweeps.length; i2++) {
            // Sweeps of 0.5 degrees or less count as empty: they are skipped, take no gap and do
            // not move the start angle.
            if (activeSweeps[i2] > 0.5f) {
                activeCount++;
            }
        }
        List segments = this.segments;
        // -90 degrees is the top of the circle, and drawArc angles grow clockwise.
        float startAngle2 = -90.0f;
        int index = 0;
        for (Object item : segments) {
            int nextIndex = index + 1;
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
            }
            Segment segment = (Segment) item;
            Float sweepValue = index >= 0 && index < this.sweeps.length ? Float.valueOf(this.sweeps[index]) : null;
            float sweep = sweepValue != null ? sweepValue.floatValue() : 0.0f;
            if (sweep <= 0.5f) {
                startAngle = startAngle2;
            } else {
                // With two or more visible arcs each is shortened by the gap (passed through
                // coerceAtLeast with 0.1) and shifted by half of it, which splits the gap
                // evenly on both sides. The start angle still advances by the full sweep, so the
                // ring's total stays at 360. A lone arc is drawn at full length.
                float drawSweep = activeCount > 1 ? RangesKt.coerceAtLeast(sweep - metaGapDegrees, 0.1f) : sweep;
                this.arcPaint.setColor(segment.color);
                startAngle = startAngle2 + sweep;
                canvas.drawArc(oval, startAngle2 + (activeCount > 1 ? metaGapDegrees / 2.0f : 0.0f), drawSweep, false, this.arcPaint);
            }
            index = nextIndex;
            startAngle2 = startAngle;
        }
        // Value text is 15% and label text 7.5% of the smaller side.
        this.valuePaint.setTextSize(0.15f * size);
        this.labelPaint.setTextSize(0.075f * size);
        float centerX = getWidth() / 2.0f;
        // Puts the value's baseline a fifth of its text size below the centre so the digits sit
        // near the middle; the label goes 1.6 label sizes below that baseline.
        float valueOffset = 0.2f * this.valuePaint.getTextSize();
        canvas.drawText(this.centerValue, centerX, (getHeight() / 2.0f) + valueOffset, this.valuePaint);
        if (this.centerLabel.length() > 0) {
            canvas.drawText(this.centerLabel, centerX, (valueOffset + (getHeight() / 2.0f)) + (1.6f * this.labelPaint.getTextSize()), this.labelPaint);
        }
    }
}
