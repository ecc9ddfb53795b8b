/*
 * Paints the rim of rounded glass surfaces. The main layer is a shader highlight stroked just
 * inside the bounds. When pressed or boosted, a dark line whose alpha varies horizontally is drawn
 * first. drawDockRim picks the layers and calls strokeLine before drawHighlight, so the highlight
 * lands on top. All drawing shares two paints and one scratch rectangle owned by the instance, so
 * calls must stay on one thread, and each method puts back the shader, style and alpha it changed.
 */
package com.belnovo.diodos.design.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.RuntimeShader;
import android.graphics.Shader;

import com.belnovo.diodos.meta.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import kotlin.Triple;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.ranges.RangesKt;

/**
 * Edge highlight for liquid glass surfaces. The runtime shader is loaded from a raw resource and
 * stroked around rounded rectangles; callers own animation, sizing and invalidation.
 */
public final class ClearGlassHighlight {

  /**
   * Alpha stops for the menu line, from the ends inward. strokeLine receives each triple mirrored
   * into six colours, so both sets are darkest at the ends and faintest in the middle.
   */
  public static final Triple<Float, Float, Float> MENU_LINE_LIGHT = new Triple<>(0.25f, 0.15f, 0.09f);
  public static final Triple<Float, Float, Float> MENU_LINE_DARK = new Triple<>(0.27f, 0.10f, 0.02f);
  /**
   * Compiled once per instance and reused by every drawHighlight call.
   */
  public final RuntimeShader highlight;
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Scratch rectangle shared by every draw method and set again before each use.
   */
  public final RectF localRect = new RectF();
  public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final float density;

  public ClearGlassHighlight(Context context) {
    density = context.getResources().getDisplayMetrics().density;
    BufferedReader reader =
        new BufferedReader(
            new InputStreamReader(
                context.getResources().openRawResource(R.raw.liquid_navigation_highlight),
                StandardCharsets.UTF_8),
            8192);
    String source;
    try {
      // Reads the whole shader source. On failure the reader is closed with the error attached and
      // the error is rethrown; otherwise the reader is closed below.
      source = TextStreamsKt.readText(reader);
    } catch (Throwable error) {
      CloseableKt.closeFinally(reader, error);
      throw error;
    }
    CloseableKt.closeFinally(reader, null);
    highlight = new RuntimeShader(source);
    linePaint.setStyle(Paint.Style.STROKE);
  }

