/*
 * Maps values, and optionally previous, onto a shared x grid and y scale, then paints back to
 * front: the dashed previous curve, a gradient area under the current curve, the solid curve, a
 * dot per point, and finally the labels. curve builds the smoothed Path that every stroke and the
 * area fill start from. The Paint objects and the path field are reused on each draw, so per-use
 * settings such as the dash effect and stroke width are reset before the next shape. The setters
 * only store the list and invalidate; onDraw draws nothing with fewer than two values.
 */
package com.belnovo.diodos.view.usage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;

import androidx.core.graphics.ColorUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.ExceptionsMergedKt;
import kotlin.Pair;

/**
 * A smoothed trend line of [values] with a gradient area fill and a dot per
 * point, an optional dashed [previous]-period series behind it, and an optional
 * row of [labels] along the bottom. The vertical scale is the largest value of
 * both series (at least 1) plus 8% headroom.
 */
public final class UsageTrendLineView extends UsageInkView {

    public final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused for the area shape; set() replaces its contents on every draw.
     */
    public final Path path = new Path();

    public List<Long> values = Collections.emptyList();
    public List<Long> previous = Collections.emptyList();
    public List<String> labels = Collections.emptyList();

    public UsageTrendLineView(Context context) {
        super(context, null);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeCap(Paint.Cap.ROUND);
        line.setStrokeJoin(Paint.Join.ROUND);
    }

    public final void setValues(List<Long> values) {
        this.values = values;
        invalidate();
    }

    public final void setPrevious(List<Long> previous) {
        this.previous = previous;
        invalidate();
    }

    public final void setLabels(List<String> labels) {
        this.labels = labels;
        invalidate();
    }

    public final List<Long> getValues() {
        return values;
    }

    public final List<Long> getPrevious() {
        return previous;
    }

    public final List<String> getLabels() {
        return labels;
    }

