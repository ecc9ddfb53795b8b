/*
 * Replaces the Material slider's drawing with a glass thumb when liquid.enabled is set, while
 * value, range and semantics stay on the base Slider. Each draw advances liquid.motion by a
 * clamped time step and lays out the track and thumb from the value. While press progress is above
 * zero, draw captures the parent into an offscreen bitmap and replays it through a render node
 * with refraction and blur. It then adds an inner shadow and a rim highlight. Without API 33
 * hardware drawing, a squashed track is drawn inside the thumb instead. Touch events drive the
 * motion and block parent interception during a press.
 */
package com.belnovo.diodos.design.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RecordingCanvas;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.RuntimeShader;
import android.graphics.Shader;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import androidx.core.graphics.ColorUtils;
import androidx.core.view.RenderEffectApi;

import com.google.android.material.slider.Slider;

import kotlin.ranges.RangesKt;

/** {@link Slider} with an optional liquid glass thumb. */
public final class LiquidSlider extends Slider {
  /**
   * Shared by draw, touch and the attach hooks: it holds the motion, the track and thumb rects,
   * the capture bitmap, the render node and the lazily created optics.
   */
  public final LiquidSliderMaterial liquid;

  public LiquidSlider(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Apply a single android:value given in XML.
    TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.value});
    if (a.hasValue(0)) setValue(a.getFloat(0, 0f));
    a.recycle();
    liquid = new LiquidSliderMaterial(this);
  }

  public final LiquidSliderMaterial getLiquid$design_pbMetaRelease() {
    return liquid;
  }

  @Override
  public final void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The listener is paired with the unregister in onDetachedFromWindow. Snapping the motion and
    // clearing lastFrame makes the first frame use the default 1/60 s step rather than the time
    // spent detached.
    liquid.settings.registerOnSharedPreferenceChangeListener(liquid);
    liquid.refresh();
    liquid.motion.snap(false);
    liquid.lastFrame = 0L;
    liquid.owner.invalidate();
  }

  @Override
  public final void onDetachedFromWindow() {
    // Mirrors attach. It drops the node's display list, the capture bitmap and canvas, and the
    // optics; draw recreates the bitmap and optics when they are null.
    liquid.settings.unregisterOnSharedPreferenceChangeListener(liquid);
    liquid.releaseOverflow();
    liquid.motion.snap(false);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      RenderNode node = liquid.node;
      if (node != null) node.discardDisplayList();
    }
    liquid.bitmap = null;
    liquid.bitmapCanvas = null;
    liquid.optics = null;
    liquid.lastFrame = 0L;
    super.onDetachedFromWindow();
  }

  @Override
  public final void draw(Canvas canvas) {
    // Skip while the parent is being captured for a lens.
    if (kotlin.ResultMergedKt.getCapturing()) return;
    if (!liquid.enabled) {
      super.draw(canvas);
      return;
    }

    long now = SystemClock.uptimeMillis();
    LiquidSwitchMotion motion = liquid.motion;
    // With system animations turned off on API 26+, the spring is not stepped. Any visible
    // progress is handed to snap(false) instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled()) {
      long last = liquid.lastFrame;
      // lastFrame 0 marks the first frame after rest, which steps 1/60 s. Otherwise the real gap
      // is clamped to 0..0.064 s, so a 100 ms stall steps only 0.064 s. Once step reports it has
      // settled, lastFrame resets so the idle gap is never fed in.
      float dt = last == 0L ? (1f / 60f) : RangesKt.coerceIn((now - last) / 1000f, 0f, 0.064f);
      liquid.lastFrame = now;
      if (motion.step(dt)) postInvalidateOnAnimation();
      else liquid.lastFrame = 0L;
    } else if (motion.getProgress() > 0f) {
      motion.snap(false);
    }

    // Visible liquid geometry is a visual replacement; the semantics and value stay on the view.
    float span = getValueTo() - getValueFrom();
    // This is the value's fraction of the range, and 0 when from equals to. RTL mirrors it: range
    // 0..10 with value 2.5 gives 0.25, or 0.75 in RTL.
    float progress = span == 0f ? 0f
        : RangesKt.coerceIn((getValue() - getValueFrom()) / span, 0f, 1f);
    if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) progress = 1f - progress;
    float cy = getHeight() / 2f;
    liquid.track.set(0f, cy - liquid.getTrackHeight() / 2f,
        getWidth(), cy + liquid.getTrackHeight() / 2f);
    // Take width 200 and thumb width 40. Then travel is 160 and cx is 20 + 160·progress, clamped
    // to 20..180, so progress 0.5 puts the center at 100. travel is floored at half the thumb width
    // for very narrow views.
    float travel = RangesKt.coerceAtLeast(getWidth() - liquid.getThumbWidth(),
        liquid.getThumbWidth() / 2f);
    float cx = RangesKt.coerceIn(
        liquid.getThumbWidth() / 2f + travel * progress,
        liquid.getThumbWidth() / 2f, getWidth() - liquid.getThumbWidth() / 2f);
    RectF thumb = liquid.thumb;
    thumb.set(cx - liquid.getThumbWidth() / 2f, cy - liquid.getThumbHeight() / 2f,
        cx + liquid.getThumbWidth() / 2f, cy + liquid.getThumbHeight() / 2f);

    liquid.drawTrack(canvas);
    int push = canvas.save();
    // The stretch scales about the thumb center, and everything up to restoreToCount(push) is
    // drawn stretched. That includes the lens, which is why the node recording undoes the stretch.
    canvas.scale(motion.getStretchX(), motion.getStretchY(), thumb.centerX(), thumb.centerY());
    Paint paint = liquid.paint;
    paint.setColor(Color.WHITE);
    // The soft shadow is only under this first white thumb. It is cleared right after, so the same
    // paint draws the later layers without one.
    paint.setShadowLayer(4f * liquid.density, 0f, 2f * liquid.density, 0x0D000000);
    canvas.drawRoundRect(thumb, liquid.getThumbHeight() / 2f,
        liquid.getThumbHeight() / 2f, paint);
    paint.clearShadowLayer();

    if (motion.getProgress() > 0.001f) {
      // Set once the capture path has handled the lens; otherwise the plain fallback draws.
      boolean drawn = false;
      // Capture requires API 33, a hardware canvas and a View parent. Otherwise group stays null
      // and the fallback draws.
      View group = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && canvas.isHardwareAccelerated()
          && getParent() instanceof View parent ? parent : null;
      if (group != null) {
        // The capture covers the view plus captureMargin on every side. The bitmap is reallocated
        // only when that size changes.
        int cw = getWidth() + liquid.getCaptureMargin() * 2;
        int ch = getHeight() + liquid.getCaptureMargin() * 2;
        if (cw > 0 && ch > 0) {
          if (liquid.bitmap == null || liquid.bitmap.getWidth() != cw ||
              liquid.bitmap.getHeight() != ch) {
            liquid.bitmap = Bitmap.createBitmap(cw, ch, Bitmap.Config.ARGB_8888);
            liquid.bitmapCanvas = new Canvas(liquid.bitmap);
          }
          Canvas capture = liquid.bitmapCanvas;
          if (capture != null) {
            // Cleared every frame because the bitmap is reused.
            liquid.bitmap.eraseColor(0);
            int[] co = liquid.location;
            getLocationInWindow(co);
            boolean captured = true;
            int cs = capture.save();
            capture.translate(liquid.getCaptureMargin(), liquid.getCaptureMargin());
            try {
              // A RuntimeException while drawing the parent leaves captured false, and the
              // fallback draws instead. The finally block still restores the capture canvas.
              LiquidGlassCapture.drawSource(group, capture, co);
            } catch (RuntimeException e) {
              captured = false;
            } finally {
              capture.restoreToCount(cs);
            }
            if (captured) {
              drawn = true;
              // Track drawn into the capture, squashed with the press progress.
              int ts = capture.save();
              capture.translate(liquid.getCaptureMargin(), liquid.getCaptureMargin());
              // At progress 0.5 the track is scaled to 0.833 wide and 0.5 tall about the thumb
              // center. At progress 1 it is full size.
              capture.scale(0.6666667f + motion.getProgress() / 3f, motion.getProgress(),
                  thumb.centerX(), thumb.centerY());
              liquid.drawTrack(capture);
              capture.restoreToCount(ts);
              float w = thumb.width(), h = thumb.height(), radius = h / 2f;
              float capMargin = liquid.getCaptureMargin();
              if (liquid.node != null) {
                float pad = capMargin * 2;
                // The node is the thumb size plus capMargin on both sides.
                liquid.node.setPosition(0, 0, (int) (w + pad), (int) (h + pad));
                RecordingCanvas n = liquid.node.beginRecording();
                // Undo the thumb stretch so the captured content stays unscaled.
                n.scale(1f / motion.getStretchX(), 1f / motion.getStretchY(),
                    w / 2f + capMargin, h / 2f + capMargin);
                // Place the capture so the thumb lands at the node's margin offset.
                n.drawBitmap(liquid.bitmap,
                    capMargin - thumb.left - liquid.getCaptureMargin(),
                    capMargin - thumb.top - liquid.getCaptureMargin(), paint);
                liquid.node.endRecording();

                LiquidGlassOptics optics = liquid.optics;
                if (optics == null) {
                  optics = new LiquidGlassOptics(getContext());
                  liquid.optics = optics;
                }
                // Strengths scale with progress. At density 3 and progress 1, the value named
                // dispersion is 30 and goes to setRefraction, floored at 0.001. refraction is 42
                // and is passed negated as depth, and blur is 0. At progress 0.5, blur is 12.
                float dispersion = 10f * liquid.density * motion.getProgress();
                float refraction = 14f * liquid.density * motion.getProgress();
                float blur = 8f * liquid.density * (1f - motion.getProgress());
                RuntimeShader chroma = optics.chroma;
                float r = Math.min(w, h) / 2f;
                chroma.setFloatUniform("size", w, h);
                chroma.setFloatUniform("offset", -capMargin, -capMargin);
                chroma.setFloatUniform("cornerRadii", r, r, r, r);
                chroma.setFloatUniform("refractionHeight", RangesKt.coerceAtLeast(dispersion, 0.001f));
                chroma.setFloatUniform("refractionAmount", -refraction);
                chroma.setFloatUniform("chromaticAberration", 0f);
                chroma.setFloatUniform("depthEffect", 1f);
                RenderEffect fx = RenderEffect.createRuntimeShaderEffect(chroma, "content");

                // Blur fades out as the press progress grows.
                if (blur > 0.01f) {
                  RenderEffect b = RenderEffect.createBlurEffect(blur, blur, Shader.TileMode.CLAMP);
                  // The chain applies b first, so the lens shader works on the already blurred
                  // node content.
                  fx = RenderEffect.createChainEffect(fx, b);
                }
                RenderEffectApi.setRenderEffect(liquid.node, fx);

                int cid = canvas.save();
                canvas.translate(thumb.left, thumb.top);
                liquid.path.reset();
                liquid.path.addRoundRect(0f, 0f, w, h, radius, radius, Path.Direction.CW);
                // The clip keeps the lens, shadow and highlight inside the pill in thumb-local
                // coordinates. The node is drawn shifted back by capMargin, because its thumb area
                // starts at that offset.
                canvas.clipPath(liquid.path);
                int stack = canvas.save();
                canvas.translate(-capMargin, -capMargin);
                canvas.drawRenderNode(liquid.node);
                canvas.restoreToCount(stack);
                // The inner shadow width is 4 dp at full progress and 0 at rest.
                final float rim = 4f * liquid.density * motion.getProgress();

                Paint p = optics.paint;
                if (motion.getProgress() > 0f && rim > 0f) {
                  optics.innerShadow.setFloatUniform("size", w, h);
                  optics.innerShadow.setFloatUniform("radius", rim);
                  optics.innerShadow.setFloatUniform("alpha", motion.getProgress());
                  p.setShader(optics.innerShadow);
                  canvas.drawRect(0f, 0f, w, h, p);
                  p.setShader(null);
                }
                if (motion.getProgress() > 0f) {
                  r = Math.min(w, h) / 2f;
                  optics.highlight.setFloatUniform("size", w, h);
                  optics.highlight.setFloatUniform("cornerRadii", r, r, r, r);
                  optics.highlight.setFloatUniform("angle", 45f);
                  optics.highlight.setFloatUniform("falloff", 1f);
                  p.setShader(optics.highlight);
                  // Rim alpha grows with progress, reaching 96 at full progress and 48 at 0.5. The
                  // shader, alpha and style are reset afterward because optics.paint is reused
                  // every frame.
                  p.setAlpha((int) (motion.getProgress() * 96.9f));
                  p.setStyle(Paint.Style.STROKE);
                  // The stroke is a third of a dp, and the rect is inset by half that width so the
                  // stroke lies fully inside the clip.
                  p.setStrokeWidth(optics.density / 3f);
                  optics.local.set(0f, 0f, w, h);
                  optics.local.inset(p.getStrokeWidth() / 2f,
                      p.getStrokeWidth() / 2f);
                  canvas.drawRoundRect(optics.local, optics.local.height() / 2f,
                      optics.local.height() / 2f, p);
                  p.setShader(null);
                  p.setAlpha(255);
                  p.setStyle(Paint.Style.FILL);
                }
                canvas.restoreToCount(cid);
              }
            }
          }
        }
      }
      if (!drawn) {
        // Fallback: the squashed track drawn inside the thumb.
        int popped = canvas.save();
        liquid.path.reset();
        liquid.path.addRoundRect(thumb, liquid.getThumbHeight() / 2f,
            liquid.getThumbHeight() / 2f, Path.Direction.CW);
        canvas.clipPath(liquid.path);
        // This is the same squash as the capture path, drawn straight onto the view inside the
        // thumb clip.
        canvas.scale(0.6666667f + motion.getProgress() / 3f, motion.getProgress(),
            thumb.centerX(), thumb.centerY());
        liquid.drawTrack(canvas);
        canvas.restoreToCount(popped);
      }
    }
    // Opaque thumb fades out as the lens appears.
    paint.setColor(ColorUtils.setAlphaComponent(Color.WHITE,
        (int) ((1f - motion.getProgress()) * 255)));
    // Alpha is (1 − progress)·255: 127 at progress 0.5 and 0 at 1, where only the lens layers
    // remain visible.
    canvas.drawRoundRect(thumb, liquid.getThumbHeight() / 2f, liquid.getThumbHeight() / 2f, paint);

    // Undoes the stretch along with every nested save.
    canvas.restoreToCount(push);
  }

  @Override
  public final boolean onTouchEvent(MotionEvent event) {
    // With the liquid thumb disabled, the plain Slider handles touch.
    if (!liquid.enabled) return super.onTouchEvent(event);
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN -> {
        // A press starts the motion, and the parent is told not to intercept so the drag stays
        // with this slider.
        liquid.motion.down();
        ViewParent p = getParent();
        if (p != null) p.requestDisallowInterceptTouchEvent(true);
      }
      case MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
        // Up and cancel only flag the motion as releasing and let the parent intercept again.
        liquid.motion.releasing = true;
        ViewParent p = getParent();
        if (p != null) p.requestDisallowInterceptTouchEvent(false);
      }
      default -> { }
    }
    // The base slider still handles every event, so value changes and listeners behave as usual.
    // The invalidate makes the next draw step the motion.
    boolean handled = super.onTouchEvent(event);
    postInvalidateOnAnimation();
    return handled;
  }
}
