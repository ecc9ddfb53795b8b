/*
 * Hosts a single MediaTestFragment as the whole screen and follows the app's theme, language and
 * scale settings. The launching intent's auto_start_test flag is forwarded into the fragment
 * arguments. attachBaseContext wraps the context. onCreate prepares the theme, records dark mode
 * and sets up transparent system bars. While resumed the activity listens for theme changes. It
 * recreates when dark mode differs from the recorded value, or when the scale changed on start.
 */
package com.belnovo.diodos.activity;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.transition.PathMotionMerged;

import com.belnovo.diodos.fragment.MediaTestFragment;
import com.belnovo.diodos.util.ThemeManager;
import com.belnovo.diodos.util.ThemeManager.OnThemeChangeListener;

import kotlin.ResultMergedKt;
import kotlin.io.ByteStreamsMergedKt;

public final class MediaTestActivity extends AppCompatActivity
    implements OnThemeChangeListener {
  /**
   * Dark-mode value last applied; null until onCreate, and null means the first check only records
   * a value.
   */
  public Boolean lastAppliedIsDark;

  @Override
  public final void attachBaseContext(Context base) {
    if (base == null) {
      super.attachBaseContext(null);
      return;
    }
    // A null base context skips the language and scale wrappers and goes straight to super.
    super.attachBaseContext(ByteStreamsMergedKt.applyUiScaleCompatible(ByteStreamsMergedKt.applyLanguageCompatible(base)));
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    // The theme must be prepared before super.onCreate so that it affects views created there.
    ThemeManager.prepareActivityTheme(this);
    super.onCreate(savedInstanceState);
    ThemeManager.initializeTheme(this);
    this.lastAppliedIsDark = ThemeManager.getCurrentIsDarkMode(this);
    PathMotionMerged.setAllowForceDarkCompat(getWindow());
    PathMotionMerged.setSystemBarsTranslucentCompat(getWindow());
    getWindow().setStatusBarColor(0);
    getWindow().setNavigationBarColor(ResultMergedKt.resolveThemedColor(this, android.R.attr.navigationBarColor));
    ThemeManager.updateSystemBars(this, ThemeManager.resourcesAreDark(this));
    // Only on a fresh start; after recreation the restored fragment keeps its original arguments.
    if (savedInstanceState == null) {
      FragmentManager fm = getSupportFragmentManager();
      FragmentTransaction transaction = fm.beginTransaction();
      // Defaults to false when the intent has no such extra.
      boolean autoStartTest = getIntent().getBooleanExtra("auto_start_test", false);
      MediaTestFragment fragment = new MediaTestFragment();
      Bundle args = new Bundle();
      args.putBoolean("hosted_in_main", false);
      args.putBoolean("auto_start_test", autoStartTest);
      fragment.setArguments(args);
      transaction.replace(android.R.id.content, fragment, null);
      transaction.commit();
    }
  }

  @Override
  public final void onPause() {
    super.onPause();
    // The listener is active only while resumed; a change made while paused is caught by the
    // comparison in onResume.
    ThemeManager.removeThemeChangeListener(this);
  }

  @Override
  public final void onResume() {
    super.onResume();
    ThemeManager.addThemeChangeListener(this);
    boolean newIsDark = ThemeManager.getCurrentIsDarkMode(this);
    Boolean lastApplied = this.lastAppliedIsDark;
    // Example: recorded false and now true stores true, then recreates; otherwise it only stores
    // the new value.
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
    // A changed UI scale setting rebuilds the activity each time it starts.
    if (ByteStreamsMergedKt.shouldRecreateForScaleChange(this)) {
      this.recreate();
    }
  }

  @Override
  public final void onThemeChanged(boolean isDarkMode) {
    // Records the value first so that this instance's next onResume sees no mismatch.
    this.lastAppliedIsDark = isDarkMode;
    this.recreate();
  }
}
