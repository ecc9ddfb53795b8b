/*
 * Builds, at construction, the parts a glass selection indicator draws with: three runtime shaders
 * read from raw resources, two render nodes, a
 * faint blur effect and a bitmap-filtering paint. The bitmap and its canvas start null and failed
 * starts false. path and local are allocated once as scratch objects.
 */
package com.belnovo.diodos.design.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;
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

  /**
   * Draws the pressed glass thumb. content paints the control (track, resting thumb, labels) into
   * a bitmap reaching margin pixels past the control; the part under the thumb is recorded into
   * node, refracted through the lens shader by press, clipped to the thumb's round outline, and
   * topped with the inner shadow and the blurred rim highlight. When painting the content throws,
   * failed is set and nothing is drawn, so the owner falls back to its solid thumb.
   */
  public final void draw(Canvas canvas, RectF thumb, float press, Function1<? super Canvas, Unit> content) {
    int width = owner.getWidth() + margin * 2;
    int height = owner.getHeight() + margin * 2;
    if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
      bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      bitmapCanvas = new Canvas(bitmap);
    }
    bitmap.eraseColor(Color.TRANSPARENT);
    int captureCount = bitmapCanvas.save();
    bitmapCanvas.translate(margin, margin);
    try {
      content.invoke(bitmapCanvas);
    } catch (RuntimeException e) {
      failed = true;
      return;
    } finally {
      bitmapCanvas.restoreToCount(captureCount);
    }

    float w = thumb.width();
    float h = thumb.height();
    float radius = h / 2f;
    // The node reaches 20 dp past the thumb on every side, room for the refraction at the edge.
    float padding = density * 20f;
    node.setPosition(0, 0, (int) (w + padding * 2), (int) (h + padding * 2));
    Canvas recording = node.beginRecording();
    recording.drawBitmap(bitmap, padding - thumb.left - margin, padding - thumb.top - margin, paint);
    node.endRecording();
    refraction.setFloatUniform("size", w, h);
    refraction.setFloatUniform("offset", -padding, -padding);
    refraction.setFloatUniform("cornerRadii", radius, radius, radius, radius);
    refraction.setFloatUniform("refractionHeight", Math.max(5f * density * press, 0.001f));
    refraction.setFloatUniform("refractionAmount", -10f * density * press);
    refraction.setFloatUniform("depthEffect", 1f);
    refraction.setFloatUniform("chromaticAberration", 0f);
    node.setRenderEffect(RenderEffect.createRuntimeShaderEffect(refraction, "content"));

    int thumbCount = canvas.save();
    canvas.translate(thumb.left, thumb.top);
    local.set(0f, 0f, w, h);
    path.reset();
    path.addRoundRect(local, radius, radius, Path.Direction.CW);
    canvas.clipPath(path);
    int nodeCount = canvas.save();
    canvas.translate(-padding, -padding);
    canvas.drawRenderNode(node);
    canvas.restoreToCount(nodeCount);

    innerShadow.setFloatUniform("size", w, h);
    innerShadow.setFloatUniform("radius", 4f * density * press);
    innerShadow.setFloatUniform("alpha", press);
    paint.setShader(innerShadow);
    canvas.drawRect(local, paint);

    highlight.setFloatUniform("size", w, h);
    highlight.setFloatUniform("cornerRadii", radius, radius, radius, radius);
    highlight.setColorUniform("color", Color.WHITE);
    highlight.setFloatUniform("angle", 45f);
    highlightNode.setPosition(0, 0, (int) w, (int) h);
    Canvas highlightCanvas = highlightNode.beginRecording();
    paint.setShader(highlight);
    // The rim brightens with the press, up to 96 of 255.
    paint.setAlpha((int) (press * 96.9f));
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(density / 3f);
    local.inset(paint.getStrokeWidth() / 2f, paint.getStrokeWidth() / 2f);
    highlightCanvas.drawRoundRect(local, local.height() / 2f, local.height() / 2f, paint);
    highlightNode.endRecording();
    highlightNode.setRenderEffect(highlightBlur);
    canvas.drawRenderNode(highlightNode);
    // The shared paint goes back to an opaque fill without a shader for the next frame.
    paint.setShader(null);
    paint.setAlpha(255);
    paint.setStyle(Paint.Style.FILL);
    canvas.restoreToCount(thumbCount);
  }

}
