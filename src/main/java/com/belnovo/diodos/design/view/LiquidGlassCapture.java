/*
 * Paints what lies behind a view. It walks from the source up to the root, draws each ancestor's
 * background at its window offset from the target, and then draws the source itself.
 */
package com.belnovo.diodos.design.view;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;

import kotlin.ResultMergedKt;

/** Draws a source view, with the backgrounds of its ancestors, into a capture canvas. */
public abstract class LiquidGlassCapture {

  /**
   * Static scratch list shared by every call, so drawSource calls must not overlap or nest.
   */
  public static final ArrayList<View> ancestors = new ArrayList<>();

  public static final int[] sourceLocation = new int[2];

  /**
   * Draws the backgrounds of {@code source}'s ancestors, outermost first, and then {@code source}
   * itself into {@code canvas}, positioned relative to {@code targetOnWindow}. Ancestors contribute
   * only their background drawables, never a full draw.
   */
  public static void drawSource(View source, Canvas canvas, int[] targetOnWindow) {
    ancestors.clear();
    for (View v = source; v != null; ) {
      ancestors.add(v);
      ViewParent parent = v.getParent();
      v = parent instanceof View ? (View) parent : null;
    }
    // Stops before index 0, which is the source itself; the source is drawn in full afterwards.
    for (int i = ancestors.size() - 1; i > 0; i--) {
      View ancestor = ancestors.get(i);
      Drawable background = ancestor.getBackground();
      if (background != null) {
        ancestor.getLocationInWindow(sourceLocation);
        int save = canvas.save();
        // Example: an ancestor at window position (0, 100) and a target at (20, 300) give a
        // translation of (−20, −200).
        canvas.translate(
            sourceLocation[0] - targetOnWindow[0], sourceLocation[1] - targetOnWindow[1]);
        background.draw(canvas);
        canvas.restoreToCount(save);
      }
    }

    source.getLocationInWindow(sourceLocation);
    // This translation is not restored, so the canvas is still offset when the method returns.
    canvas.translate(sourceLocation[0] - targetOnWindow[0], sourceLocation[1] - targetOnWindow[1]);
    // Flag the capture while the source draws; the previous value is restored afterwards.
    boolean previous = ResultMergedKt.getCapturing();
    ResultMergedKt.setCapturing(true);
    try {
      source.draw(canvas);
    } finally {
      ResultMergedKt.setCapturing(previous);
    }
    // Clearing drops the static references, so finished captures do not keep views alive.
    ancestors.clear();
  }
}
