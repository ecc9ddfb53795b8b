/*
 * Hosts a single JsScriptManagerFragment as the whole screen and follows the app's theme, language
 * and scale settings. attachBaseContext wraps the context with language and UI scale. onCreate
 * prepares the theme, records the dark-mode value and sets up translucent system bars. While
 * resumed the activity listens for theme changes. onResume and the callback recreate it when dark
 * mode no longer matches the recorded value. onStart recreates it after a scale change.
 */
package com.belnovo.diodos.activity;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.transition.PathMotionMerged;

import com.belnovo.diodos.fragment.JsScriptManagerFragment;
import com.belnovo.diodos.util.ThemeManager;
import com.belnovo.diodos.util.ThemeManager.OnThemeChangeListener;

import kotlin.ResultMergedKt;
import kotlin.io.ByteStreamsMergedKt;

public final class JsScriptManagerActivity extends AppCompatActivity
    implements OnThemeChangeListener {
  /**
   * Holds the dark-mode value last applied; null before onCreate, and null means nothing to
   * compare against.
   */
  public Boolean lastAppliedIsDark;

  @Override
  public final void attachBaseContext(Context base) {
    if (base == null) {
      super.attachBaseContext(null);
      return;
    }
    super.attachBaseContext(ByteStreamsMergedKt.applyUiScaleCompatible(ByteStreamsMergedKt.applyLanguageCompatible(base)));
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    // prepareActivityTheme must run before super.onCreate so that views inflated during super use
    // the right theme.
    ThemeManager.prepareActivityTheme(this);
    super.onCreate(savedInstanceState);
    ThemeManager.initializeTheme(this);
    this.lastAppliedIsDark = ThemeManager.getCurrentIsDarkMode(this);
    PathMotionMerged.setAllowForceDarkCompat(getWindow());
    // The status bar is fully transparent, while the navigation bar takes the themed
    // navigationBarColor attribute.
    PathMotionMerged.setSystemBarsTranslucentCompat(getWindow());
    getWindow().setStatusBarColor(0);
    getWindow().setNavigationBarColor(ResultMergedKt.resolveThemedColor(this, android.R.attr.navigationBarColor));
    ThemeManager.updateSystemBars(this, ThemeManager.resourcesAreDark(this));
    // The fragment is added only on a fresh start, since after recreation the fragment manager
    // restores it.
    if (savedInstanceState == null) {
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      JsScriptManagerFragment fragment = new JsScriptManagerFragment();
      Bundle args = new Bundle();
      args.putBoolean("hosted_in_main", false);
      fragment.setArguments(args);
      transaction.replace(android.R.id.content, fragment, null);
      transaction.commit();
    }
  }

  @Override
  public final void onPause() {
    super.onPause();
    // Removing the listener here keeps callbacks away from a paused activity; onResume re-checks
    // instead.
    ThemeManager.removeThemeChangeListener(this);
  }

  @Override
  public final void onResume() {
    super.onResume();
    ThemeManager.addThemeChangeListener(this);
    boolean newIsDark = ThemeManager.getCurrentIsDarkMode(this);
    Boolean lastApplied = this.lastAppliedIsDark;
    // Example: recorded true and now false stores false, then recreates. Equal values or a null
    // record only store the new value.
    if (lastApplied != null && !lastApplied.equals(newIsDark)) {
      this.lastAppliedIsDark = newIsDark;
      this.recreate();
    } else {
      this.lastAppliedIsDark = newIsDark;
    }
  }

  @Override
  public final void onStart() {
    super.onStart();
    // Checked on every start so that a changed UI scale setting takes effect after returning to
    // this screen.
    if (ByteStreamsMergedKt.shouldRecreateForScaleChange(this)) {
      this.recreate();
    }
  }

  @Override
  public final void onThemeChanged(boolean isDarkMode) {
    // Records the value before recreating, so this instance's next onResume finds no mismatch.
    this.lastAppliedIsDark = isDarkMode;
    this.recreate();
  }
}
