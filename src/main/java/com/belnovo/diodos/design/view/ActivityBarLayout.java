/*
 * Frame layout for an activity bar. Its background follows the night-mode setting and is set again
 * on every configuration change. Once it is attached, it removes ripple drawables from itself and
 * from every descendant. It consumes every touch event that reaches it, whether or not a child
 * handled the event.
 */
package com.belnovo.diodos.design.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

public final class ActivityBarLayout extends FrameLayout {
  public ActivityBarLayout(Context context, AttributeSet attrs) {
    super(context, attrs, 0, 0);
    setAlpha(1.0f);
    setupThemeAdaptiveBackground();
  }

  public static void clearNativeRippleFeedback(View view) {
    // Strip ripple backgrounds and foregrounds from this view and all of its descendants.
    if (view.getBackground() instanceof RippleDrawable) {
      view.setBackground(null);
    }
    // View.getForeground exists only from API 23 (M), hence the version check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        && view.getForeground() instanceof RippleDrawable) {
      view.setForeground(null);
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0, n = group.getChildCount(); i < n; i++) {
        clearNativeRippleFeedback(group.getChildAt(i));
      }
    }
  }

  @Override
  public final boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
    // The children's result is ignored, and returning true keeps the whole gesture in this layout,
    // so nothing beneath the bar receives it.
    super.dispatchTouchEvent(ev);
    return true;
  }

  @Override
  public final void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Running on attach means inflated children are already in place and are stripped as well.
    clearNativeRippleFeedback(this);
  }

  @Override
  public final void onConfigurationChanged(@NonNull Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    setupThemeAdaptiveBackground();
  }

  public final void setupThemeAdaptiveBackground() {
    int uiMode = getContext().getResources().getConfiguration().uiMode;
    // Only the night bits of uiMode are compared, so other mode flags do not affect the choice.
    boolean isNightMode =
        (uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
            == android.content.res.Configuration.UI_MODE_NIGHT_YES;

    if (isNightMode) {
      setBackgroundColor(Color.parseColor("#1C1C1E"));
    } else {
      setBackgroundColor(Color.WHITE);
    }
  }
}
