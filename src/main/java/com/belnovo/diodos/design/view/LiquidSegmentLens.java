/*
 * Builds, at construction, the parts a glass selection indicator draws with: three runtime shaders
 * read from raw resources, two render nodes, a
 * faint blur effect and a bitmap-filtering paint. The bitmap and its canvas start null and failed
 * starts false. path and local are allocated once as scratch objects.
 */
package com.belnovo.diodos.design.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.RuntimeShader;
import android.graphics.Shader;

import com.belnovo.diodos.meta.R;
import com.belnovo.diodos.view.usage.PillSegmentedControl;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;

/**
 * Liquid glass selection indicator for {@link PillSegmentedControl}: shaders, render nodes
 * and capture buffers for the lens.
 */
public final class LiquidSegmentLens {

  public final PillSegmentedControl owner;
  public final float density;
  /** Capture margin around the control. */
  public final int margin;

  public final RuntimeShader refraction; // lens refraction with RGB dispersion
  public final RuntimeShader highlight; // specular rim light
  public final RuntimeShader innerShadow; // thin inner depth shadow
  public final RenderNode node;
  public final RenderNode highlightNode;
  public final RenderEffect highlightBlur;
  public Bitmap bitmap;
  public Canvas bitmapCanvas;
  public final Paint paint;
  public final Path path = new Path();
  public boolean failed;
  public final RectF local = new RectF();

  public LiquidSegmentLens(PillSegmentedControl owner) {
    this.owner = owner;
    density = owner.getResources().getDisplayMetrics().density;
    // This is 24 dp truncated to whole pixels: density 2.75 gives 66 and density 1.5 gives 36.
    margin = (int) (24f * density);
    refraction = shader(R.raw.design_liquid_switch_lens);
    highlight = shader(R.raw.design_liquid_switch_highlight);
    innerShadow = shader(R.raw.design_liquid_switch_inner_shadow);
    node = new RenderNode("liquidLens");
    highlightNode = new RenderNode("liquidHighlight");
    {
      // The blur radius is a quarter dp, so 0.75 px at density 3. CLAMP repeats the edge pixels
      // instead of blurring in transparency.
      float d = density / 4f;
      highlightBlur = RenderEffect.createBlurEffect(d, d, Shader.TileMode.CLAMP);
    }
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Filtering smooths bitmaps drawn scaled or at fractional offsets.
    p.setFilterBitmap(true);
    paint = p;
  }

  /**
   * Reads the resource as UTF-8 text and closes the reader on both paths, attaching the failure
   * when reading throws. It then builds the shader from that text. owner must already be set.
   */
  public final RuntimeShader shader(int res) {
    BufferedReader r = new BufferedReader(new InputStreamReader(
        owner.getResources().openRawResource(res), Charsets.UTF_8));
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