  /**
   * Draws the dock rim.
   *
   * <p>At rest, light mode gets a faint dark hairline before the shader highlight; dark mode gets
   * only the highlight. When pressed or boosted for the menu, a horizontal dark gradient is stroked
   * along the edge first, then the highlight is drawn.
   */
  public final void drawDockRim(
      Canvas canvas,
      RectF bounds,
      boolean darkMode,
      float cornerRadius,
      boolean pressed,
      boolean menuBoost) {
    if (!pressed && !menuBoost) {
      if (darkMode) {
        drawHighlight(canvas, bounds, 1f, 0.22f, 0.45f, true, cornerRadius);
        return;
      }

      paint.setStyle(Paint.Style.STROKE);
      // Draws a half-dp black hairline at alpha 0x18 (24 of 255). The rect is inset by half the
      // stroke so the line stays inside the bounds.
      paint.setStrokeWidth(density * 0.5f);
      paint.setColor(0x18000000);
      localRect.set(bounds);
      localRect.inset(paint.getStrokeWidth() / 2f, paint.getStrokeWidth() / 2f);
      // The corner radius is capped at half the shorter side, and a negative cornerRadius means a
      // full capsule. For 120x40 bounds and cornerRadius 30, the radius becomes 20.
      float radius = Math.max(Math.min(bounds.width(), bounds.height()), 0f) / 2f;
      if (cornerRadius >= 0f) radius = Math.min(cornerRadius, radius);
      canvas.drawRoundRect(localRect, radius, radius, paint);
      paint.setColor(0xffffffff);
      paint.setStyle(Paint.Style.FILL);

      drawHighlight(canvas, bounds, 1f, 0.80f, 0.90f, false, cornerRadius);
      return;
    }
    if (menuBoost) {
      // Empty or inverted bounds draw no line, but the highlight at the end still runs.
      if (!(bounds.width() <= 0f) && !(bounds.height() <= 0f)) {
        float maxRadius = Math.max(Math.min(bounds.width(), bounds.height()), 0f) / 2f;
        float radius =
            RangesKt.coerceIn(
                cornerRadius >= 0f ? Math.min(cornerRadius, maxRadius) : maxRadius,
                0f,
                Math.min(bounds.width(), bounds.height()) / 2f);
        // Fraction of the width taken by each curved end, capped at 0.4 so the inner stops stay in
        // order. For width 200 and radius 20 it is 0.1, giving stops 0, 0.025, 0.1, 0.9, 0.975 and
        // 1.
        float maxCurveRadius = Math.min(radius / bounds.width(), 0.4f);
        Triple<Float, Float, Float> menuLineStops = (darkMode ? MENU_LINE_DARK : MENU_LINE_LIGHT);
        int[] colors =
            new int[] {
              menuLineColor(menuLineStops.getFirst()),
              menuLineColor(menuLineStops.getSecond()),
              menuLineColor(menuLineStops.getThird()),
              menuLineColor(menuLineStops.getThird()),
              menuLineColor(menuLineStops.getSecond()),
              menuLineColor(menuLineStops.getFirst())
            };
        float[] stops =
            new float[] {
              0f,
              maxCurveRadius / 4f,
              maxCurveRadius,
              1f - maxCurveRadius,
              1f - maxCurveRadius / 4f,
              1f
            };
        strokeLine(canvas, bounds, radius, colors, stops);
      }
    } else if (!(bounds.width() <= 0f) && !(bounds.height() <= 0f)) {
      float maxRadius = Math.max(Math.min(bounds.width(), bounds.height()), 0f) / 2f;
      float radius =
          RangesKt.coerceIn(
              cornerRadius >= 0f ? Math.min(cornerRadius, maxRadius) : maxRadius,
              0f,
              Math.min(bounds.width(), bounds.height()) / 2f);
      // Light mode keeps some alpha in the middle of the line. Dark mode fades to fully clear
      // there but starts stronger at the ends.
      float edgeAlpha = darkMode ? 0f : 0.25f;
      float strength = darkMode ? 0.78f : 0.298f;
      float curveWidth = 0f;
      if (bounds.width() > 0f) {
        curveWidth = radius / bounds.width();
      }
      // Alpha falls off cubically from each end towards the middle; the 9 stops of the left half
      // are mirrored onto the right half.
      int[] colors = new int[18];
      float[] stops = new float[18];
      // Light-mode example: i = 0 gives alpha (int)(255 × 0.298 × 0.75) = 56 at stops 0 and 1, and
      // i = 8 gives (int)(255 × 0.298 × 0.25) = 18 at curveWidth and 1 − curveWidth. Because the
      // radius is at most half the width, curveWidth is at most 0.5 and the mirrored stops never
      // cross.
      for (int i = 0; i <= 8; i++) {
        float t = (float) i / 8;
        float falloff = 1f - t;
        int color =
            Color.argb(
                RangesKt.coerceIn(
                    (int) (255f * strength * ((0.75f - edgeAlpha) * falloff * falloff * falloff + edgeAlpha)),
                    0,
                    255),
                0,
                0,
                0);
        float stop = t * curveWidth;
        colors[i] = color;
        stops[i] = stop;
        colors[17 - i] = color;
        stops[17 - i] = 1f - stop;
      }
      strokeLine(canvas, bounds, radius, colors, stops);
    }
    drawHighlight(
        canvas, bounds, 1f, darkMode ? 0.22f : 0.80f, darkMode ? 0.45f : 0.90f, darkMode, cornerRadius);
  }

