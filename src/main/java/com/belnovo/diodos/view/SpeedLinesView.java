/*
 * Draws a rolling two-series speed chart: callers fill the download and upload arrays and the
 * timing fields, and onDraw maps each sample to screen coordinates, turns each series into a
 * monotone cubic path, fills under the download curve and marks its live end with a layered dot.
 * Points slide left by the fraction of interval elapsed since lastArrival, so the chart scrolls
 * smoothly between samples, while the vertical scale eases toward targetScale frame by frame.
 * buildSmoothPath leaves coordinates and tangents in shared scratch arrays that onDraw reads right
 * after the download build, so that build must stay last.
 */
package com.belnovo.diodos.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;

/**
 * Lightweight rolling speed chart drawn directly on a {@link Canvas}: a download curve with
 * a vertical fill and an upload curve, both scaled against an animated absolute scale.
 */
public final class SpeedLinesView extends View {

    public final float density = getResources().getDisplayMetrics().density;

    public final Paint downloadPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint uploadPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Sample slots across the width: x spacing is width / (capacity - 1), and smoothCausal keeps
     * capacity + 1 points so one extra point can slide in from the right edge.
     */
    public final int capacity = 30;
    /**
     * Samples oldest first, in the same units as scale; onDraw takes its point count from
     * download's length.
     */
    public float[] download = new float[0];
    public float[] upload = new float[0];
    // Roll animation + absolute scale.
    private static final float BASE_SCALE = 16 * 1024f;
    public float interval = 1000f;  // new-sample spacing, ms
    /**
     * Value drawn at the plot top; samples above it are clamped to the top.
     */
    public float scale = BASE_SCALE;
    public float targetScale = BASE_SCALE;
    public long lastArrival;             // uptime of the newest sample, ms
    public long lastFrame;               // uptime of the previous frame, ms

    public int downloadColor = Color.BLACK, uploadColor = Color.GRAY;
    public int gridColor = Color.argb(26, 0, 0, 0), haloBaseColor = Color.WHITE;
    public float insetTop, insetBottom;  // plot area insets from the view's top and bottom

