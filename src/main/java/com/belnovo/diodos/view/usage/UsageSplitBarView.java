/*
 * Draws one rounded horizontal bar in one of two modes, chosen by whether fraction is null: a
 * single clamped fill over a faint full-width track, or a row of gapped slices sized by each
 * positive segment's share of the total. setSegments clears fraction, so the segment mode takes
 * over, while setFraction alone switches back. Both setters invalidate, so onDraw reruns with the
 * new state. The shared paint and rect are reset before every shape is drawn.
 */
package com.belnovo.diodos.view.usage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.ExceptionsMergedKt;
import kotlin.Pair;

/**
 * A rounded bar drawn from the ink accent: when a [fraction] is set it shows a
 * filled share of the track; otherwise it splits the width across [segments] in
 * proportion to their value, each slice in its own color, or shows an empty
 * track when they sum to zero. Fills grow with the view's reveal progress.
 */
public final class UsageSplitBarView extends UsageInkView {

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();

    /**
     * Starts empty, so until segments are set the total is 0 and onDraw draws only the faint empty
     * track.
     */
    public List<Pair<Long, Integer>> segments = Collections.emptyList();
    @Nullable public Float fraction;

    public UsageSplitBarView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /** Category slices as (value, color); color may be null to use an ink shade. */
    public final void setSegments(List<Pair<Long, Integer>> segments) {
        this.segments = segments;
        // onDraw checks fraction first, so without clearing it new segments would stay hidden
        // behind the progress fill.
        setFraction(null);
        invalidate();
    }

    /** 0..1 fill for the progress-style bar; null draws the segments instead. */
    public final void setFraction(@Nullable Float fraction) {
        this.fraction = fraction;
        invalidate();
    }

    public final List<Pair<Long, Integer>> getSegments() {
        return segments;
    }

    public final Float getFraction() {
        return fraction;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int accent = ink().getFirst();
        // Half the height as corner radius makes both ends fully round.
        float radius = getHeight() / 2f;

        Float frac = fraction;
        if (frac != null) {
            float f = frac;
            paint.setColor(ColorUtils.setAlphaComponent(accent, 50));
            rect.set(0f, 0f, getWidth(), getHeight());
            canvas.drawRoundRect(rect, radius, radius, paint);
            if (f > 0f) {
                paint.setColor(accent);
                // Fractions above 1 are clamped to a full bar, and zero or negative fractions skip
                // the fill entirely.
                float fillEnd = Math.min(f, 1f) * getWidth() * getReveal();
                // The fill is never narrower than the bar height, so a tiny value still shows a
                // round dot: width 200, height 8, f 0.01 and reveal 1 give 2, widened to 8.
                float w = Math.max(fillEnd, getHeight());
                rect.set(0f, 0f, w, getHeight());
                canvas.drawRoundRect(rect, radius, radius, paint);
            }
        } else {
            long total = 0L;
            for (Pair<Long, Integer> seg : segments) {
                total += seg.getFirst();
            }
            if (total <= 0L) {
                paint.setColor(ColorUtils.setAlphaComponent(accent, 45));
                rect.set(0f, 0f, getWidth(), getHeight());
                canvas.drawRoundRect(rect, radius, radius, paint);
            } else {
                float gap = ExceptionsMergedKt.dp(getContext(), 2f);
                List<Pair<Long, Integer>> visible = new ArrayList<>();
                for (Pair<Long, Integer> seg : segments) {
                    // Zero-value slices are dropped, so they take no width and add no gap.
                    if (seg.getFirst() > 0) visible.add(seg);
                }
                // Gaps sit only between visible slices: width 300 with 3 slices leaves 300 minus
                // two gaps for the slices.
                float usable = getWidth() - (visible.size() - 1) * gap;
                float reveal = usable * getReveal();
                float x = 0f;
                int i = 0;
                for (Pair<Long, Integer> seg : visible) {
                    long v = seg.getFirst();
                    Integer color = seg.getSecond();
                    // Each slice is at least as wide as the bar is tall; these minimums can push
                    // the row past the view, which the right-edge clamp below absorbs.
                    float w = Math.max(reveal * v / (float) total, getHeight());
                    // A null color falls back to the accent, fully opaque for the first visible
                    // slice and at alpha 115 for the rest; i counts visible slices only.
                    int c = color != null
                            ? color
                            : ColorUtils.setAlphaComponent(accent, i == 0 ? 255 : 115);
                    paint.setColor(c);
                    rect.set(x, 0f, Math.min(x + w, getWidth()), getHeight());
                    canvas.drawRoundRect(rect, radius, radius, paint);
                    x += w + gap;
                    i++;
                }
            }
        }
    }
}
