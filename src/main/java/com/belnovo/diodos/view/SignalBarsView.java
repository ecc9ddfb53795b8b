/*
 * Draws a signal indicator, either as rising rounded bars or as stacked quarter-circle bands, as
 * chosen by style. Level 0..4 is mapped onto 2 to 5 segments to decide how many are lit. Lit
 * segments share one color, taken from monoColor or from the level, and the rest are dimmed. Every
 * setter invalidates, so a change shows on the next frame.
 */
package com.belnovo.diodos.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import kotlin.NoWhenBranchMatchedException;

import com.belnovo.diodos.meta.R;

import kotlin.ranges.RangesKt;

public final class SignalBarsView extends View {
    /** The shape drawn: BARS for rising bars and WIFI for stacked arc bands. */
    public enum Style {
        BARS,
        WIFI
    }

    // Dimmed color for unlit segments when no mono color is set
    public final int off;
    /**
     * Null means the level is unknown, and every segment is dimmed.
     */
    public Integer level;
    public Integer monoColor;
    public final Paint paint;
    public final Path path;
    public final RectF rect;
    public int segments;
    public Style style;

    public final Integer getLevel() {
        return this.level;
    }

    public final void setLevel(Integer num) {
        // Held to 0..4 by coerceIn; null stays null.
        this.level = num != null ? Integer.valueOf(RangesKt.coerceIn(num.intValue(), 0, 4)) : null;
        invalidate();
    }

    public final Integer getMonoColor() {
        return this.monoColor;
    }

    public final void setMonoColor(Integer monoColor) {
        this.monoColor = monoColor;
        invalidate();
    }

    public final Style getStyle() {
        return this.style;
    }

    public final void setStyle(Style value) {
        this.style = value;
        invalidate();
    }

    public final int getSegments() {
        return this.segments;
    }

    public final void setSegments(int count) {
        // Held to 2..5 by coerceIn.
        this.segments = RangesKt.coerceIn(count, 2, 5);
        invalidate();
    }

    public SignalBarsView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.style = Style.BARS;
        this.segments = 4;
        this.paint = new Paint(1);
        this.rect = new RectF();
        this.path = new Path();
        // The subtitle color at alpha 60 out of 255.
        this.off = ColorUtils.setAlphaComponent(ContextCompat.getColor(context, R.color.settings_item_subtitle), 60);
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        Integer num = this.level;
        // Level 0..4 is scaled to the number of segments
        int litCount = RangesKt.coerceIn((int) Math.ceil(num != null ? (num.intValue() * this.segments) / 4.0d : 0.0d), 0, this.segments);
        Integer mono = this.monoColor;
        int levelValue = this.level != null ? this.level.intValue() : 0;
        // monoColor wins. Otherwise level 2 and levels 3 or 4 each get their own fixed color, and
        // 0, 1 or null use a third.
        int litColor = mono != null ? mono.intValue() : levelValue == 2 ? -680437 : (levelValue == 3 || levelValue == 4) ? -14498466 : -1096636;
        // With monoColor set, unlit segments use that color at alpha 70.
        int dimColor = mono != null ? ColorUtils.setAlphaComponent(mono.intValue(), 70) : this.off;
        int ordinal = this.style.ordinal();
        Paint paint = this.paint;
        RectF rectF = this.rect;
        if (ordinal == 0) {
            // Fewer segments get wider gaps: a width of 40 with 4 segments gives a gap of 4.8, a
            // bar width of 6.4 and a corner radius of 2.56.
            float gapRatio = this.segments <= 3 ? 0.16f : 0.12f;
            float gap = getWidth() * gapRatio;
            float barWidth = (getWidth() - ((this.segments - 1) * gap)) / this.segments;
            float corner = barWidth / 2.5f;
            int count = this.segments;
            for (int index = 0; index < count; index++) {
                // Heights climb evenly to full height: 4 segments give 25, 50, 75 and 100 percent.
                // With 3 or fewer, the half-step offset lifts the first bar, so 3 segments give
                // 1.5/3.5, 2.5/3.5 and full height.
                float barHeight = (((index + 1.0f) + (this.segments <= 3 ? 0.5f : 0.0f)) / (this.segments + (this.segments > 3 ? 0.0f : 0.5f))) * getHeight();
                float left = index * (barWidth + gap);
                rectF.set(left, getHeight() - barHeight, left + barWidth, getHeight());
                paint.setColor((this.level != null && index < litCount) ? litColor : dimColor);
                canvas.drawRoundRect(rectF, corner, corner, paint);
            }
            return;
        } else if (ordinal != 1) {
            throw new NoWhenBranchMatchedException();
        } else {
            float centerX = getWidth() / 2.0f;
            // A 90 degree fan of radius size is about 1.414*size wide, so size fits both width and
            // height; centerY puts the fan's top at (height-size)/2, centering it vertically.
            float size = Math.min(getHeight(), getWidth() / 1.4142f);
            float centerY = (getHeight() + size) / 2.0f;
            float gap = 0.1f * size;
            float bandWidth = (size - ((this.segments - 1) * gap)) / this.segments;
            int count = this.segments;
            for (int index = 0; index < count; index++) {
                // Bands grow outward from the center: size 20 with 4 segments gives a gap of 2 and
                // a band of 3.5, so band 0 spans 0 to 3.5 and band 1 spans 5.5 to 9.
                float outer = ((index + 1) * bandWidth) + (index * gap);
                float inner = index == 0 ? 0.0f : outer - bandWidth;
                Path path = this.path;
                path.reset();
                rectF.set(centerX - outer, centerY - outer, centerX + outer, centerY + outer);
                // The outer arc runs across the top from 225 to 315 degrees, then goes either to
                // the center (a wedge for band 0) or back along the inner arc, and the path is
                // closed.
                path.arcTo(rectF, 225.0f, 90.0f, true);
                if (inner <= 0.0f) {
                    path.lineTo(centerX, centerY);
                } else {
                    rectF.set(centerX - inner, centerY - inner, centerX + inner, centerY + inner);
                    path.arcTo(rectF, 315.0f, -90.0f, false);
                }
                path.close();
                paint.setColor((this.level == null || index >= litCount) ? dimColor : litColor);
                canvas.drawPath(path, paint);
            }
            return;
        }
    }
}
