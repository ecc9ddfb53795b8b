/*
 * Draws an animated busy indicator: a rounded dark mask, two balls sliding in mirror image, and a
 * centered label. A repeating animator sweeps phase from 0 to 1 and back, and every change redraws
 * the view. The animator runs only while the view is attached and visible; the window and
 * visibility callbacks start and cancel it. Sizes that depend on the view are set in onSizeChanged
 * and read in onDraw.
 */
package com.belnovo.diodos.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class ConverterScanningView extends View {
	/**
	 * Length of one sweep in one direction; the REVERSE repeat makes a full back-and-forth take
	 * twice as long.
	 */
	private static final long CYCLE_MILLIS = 950L;

	public final Paint maskPaint = new Paint();
	public final Paint fillBallPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint outlineBallPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final ValueAnimator phaseAnimator;

	public float phase;
	public float ballRadius;


	public ConverterScanningView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs, 0);
		maskPaint.setColor(Color.parseColor("#88000000"));
		fillBallPaint.setStyle(Paint.Style.FILL);
		fillBallPaint.setColor(0xFFFFFFFF);
		outlineBallPaint.setStyle(Paint.Style.STROKE);
		outlineBallPaint.setColor(0xFFFFFFFF);
		textPaint.setColor(0xFFFFFFFF);
		textPaint.setTextAlign(Paint.Align.CENTER);

		phaseAnimator = ValueAnimator.ofFloat(0f, 1f);
		phaseAnimator.setDuration(CYCLE_MILLIS);
		phaseAnimator.setInterpolator(new LinearInterpolator());
		phaseAnimator.setRepeatMode(ValueAnimator.REVERSE);
		phaseAnimator.setRepeatCount(ValueAnimator.INFINITE);
		phaseAnimator.addUpdateListener(animation -> {
			phase = (float) animation.getAnimatedValue();
			invalidate();
		});
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The isStarted check stops an attach from restarting a sweep that is already running, and
		// a view attached while hidden does not animate.
		if (getVisibility() == VISIBLE && !phaseAnimator.isStarted()) phaseAnimator.start();
	}

	@Override
	public void onDetachedFromWindow() {
		phaseAnimator.cancel();
		super.onDetachedFromWindow();
	}

	@Override
	public void onVisibilityChanged(@NonNull View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// This callback also fires when an ancestor's visibility changes; those calls are ignored,
		// so only this view's own visibility starts or stops the animation.
		if (changedView != this) return;
		if (visibility == VISIBLE && isAttachedToWindow()) {
			if (!phaseAnimator.isStarted()) phaseAnimator.start();
		} else {
			phaseAnimator.cancel();
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for an 80dp square, clamps it by each spec and keeps the smaller side so the view
		// stays square; at density 2 that is 160px.
		int side = (int) (80 * getResources().getDisplayMetrics().density);
		int size = Math.min(resolveSize(side, widthMeasureSpec),
				resolveSize(side, heightMeasureSpec));
		setMeasuredDimension(size, size);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		float side = Math.min(w, h);
		// For a 180px side this gives ball radius 10, outline stroke 3.5 and text size 20.
		ballRadius = side / 18f;
		outlineBallPaint.setStrokeWidth(ballRadius * 0.35f);
		textPaint.setTextSize(side / 9f);
	}

	@Override
	public void onDraw(@NonNull Canvas canvas) {
		super.onDraw(canvas);
		float w = getWidth();
		float h = getHeight();
		float inset = Math.min(w, h) * 0.14f;
		float left = inset;
		float top = inset;
		float right = w - inset;
		float bottom = h - inset;
		float ballCenterY = top + (bottom - top) * 0.45f;
		float centerX = left + (right - left) / 2f;
		float radius = 12f * getResources().getDisplayMetrics().density;
		canvas.drawRoundRect(left, top, right, bottom, radius, radius, maskPaint);

		float amplitude = (right - left) / 6.8f;
		// Cosine easing over the linear phase: phase 0, 0.5 and 1 give progress 0, 0.5 and 1,
		// moving slowest near the ends. The offset runs from -amplitude to +amplitude, and the
		// outlined ball uses the negated offset, so the two balls cross at the center.
		float progress = (float) ((1f - Math.cos(phase * Math.PI)) / 2f);
		float offset = -amplitude + (amplitude * 2f * progress);
		canvas.drawCircle(centerX + offset, ballCenterY, ballRadius, fillBallPaint);
		canvas.drawCircle(centerX - offset, ballCenterY, ballRadius, outlineBallPaint);

		Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
		canvas.drawText("\u8f6c\u6362\u4e2d...", centerX, bottom
				- (bottom - top) * 0.18f - fontMetrics.descent, textPaint);
	}
}
