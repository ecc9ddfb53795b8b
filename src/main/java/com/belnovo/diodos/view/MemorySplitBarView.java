/*
 * Draws a rounded bar whose left segment shows one byte count's share of a pair and whose right
 * segment shows the rest. setValues turns the pair into a fraction. animateTo then either sets
 * fraction at once or runs a 400 ms animator whose updates rewrite fraction and call invalidate.
 * onDraw reads only fraction and the two colors, painting the track and then both segments over
 * it. A NaN fraction means no reading, so only the track is drawn.
 */
package com.belnovo.diodos.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.core.graphics.ColorUtils;

/**
 * Rounded horizontal bar split into two segments: the share given by the first value
 * of [setValues] and the remainder. Read-only; updates via [setValues], animating
 * for 400 ms so successive values don't snap.
 *
 * A new value mid-animation re-anchors at the current displayed fraction so the bar
 * never visibly "jumps backward".
 */
public final class MemorySplitBarView extends View {

    /**
     * Paint and rect are reused by every onDraw call instead of being allocated per frame; onDraw
     * sets the paint color before each shape.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();

    /** Currently displayed fraction (0..1). NaN before the first sample lands. */
    public float fraction = Float.NaN;
    /** Running fraction animation, if any. */
    public ValueAnimator animator;

    /** Fill and track colors. */
    public int color = Color.WHITE;
    public int trackColor = Color.argb(0x38, 0xFF, 0xFF, 0xFF);

    public MemorySplitBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setColor(int newColor) {
        // Equal colors return early, so repeating the same value triggers no redraw.
        if (this.color == newColor) return;
        this.color = newColor;
        invalidate();
    }

    public final void setTrackColor(int newColor) {
        if (this.trackColor == newColor) return;
        this.trackColor = newColor;
        invalidate();
    }

    public final int getColor() { return color; }
    public final int getTrackColor() { return trackColor; }

    /**
     * Push a new pair of values into the bar:
     * fraction = ourPss / (ourPss + systemUsed).
     */
    public final void setValues(long ourPssBytes, long systemUsedBytes) {
        // Example: 300 and 700 bytes give a total of 1000 and a target of 0.3.
        long totalDenominator = ourPssBytes + systemUsedBytes;
        if (totalDenominator <= 0L) {
            // Nothing to report — clear the fill.
            if (animator != null) animator.cancel();
            fraction = Float.NaN;
            invalidate();
            return;
        }
        float target = (float) ourPssBytes / (float) totalDenominator;
        animateTo(target);
    }

    private void animateTo(float target) {
        float start = fraction;
        // Start was read before cancelling, so the new animation begins from the fraction last
        // displayed, and the cancelled animator writes no further values.
        if (animator != null) animator.cancel();
        // A detached view also snaps, so no animator is started while it cannot draw.
        if (Float.isNaN(start) || !isAttachedToWindow()) {
            // No baseline or not yet on screen — snap to the target without animating.
            fraction = target;
            invalidate();
            return;
        }
        ValueAnimator next = ValueAnimator.ofFloat(start, target);
        next.setDuration(400L);
        next.setInterpolator(new DecelerateInterpolator());
        next.addUpdateListener(anim -> {
            fraction = (float) anim.getAnimatedValue();
            invalidate();
        });
        next.start();
        animator = next;
    }

    @Override
    public final void onDetachedFromWindow() {
        // Stops the update listener from writing fraction and invalidating after detachment;
        // fraction keeps its last animated value.
        if (animator != null) animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        if (w <= 0f || h <= 0f) return;
        float cornerRadius = h / 2f;

        // Background track — subtle, fills the whole bar so the absence of a reading
        // still reads as "this is a bar" rather than an invisible gap.
        paint.setColor(trackColor);
        rect.set(0f, 0f, w, h);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

        if (Float.isNaN(fraction)) return;

        // When both segments are wider than the bar height, each is pulled back from the
        // split point by a quarter of the height, leaving a small gap between the two.
        // Each segment is kept at least as wide as the height (or its own width) so its
        // rounded ends stay intact.
        float insetEnd = w * fraction;
        // Example: w=200, h=20, fraction=0.5 gives insetEnd=100; both sides exceed 20, so the gap
        // applies.
        boolean hasRoundedFill = insetEnd > h && (w - insetEnd) > h;
        paint.setColor(color);
        if (insetEnd > 0f) {
            float end = insetEnd;
            if (hasRoundedFill) {
                float capInset = cornerRadius * 0.5f;
                end = end - capInset;
            }
            // Continuing the example, end becomes 95 and the fill spans 0..95; with insetEnd=10,
            // below h, the fill stays 10 wide.
            rect.set(0f, 0f, Math.max(end, Math.min(h, insetEnd)), h);
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        }

        float remainderStart = w - insetEnd;
        if (remainderStart > 0f) {
            // Lighter shade — alpha-shifted variant of the main color so the bar reads
            // as one widget with two readings rather than two contrasting colors.
            paint.setColor(ColorUtils.setAlphaComponent(color, 0x8C));
            float start = insetEnd;
            float end = w;
            if (hasRoundedFill) start += cornerRadius * 0.5f;
            // In the example the remainder starts at 105, leaving a 10 px gap; the outer min keeps
            // the segment at least min(h, remainderStart) wide from the right edge.
            rect.set(Math.min(start, w - Math.min(h, remainderStart)), 0f, end, h);
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        }
    }
}
