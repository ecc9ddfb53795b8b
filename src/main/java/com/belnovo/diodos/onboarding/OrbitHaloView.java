/*
 * Draws a pulsing radial glow with two arcs in an accent colour that turn in opposite directions.
 * A linear 6 s animator repeats without end; it starts when the view is attached to a window and
 * is cancelled when it is detached. onDraw derives the pulse and both rotations from time.
 */
package com.belnovo.diodos.onboarding;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import com.belnovo.diodos.view.GlobeRouteViewAnimatorListener;

public final class OrbitHaloView extends View {

    public final float density;

    public float time;

    public final Paint haloPaint;

    public final Paint arcPaint;

    public final RectF arcRect;
    public int accentColor;
    public final ValueAnimator animator;

    public OrbitHaloView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.density = getResources().getDisplayMetrics().density;

        this.haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        this.arcPaint = arcPaint;

        this.arcRect = new RectF();

        // -1 is opaque white as an ARGB int and is used until setAccentColor is called.
        this.accentColor = -1;

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(6000L);
        animator.setRepeatCount(-1);
        // A null interpolator gives linear timing, so the rotation speed stays constant and there
        // is no jump when the loop wraps.
        animator.setInterpolator(null);
        animator.addUpdateListener(new GlobeRouteViewAnimatorListener(this, 6));
        this.animator = animator;
    }

    public final void setAccentColor(int accentColor) {
        this.accentColor = accentColor;
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;

        float cy = getHeight() / 2f;
        float maxR = Math.min(getWidth(), getHeight()) / 2f;
        // The sine runs two full cycles per loop, mapped into 0..1. Example: time 0.125 gives
        // sin(pi/2) = 1, so pulse is 1, the halo radius is 0.86 of maxR, and the centre alpha is
        // 210.
        float pulse = 0.5f + (0.5f * ((float) Math.sin(((float) (this.time * 2 * 3.141592653589793d)) * 2f)));
        float haloR = maxR * (0.78f + (0.08f * pulse));
        Paint paint = this.haloPaint;
        // A new gradient is built every frame because both the radius and the centre alpha change.
        // Alpha runs from 150 to 210 at the centre, drops to 40 at 55%, and reaches transparent at
        // the edge.
        paint.setShader(new RadialGradient(cx, cy, haloR, new int[]{ColorUtils.setAlphaComponent(this.accentColor, (int) (150 + (60 * pulse))), ColorUtils.setAlphaComponent(this.accentColor, 40), 0}, new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, haloR, paint);

        float rotationDegrees = this.time * 360f;

        // The outer arc makes one clockwise turn per loop. The inner arc makes two
        // turns the other way, starting 120 degrees apart, so the two never stay aligned.
        drawOrbit(canvas, cx, cy, (0.86f * maxR), rotationDegrees, 2f * this.density, 0.9f);

        drawOrbit(canvas, cx, cy, (0.7f * maxR), -(this.time * 720f) + 120f, 1.4f * this.density, 0.6f);
    }

    public final void drawOrbit(Canvas canvas, float cx, float cy, float radius, float rotationDegrees, float strokeWidth, float opacity) {

        int blendedColor = ColorUtils.blendARGB(this.accentColor, -1, 0.55f);
        Paint paint = this.arcPaint;
        paint.setStrokeWidth(strokeWidth);

        int shadeA = ColorUtils.setAlphaComponent(blendedColor, (int) (255 * opacity));

        // The gradient rises from transparent at the start to full shade at 0.75 of the circle,
        // which matches the 270-degree sweep, so each arc fades in along its length.
        paint.setShader(new SweepGradient(cx, cy, new int[]{0, shadeA}, new float[]{0f, 0.75f}));

        RectF rect = this.arcRect;
        rect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.save();
        // Rotating the canvas turns the arc and its gradient together, so the fade stays fixed to
        // the arc as it spins.
        canvas.rotate(rotationDegrees, cx, cy);
        canvas.drawArc(rect, 0f, 270f, false, paint);
        canvas.restore();
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.animator.start();
    }

    @Override
    public final void onDetachedFromWindow() {
        this.animator.cancel();
        super.onDetachedFromWindow();
    }
}