  public final void drawHighlight(
      Canvas canvas,
      RectF bounds,
      float alpha,
      float strength,
      float strokeWidth,
      boolean muted,
      float cornerRadius) {
    // A zero or negative alpha draws nothing and leaves the paint untouched.
    if (alpha <= 0f) return;
    // The shader works in the bounds' local coordinate space.
    float maxRadius = Math.max(Math.min(bounds.width(), bounds.height()), 0f) / 2f;
    if (cornerRadius < 0f) cornerRadius = maxRadius;
    cornerRadius = Math.min(cornerRadius, maxRadius);
    // The helper calls take the shader together with the local size, the clamped radius for all
    // four corners and two values chosen by muted, so these values must be settled before the
    // paint uses the shader.
    highlight.setFloatUniform("size", bounds.width(), bounds.height());
    highlight.setFloatUniform(
        "cornerRadii", cornerRadius, cornerRadius, cornerRadius, cornerRadius);
    highlight.setFloatUniform("angle", 45f);
    highlight.setFloatUniform("falloff", 1f);
    highlight.setFloatUniform("spread", muted ? 6f : 1f);
    highlight.setFloatUniform("muted", muted ? 1f : 0f);

    // Moves into the bounds' local space; restoreToCount at the end undoes this.
    int save = canvas.save();
    canvas.translate(bounds.left, bounds.top);
    paint.setShader(highlight);
    paint.setStyle(Paint.Style.STROKE);
    if (muted) {
      strength = Math.min(strength, 0.22f);
    }
    if (muted) {
      // A wider, faint band under the main rim stroke.
      paint.setAlpha(RangesKt.coerceIn((int) (strength * 255f * alpha * 0.120f), 0, 255));
      paint.setStrokeWidth(density * 1.15f);
      localRect.set(0f, 0f, bounds.width(), bounds.height());
      localRect.inset(paint.getStrokeWidth() / 2f, paint.getStrokeWidth() / 2f);
      canvas.drawRoundRect(localRect, cornerRadius, cornerRadius, paint);
    }
    paint.setAlpha(RangesKt.coerceIn((int) (strength * 255f * alpha), 0, 255));
    paint.setStrokeWidth(density * (muted ? Math.min(strokeWidth, 0.50f) : strokeWidth));
    localRect.set(0f, 0f, bounds.width(), bounds.height());
    localRect.inset(paint.getStrokeWidth() / 2f, paint.getStrokeWidth() / 2f);
    canvas.drawRoundRect(localRect, cornerRadius, cornerRadius, paint);
    // Resets the shared paint so the hairline code and later calls start from a plain fill at full
    // alpha.
    paint.setShader(null);
    paint.setStyle(Paint.Style.FILL);
    paint.setAlpha(0xff);
    canvas.restoreToCount(save);
  }

  /**
   * Truncates rather than rounds, so 0.25 gives alpha 63 and 0.09 gives 22. There is no clamping,
   * so inputs must lie in 0..1.
   */
  public static final int menuLineColor(float alpha) {
    return Color.argb((int) (alpha * 255f), 0, 0, 0);
  }

  public final void strokeLine(
      Canvas canvas, RectF bounds, float radius, int[] colors, float[] stops) {
    float strokeWidth = density * 0.67f;
    linePaint.setStrokeWidth(strokeWidth);
    // The gradient runs left to right across the bounds in canvas coordinates. It is built anew on
    // each call, so it follows the current bounds.
    linePaint.setShader(
        new LinearGradient(
            bounds.left,
            0f,
            bounds.right,
            0f,
            colors,
            stops,
            Shader.TileMode.CLAMP));
    localRect.set(bounds);
    float inset = strokeWidth / 2f;
    localRect.inset(inset, inset);
    // The radius shrinks by the same inset so the curve stays concentric with the outer rounded
    // edge. At density 3 the 2.01 px stroke is inset by 1.005 px.
    float r = Math.max(radius - inset, 0f);
    canvas.drawRoundRect(localRect, r, r, linePaint);
    linePaint.setShader(null);
  }
}
