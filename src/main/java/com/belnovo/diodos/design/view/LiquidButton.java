/*
 * Frame layout drawn as a capsule-clipped button. Its drawing and touch handling switch on the
 * material's enabled flag, which is read on every draw and every touch event. The material's
 * attach and detach are tied to the window lifecycle.
 */
package com.belnovo.diodos.design.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import kotlin.Unit;

/**
 * Liquid glass button. While the liquid material is enabled it draws the button and handles its
 * touches; otherwise the regular view drawing is used with the rim drawn on top.
 */
public final class LiquidButton extends FrameLayout {

  public final LiquidButtonMaterial liquid = new LiquidButtonMaterial(this, true, null, null);

  public LiquidButton(Context context, AttributeSet attrs) {
    super(context, attrs);

    setClickable(true);
    setFocusable(true);
    setClipToOutline(true);
    // Kind 0 gives a capsule outline, and clipToOutline clips the button and its children to that
    // shape.
    setOutlineProvider(new LiquidButtonOutline(0));
  }

  @Override
  public final void draw(Canvas canvas) {
    if (!liquid.enabled) {
      super.draw(canvas);
      liquid.drawRim(canvas);
    } else {
      liquid.draw(canvas,
          contentCanvas -> {
            // Only the children are drawn through the lambda, into whatever canvas the material
            // supplies. The view's own background is not drawn on this path.
            dispatchDraw(contentCanvas);
            return Unit.INSTANCE;
          });
    }
  }

  public final LiquidButtonMaterial getLiquid$design_pbMetaRelease() {
    return liquid;
  }

  @Override
  public final void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Attach runs after super and detach runs before it, so the material is active only while the
    // view is in a window.
    liquid.attach();
  }

  @Override
  public final void onDetachedFromWindow() {
    liquid.detach();
    super.onDetachedFromWindow();
  }

  @Override
  public final boolean onTouchEvent(MotionEvent event) {
    return liquid.enabled ? liquid.onTouchEvent(event) : super.onTouchEvent(event);
  }
}