    /** Joins the points with horizontal-tangent cubic segments. */
    public static Path curve(ArrayList<Pair<Float, Float>> pts) {
        Path path = new Path();
        for (int index = 0; index < pts.size(); index++) {
            float x = pts.get(index).getFirst();
            float y = pts.get(index).getSecond();
            if (index == 0) {
                path.moveTo(x, y);
            } else {
                float prevX = pts.get(index - 1).getFirst();
                float prevY = pts.get(index - 1).getSecond();
                // Both control points share the midpoint x, one at the previous y and one at the
                // current y, so the tangent is flat at every point and the segment stays within
                // the two y values: from (0,10) to (20,30) the controls are (10,10) and (10,30).
                float mid = (prevX + x) / 2f;
                path.cubicTo(mid, prevY, mid, y, x, y);
            }
        }
        return path;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int count = values.size();
        // With one value, xStep would divide by zero, so drawing needs at least two points.
        if (count < 2) return;

        Pair<Integer, Integer> pair = ink();
        int inkColor = pair.getFirst();
        int inkSoft = pair.getSecond();

        boolean showDayLabels = !labels.isEmpty();
        float labelHeight = showDayLabels ? ExceptionsMergedKt.sp(getContext(), 16f) : 0f;
        float plotTop = ExceptionsMergedKt.dp(getContext(), 8f);
        // The plot bottom leaves room for the label row when labels exist, plus a small margin.
        float plotBottom = getHeight() - labelHeight - ExceptionsMergedKt.dp(getContext(), 2f);
        float plotHeight = plotBottom - plotTop;
        float maxValue = 0f;
        for (long value : values) {
            maxValue = Math.max(maxValue, (float) value);
        }
        for (long value : previous) {
            maxValue = Math.max(maxValue, (float) value);
        }
        // The floor of 1 keeps an all-zero series from dividing by zero; a maximum of 50 becomes
        // 54, so 50 plots at 50/54 of the plot height.
        maxValue = Math.max(1f, maxValue) * 1.08f;
        float xStart = ExceptionsMergedKt.dp(getContext(), 3f);
        // The right inset matches the top inset.
        float xEnd = getWidth() - plotTop;
        // For example, 7 values over a 300-pixel span give a step of 50.
        float xStep = (xEnd - xStart) / (float) (count - 1);

        ArrayList<Pair<Float, Float>> points = new ArrayList<>();
        int index = 0;
        for (long value : values) {
            float x = (float) index * xStep + xStart;
            // Screen y grows downward, so larger values plot higher and a value of 0 sits on
            // plotBottom.
            float y = plotBottom - (float) value * plotHeight / maxValue;
            points.add(new Pair<>(x, y));
            index = index + 1;
        }

        // Previous-period comparison as a faded dashed series behind the line.
        if (previous.size() == count) {
            boolean anyPrevious = false;
            for (long value : previous) {
                // An all-zero previous series is treated as absent and not drawn.
                if (value > 0L) { anyPrevious = true; break; }
            }
            if (anyPrevious) {
                line.setColor(ColorUtils.setAlphaComponent(inkColor, 115));
                line.setStrokeWidth(ExceptionsMergedKt.dp(getContext(), 1.4f));
                line.setPathEffect(new DashPathEffect(
                        new float[]{ExceptionsMergedKt.dp(getContext(), 3f),
                                ExceptionsMergedKt.dp(getContext(), 4f)}, 0f));
                ArrayList<Pair<Float, Float>> prevPts = new ArrayList<>();
                int prevIndex = 0;
                for (long value : previous) {
                    float x = (float) prevIndex * xStep + xStart;
                    float y = plotBottom - (float) value * plotHeight / maxValue;
                    prevPts.add(new Pair<>(x, y));
                    prevIndex = prevIndex + 1;
                }
                canvas.drawPath(curve(prevPts), line);
                // The dash must be cleared because the same line paint draws the main curve
                // afterwards.
                line.setPathEffect(null);
            }
        }

        // Area fill: top alpha 95 -> bottom alpha 0, linear over the plot height.
        Path areaPath = path;
        areaPath.set(curve(points));
        // Drops from the last point and the first point to plotBottom, closing the area under the
        // curve.
        areaPath.lineTo(points.get(points.size() - 1).getFirst(), plotBottom);
        areaPath.lineTo(points.get(0).getFirst(), plotBottom);
        areaPath.close();
        // The gradient is rebuilt each draw because plotTop and plotBottom depend on the current
        // height and label space.
        fill.setShader(new LinearGradient(
                0f, plotTop, 0f, plotBottom,
                ColorUtils.setAlphaComponent(inkColor, 95),
                ColorUtils.setAlphaComponent(inkColor, 0),
                Shader.TileMode.CLAMP));
        canvas.drawPath(areaPath, fill);

        line.setColor(inkColor);
        // The width is set here because the previous-series block may have left a thinner stroke
        // on the shared paint.
        line.setStrokeWidth(ExceptionsMergedKt.dp(getContext(), 2.4f));
        canvas.drawPath(curve(points), line);

        int dotIndex = 0;
        for (Pair<Float, Float> point : points) {
            float x = point.getFirst();
            float y = point.getSecond();
            // The last point gets a larger marker over a translucent halo.
            if (dotIndex == points.size() - 1) {
                dot.setColor(ColorUtils.setAlphaComponent(inkColor, 56));
                canvas.drawCircle(x, y, ExceptionsMergedKt.dp(getContext(), 8f), dot);
                dot.setColor(inkColor);
                canvas.drawCircle(x, y, ExceptionsMergedKt.dp(getContext(), 4.2f), dot);
            } else {
                dot.setColor(ColorUtils.setAlphaComponent(inkColor, 190));
                canvas.drawCircle(x, y, ExceptionsMergedKt.dp(getContext(), 2.6f), dot);
            }
            dotIndex = dotIndex + 1;
        }

        textPaint.setTextSize(ExceptionsMergedKt.sp(getContext(), 10.5f));
        index = 0;
        for (String label : labels) {
            // The last label is drawn bold in full inkSoft; earlier ones use alpha 185.
            boolean isToday = index == labels.size() - 1;
            textPaint.setColor(isToday ? inkSoft : ColorUtils.setAlphaComponent(inkSoft, 185));
            textPaint.setTypeface(isToday ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            Paint.Align align;
            // The first label is left-aligned and the last right-aligned so neither runs past the
            // view edges; the middle ones are centered.
            if (index == 0) {
                align = Paint.Align.LEFT;
            } else if (index == labels.size() - 1) {
                align = Paint.Align.RIGHT;
            } else {
                align = Paint.Align.CENTER;
            }
            textPaint.setTextAlign(align);
            float x;
            if (index == 0) {
                // The offset equals the xStart inset, so the first label starts at the left edge
                // of the view.
                x = xStart - ExceptionsMergedKt.dp(getContext(), 3f);
            } else if (index == labels.size() - 1) {
                x = getWidth();
            } else {
                // Middle labels sit under the value point with the same index, using the step
                // computed from values.
                x = xStart + (float) index * xStep;
            }
            // The baseline sits a small margin above the bottom, inside the band reserved by
            // labelHeight.
            canvas.drawText(label, x, getHeight() - ExceptionsMergedKt.dp(getContext(), 3f), textPaint);
            index = index + 1;
        }
    }
}
