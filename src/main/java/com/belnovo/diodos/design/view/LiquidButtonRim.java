/*
 * Holds the state for one of two unrelated jobs, chosen by the constructor. As an image pan/zoom
 * controller it owns a matrix and two gesture detectors and keeps the zoom and pan offsets.
 * clampOffsets bounds those offsets, applyMatrix turns them into the image matrix, and
 * _access$emit reports them. As a liquid button rim it loads and compiles a shader and allocates
 * paints, a path and a rectangle.
 */
package com.belnovo.diodos.design.view;

import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RenderNode;
import android.graphics.RectF;
import android.graphics.RuntimeShader;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belnovo.diodos.meta.R;
import com.belnovo.diodos.view.GlobeRouteViewDoubleTapDetector;
import com.belnovo.diodos.view.GlobeRouteViewScaleListener;
import com.belnovo.diodos.view.SharedTouchListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.ranges.RangesKt;

/**
 * Holder with two uses. The {@link ImageView} constructor makes it a pan/zoom controller for an
 * image shown through a matrix; the {@link ViewGroup} constructor holds the rim shader and drawing
 * resources of a liquid button. The fields are typed as {@code Object} because each use keeps
 * different objects in them.
 */
public final class LiquidButtonRim {

  public float density;
  public final Object shader;
  public final Object node;
  public Object paint;
  public final Object plus;
  public final Object path;
  public final Object rect;
  public float recordedWidth;
  public float recordedHeight;

  /**
   * Pan/zoom controller: {@code shader} is the image view, {@code paint} the bitmap, {@code plus}
   * the image matrix, {@code density} the zoom factor and {@code recordedWidth}/{@code
   * recordedHeight} the pan offsets as fractions of the view size.
   */
  public LiquidButtonRim(ImageView image, Function2<Float, Float, Unit> listener) {
    shader = image;
    node = listener;
    // A zoom of 1 means the bitmap exactly covers the view with no extra magnification.
    density = 1f;
    plus = new Matrix();
    // In this mode path and rect hold a ScaleGestureDetector and a GestureDetector, each built
    // with a callback that is given this controller.
    path = new ScaleGestureDetector(image.getContext(), new GlobeRouteViewScaleListener(this, 1));
    rect = new GestureDetector(image.getContext(), new GlobeRouteViewDoubleTapDetector(this, 1));
    image.setScaleType(ImageView.ScaleType.MATRIX);
    image.setClickable(true);
    image.setFocusable(true);
    image.setOnTouchListener(new SharedTouchListener(0, this));
  }

  /** Reports the pan offsets to the listener, which reads the zoom from this controller. */
  public static final void _access$emit(LiquidButtonRim rim) {
    Float offsetX = rim.recordedWidth;
    Float offsetY = rim.recordedHeight;
    ((Function2<Float, Float, Unit>) rim.node).invoke(offsetX, offsetY);
  }

  /** Scales the bitmap to cover the view, centred horizontally and top-aligned, then pans it. */
  public void applyMatrix() {
    Bitmap bitmap = (Bitmap) paint;
    // In this mode paint holds the bitmap; it is null until one is assigned, and then nothing
    // changes.
    if (bitmap == null) {
      return;
    }
    ImageView image = (ImageView) shader;
    int width = image.getWidth();
    int height = image.getHeight();
    // Before layout the view size is 0, and a zero bitmap side would make the scale infinite, so
    // both cases leave the matrix as it was.
    if (width > 0 && height > 0 && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
      float viewWidth = width;
      float viewHeight = height;
      // The scale is the cover scale times the zoom. Example: a 1080x1920 view and a 1000x1000
      // bitmap give max(1.08, 1.92) = 1.92 at zoom 1. That makes a 1920x1920 image with left =
      // (1080 − 1920) / 2 = −420 and top 0.
      float scale =
          Math.max(viewWidth / bitmap.getWidth(), viewHeight / bitmap.getHeight()) * density;
      float left = (viewWidth - bitmap.getWidth() * scale) / 2f;
      // Offsets are fractions of the view size, so 0.1 on a 1080 px wide view shifts the image by
      // 108 px.
      float dx = recordedWidth * viewWidth;
      float dy = recordedHeight * viewHeight;
      Matrix matrix = (Matrix) plus;
      matrix.reset();
      matrix.setScale(scale, scale);
      matrix.postTranslate(left + dx, dy);
      image.setImageMatrix(matrix);
    }
  }

  /** Keeps the pan offsets within the area where the scaled bitmap still covers the view. */
  public void clampOffsets() {
    Bitmap bitmap = (Bitmap) paint;
    if (bitmap == null) {
      return;
    }
    ImageView image = (ImageView) shader;
    float viewWidth = image.getWidth();
    float viewHeight = image.getHeight();
    if (!(viewWidth <= 0f)
        && !(viewHeight <= 0f)
        && bitmap.getWidth() > 0
        && bitmap.getHeight() > 0) {
      float scale =
          Math.max(viewWidth / bitmap.getWidth(), viewHeight / bitmap.getHeight()) * density;
      float scaledWidth = bitmap.getWidth() * scale;
      float scaledHeight = bitmap.getHeight() * scale;
      // Horizontal slack is split evenly because the image is centred. In the example above
      // overflowX is 420, so recordedWidth is kept within ±0.389.
      float overflowX = Math.max((scaledWidth - viewWidth) / 2f, 0f);
      float limitX = viewWidth > 0f ? overflowX / viewWidth : 0f;
      recordedWidth = RangesKt.coerceIn(recordedWidth, -limitX, limitX);
      // The image is top-aligned, so it can only move up, and the offset ranges from
      // −overflow/height to 0. In the example the overflow is 0, which pins recordedHeight at 0.
      // At zoom 2 the overflow is 1920 px, which allows offsets down to −1.
      float overflowY = Math.max(scaledHeight - viewHeight, 0f);
      float minY = viewHeight > 0f ? -overflowY / viewHeight : 0f;
      recordedHeight = RangesKt.coerceIn(recordedHeight, minY, 0f);
    }
  }

  /** Rim resources for a liquid button; the recorded size starts unset. */
  public LiquidButtonRim(ViewGroup overlay) {
    density = overlay.getResources().getDisplayMetrics().density;
    BufferedReader reader =
        new BufferedReader(
            new InputStreamReader(
                overlay.getResources().openRawResource(R.raw.design_liquid_button_highlight),
                StandardCharsets.UTF_8),
            8192);
    String source;
    try {
      source = TextStreamsKt.readText(reader);
    } catch (Throwable error) {
      CloseableKt.closeFinally(reader, error);
      throw error;
    }
    CloseableKt.closeFinally(reader, null);

    shader = new RuntimeShader(source);
    node = new RenderNode("liquidButtonRim");
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint additive = new Paint();
    // BlendMode.PLUS adds source and destination colours, so anything this paint draws only
    // brightens the pixels beneath.
    additive.setBlendMode(BlendMode.PLUS);
    plus = additive;
    path = new Path();
    rect = new RectF();
    // NaN compares unequal to every float, itself included, so no real size matches these values
    // until they are overwritten.
    recordedWidth = Float.NaN;
    recordedHeight = Float.NaN;
  }
}