    public SpeedLinesView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        downloadPaint.setStyle(Paint.Style.STROKE);
        downloadPaint.setStrokeCap(Paint.Cap.ROUND);
        downloadPaint.setStrokeJoin(Paint.Join.ROUND);
        downloadPaint.setStrokeWidth(2.2f * density);
        uploadPaint.setStyle(Paint.Style.STROKE);
        uploadPaint.setStrokeCap(Paint.Cap.ROUND);
        uploadPaint.setStrokeJoin(Paint.Join.ROUND);
        uploadPaint.setStrokeWidth(1.4f * density);
        fillPaint.setStyle(Paint.Style.FILL);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1f * density);
        gridPaint.setPathEffect(new DashPathEffect(new float[]{2f * density, 4f * density}, 0f));
    }

    /** Pushes the themed colors; grid and halo colors follow the dark / inverted flags. */
    public final void setColors(int download, int upload, boolean dark, boolean inverted) {
        downloadColor = download;
        uploadColor = upload;
        gridColor = inverted ? Color.argb(46, 255, 255, 255)
                : (dark ? Color.argb(36, 255, 255, 255) : Color.argb(26, 0, 0, 0));
        // Fills the middle ring of the end dot, between the translucent halo and the accent core.
        haloBaseColor = inverted ? Color.TRANSPARENT : (dark ? Color.rgb(28, 28, 30) : Color.WHITE);
        // The plot height in onDraw is always positive, so -1 never matches it and the fill
        // gradient is rebuilt with the new colors on the next frame.
        fillShaderHeight = -1f;
        invalidate();
    }

    public final float getInsetBottom() {
        return insetBottom;
    }

    public final float getInsetTop() {
        return insetTop;
    }

    public final void setInsetBottom(float insetBottom) {
        this.insetBottom = insetBottom;
        // Insets change the plot's top or bottom, so the fill gradient must be rebuilt.
        fillShaderHeight = -1f;
        invalidate();
    }

    public final void setInsetTop(float insetTop) {
        this.insetTop = insetTop;
        fillShaderHeight = -1f;
        invalidate();
    }

    /**
     * Exponential moving average with factor 0.45, seeded with the first value so out[0] equals
     * v[0]; each output depends only on that sample and earlier ones. Example: {0, 100, 100} gives
     * {0, 45, 69.75}. An empty array is returned as is.
     */
    public final float[] smoothCausal(float[] v) {
        if (v.length == 0) return v;
        float[] out = new float[v.length];
        float ema = v[0];
        for (int i = 0; i < v.length; i++) {
            ema += 0.45f * (v[i] - ema);
            out[i] = ema;
        }
        // Keep only the visible tail (capacity + 1 points).
        if (out.length > capacity + 1) {
            // Example: 40 inputs with capacity 30 keep indices 9 to 39, i.e. 31 points.
            out = Arrays.copyOfRange(out, out.length - capacity - 1, out.length);
        }
        return out;
    }

    public final Path downloadPath = new Path();
    public final Path uploadPath = new Path();
    public final Path fillPath = new Path();
    /**
     * Plot height the current fill gradient was built for; -1 marks it stale.
     */
    public float fillShaderHeight = -1f;
    // Reused monotone-cubic (Fritsch-Carlson) scratch: clean rounded curves, no wobble dips/overshoot.
    public float[] xs = new float[0], ys = new float[0], slopes = new float[0];

    /** Builds a smooth curve through per-point (x,y) — monotone cubic, never dips below
     *  local data or overshoots. {@code px}/{@code py} map a point's data index / value. */
    public final void buildSmoothPath(Path p, float[] v, java.util.function.IntFunction<Float> px,
                                      Function1<Float, Float> py) {
        p.reset();
        int n = v.length;
        if (n == 0) return;
        // Scratch is reallocated only when the point count changes, so consecutive builds
        // overwrite each other's coordinates and tangents.
        if (xs.length != n) { xs = new float[n]; ys = new float[n]; slopes = new float[n]; }
        for (int i = 0; i < n; i++) { xs[i] = px.apply(i); ys[i] = py.invoke(v[i]); }
        p.moveTo(xs[0], ys[0]);
        // A single point yields only a moveTo, with no segments.
        if (n == 1) return;
        float[] m = slopes;
        // Secants + initial tangents (end-point tangent = that segment's secant).
        float d0 = (ys[1] - ys[0]) / (xs[1] - xs[0]);
        m[0] = d0;
        // Interior tangents average the neighbouring secants, or are zero where they differ in
        // sign or one is zero. Example: secants 2 and 4 give 3; secants 2 and -1 give 0.
        for (int i = 1; i < n - 1; i++) {
            float dk = (ys[i + 1] - ys[i]) / (xs[i + 1] - xs[i]);
            m[i] = (d0 * dk <= 0) ? 0 : (d0 + dk) / 2f;     // local extremum → flat tangent (no overshoot)
            d0 = dk;
        }
        m[n - 1] = d0;
        // Fritsch-Carlson: clamp tangents so the cubic stays within each segment's data range.
        for (int i = 0; i < n - 1; i++) {
            float dk = (ys[i + 1] - ys[i]) / (xs[i + 1] - xs[i]);
            // A flat segment forces both its end tangents to zero so the curve stays flat across
            // it.
            if (dk == 0) { m[i] = 0; m[i + 1] = 0; continue; }
            float a = m[i] / dk, b = m[i + 1] / dk, s = a * a + b * b;
            // If the tangent ratios (a, b) fall outside the circle of radius 3, both are scaled
            // onto it. Example: a = b = 3 gives s = 18, tau ≈ 0.707, so each tangent becomes about
            // 2.12 × dk.
            if (s > 9f) { float tau = 3f / (float) Math.sqrt(s); m[i] = tau * a * dk; m[i + 1] = tau * b * dk; }
        }
        for (int i = 0; i < n - 1; i++) {
            // Bezier controls sit a third of the segment width in, offset by tangent × third,
            // which reproduces the Hermite cubic and keeps x linear in the segment parameter.
            float h = (xs[i + 1] - xs[i]) / 3f;
            p.cubicTo(xs[i] + h, ys[i] + m[i] * h, xs[i + 1] - h, ys[i + 1] - m[i + 1] * h, xs[i + 1], ys[i + 1]);
        }
    }

    @Override public final void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        float top = insetTop, bottom = h - insetBottom;
        if (w <= 0 || bottom <= top) return;
        float inset = 10f * density;

        // The displayed scale eases toward targetScale with a 260 ms time constant
        // instead of being snapped to it.
        long now = SystemClock.uptimeMillis();
        // dt is clamped to 0..100 ms, and the first frame after idling assumes 16 ms, so a long
        // pause never jumps the scale in one step.
        long dt = lastFrame == 0 ? 16 : RangesKt.coerceIn(now - lastFrame, 0L, 100L);
        lastFrame = now;
        // Example: dt = 16 closes about 6% of the remaining gap (1 - e^(-16/260) ≈ 0.06).
        scale += (targetScale - scale) * (1 - (float) Math.exp(-dt / 260f));
        // Within 0.2% of the target the scale snaps to it, which lets the animation stop.
        boolean settled = Math.abs(targetScale - scale) < targetScale * 0.002f;
        if (settled) scale = targetScale;

        float plotH = bottom - top;
        gridPaint.setColor(gridColor);
        // Three dashed lines at quarter heights; they are drawn even with no data.
        for (int i = 1; i < 4; i++) {
            float y = top + plotH * i / 4f;
            canvas.drawLine(0, y, w, y, gridPaint);
        }

        int n = download.length;
        // Resetting lastFrame makes the next drawn frame start from the 16 ms default.
        if (n < 2) { lastFrame = 0; return; }

        // Fractional age 0→1 of the next point entering the window.
        float t = RangesKt.coerceIn((now - lastArrival) / interval, 0f, 1f);
        float sx = (float) w / (capacity - 1);
        // Newest point (i = n - 1) sits at w - inset + (1 - t) × sx: one step right of the dot
        // when a sample arrives, reaching the dot as t hits 1.
        java.util.function.IntFunction<Float> px = i -> w - inset - (n - 2 + t - i) * sx;
        // Zero maps to the plot bottom, scale to the plot top, anything outside is clamped.
        Function1<Float, Float> py = tkb -> bottom - RangesKt.coerceIn(tkb / scale, 0f, 1f) * plotH;
        // Build + stroke upload FIRST (behind), then download on top with a vertical fill.
        buildSmoothPath(uploadPath, upload, px, py);
        // Built after upload so the scratch arrays hold download data for the end dot.
        buildSmoothPath(downloadPath, download, px, py);

        // Live end dot: the download curve's value at the current roll position, evaluated
        // from the last segment's Hermite form instead of reading the resting last point.
        float[] cxs = xs, cys = ys, cm = slopes;
        int dotN;
        float dotCy;
        if (cys.length < 2) {
            dotN = cys.length;
            dotCy = dotN == 1 ? cys[0] : 0f;
        } else {
            // The last segment runs from w - inset - t × sx to w - inset + (1 - t) × sx, so the
            // dot's x lies exactly at parameter t, and t also serves as the Hermite parameter.
            int s = cys.length - 2;
            float sdx = cxs[s + 1] - cxs[s];
            float t2 = t * t, t3 = t2 * t;
            float h00 = 2 * t3 - 3 * t2 + 1;
            float h10 = t3 - 2 * t2 + t;
            float h01 = -2 * t3 + 3 * t2;
            float h11 = t3 - t2;
            // Tangents are dy/dx; multiplying by the segment width turns them into dy/dt.
            dotCy = h00 * cys[s] + h10 * sdx * cm[s] + h01 * cys[s + 1] + h11 * sdx * cm[s + 1];
        }

        // Vertical fill under the DOWNLOAD curve: ~18% alpha at the top easing to 0 at the
        // plot bottom. Shader rebuilt only when the height changes.
        int save = canvas.save();
        // Clipping at the dot's x hides the curve's newest stretch that has not yet rolled in.
        canvas.clipRect(0, 0, w - inset, getHeight());
        if (fillShaderHeight != plotH) {
            fillPaint.setShader(new LinearGradient(0, top, 0, bottom,
                    ColorUtils.setAlphaComponent(downloadColor, 46),
                    ColorUtils.setAlphaComponent(downloadColor, 0),
                    Shader.TileMode.CLAMP));
            fillShaderHeight = plotH;
        }
        fillPath.set(downloadPath);
        // Drops to the bottom under the newest and oldest points to close the area under the
        // curve.
        fillPath.lineTo(px.apply(n - 1), bottom);
        fillPath.lineTo(px.apply(0), bottom);
        fillPath.close();
        canvas.drawPath(fillPath, fillPaint);

        uploadPaint.setColor(uploadColor);
        canvas.drawPath(uploadPath, uploadPaint);
        downloadPaint.setColor(downloadColor);
        canvas.drawPath(downloadPath, downloadPaint);
        // Restored before the dots, which are centered on the clip edge and would otherwise be cut
        // in half.
        canvas.restoreToCount(save);
        // End dot: translucent halo → surface ring → accent core.
        dotPaint.setColor(ColorUtils.setAlphaComponent(downloadColor, 40));
        canvas.drawCircle(w - inset, dotCy, 7f * density, dotPaint);
        dotPaint.setColor(haloBaseColor);
        canvas.drawCircle(w - inset, dotCy, 4f * density, dotPaint);
        dotPaint.setColor(downloadColor);
        canvas.drawCircle(w - inset, dotCy, 2.6f * density, dotPaint);

        // Keep animating the roll between samples; idle after the cycle settles.
        if (now - lastArrival < interval * 2.5f || !settled) postInvalidateOnAnimation();
        else lastFrame = 0;
    }
}
