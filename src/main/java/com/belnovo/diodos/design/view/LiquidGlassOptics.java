/*
 * Loads runtime shader programs from raw resources at construction and keeps them with the display
 * density, an antialiased paint and a scratch rectangle. A caller sets each shader's uniforms and
 * draws a refracting lens with a rim light and an inner shadow. The constructor calls shader(),
 * which needs context to be assigned first.
 */
package com.belnovo.diodos.design.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.RuntimeShader;
import android.os.Build;

import com.belnovo.diodos.meta.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;

/**
 * Runtime shaders and paint for the liquid glass thumb optics.
 */
public final class LiquidGlassOptics {
  public final Context context;
  /** Display density. */
  public final float density;
  public final RuntimeShader chroma; // lens refraction with RGB dispersion
  public final RuntimeShader highlight; // specular rim light
  public final RuntimeShader innerShadow; // thin inner depth shadow

  public final Paint paint;
  public final RectF local = new RectF();

  public LiquidGlassOptics(Context context) {
    // Must be assigned before any shader() call below, because shader() reads resources through
    // this context.
    this.context = context;
    density = context.getResources().getDisplayMetrics().density;
    shader(R.raw.design_liquid_glass_lens);
    chroma = shader(R.raw.design_liquid_switch_lens);
    highlight = shader(R.raw.design_liquid_switch_highlight);
    innerShadow = shader(R.raw.design_liquid_switch_inner_shadow);
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      new PorterDuffXfermode(PorterDuff.Mode.ADD);
    }
  }

  /**
   * Reads the whole resource as UTF-8 text and compiles it into a RuntimeShader. If
   * reading throws, the reader is closed with that failure attached and the failure is rethrown.
   * On success the reader is closed before the shader is built, so the stream never outlives this
   * call.
   */
  public final RuntimeShader shader(int res) {
    BufferedReader r = new BufferedReader(
        new InputStreamReader(context.getResources().openRawResource(res), Charsets.UTF_8));
    String src;
    try {
      src = TextStreamsKt.readText(r);
    } catch (Throwable e) {
      CloseableKt.closeFinally(r, e);
      throw e;
    }
    CloseableKt.closeFinally(r, null);
    return new RuntimeShader(src);
  }

}
