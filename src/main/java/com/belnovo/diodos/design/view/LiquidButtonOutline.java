/*
 * Outline provider that reads the view's current size each time getOutline is called, so the shape
 * follows resizes.
 */
package com.belnovo.diodos.design.view;

import android.graphics.Outline;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Rounded outline: kind 0 is a capsule (corner radius of half the height), any other kind a
 * rectangle with 8dp corners.
 */
public final class LiquidButtonOutline extends ViewOutlineProvider {

  public final int kind;

  public LiquidButtonOutline(int kind) {
    this.kind = kind;
  }

  @Override
  public final void getOutline(View view, Outline outline) {
    switch (kind) {
      case 0 -> {
        // Example: a view 48 px tall gets a 24 px radius, which makes the ends fully round.
        float cornerRadius = view.getHeight() / 2f;
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
        return;
      }
      default -> {
        // Converts 8 dp to pixels with the display density; at density 3 this is 24 px.
        float cornerRadius =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                8f,
                view.getContext().getResources().getDisplayMetrics());
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
      }
    }
  }
}
