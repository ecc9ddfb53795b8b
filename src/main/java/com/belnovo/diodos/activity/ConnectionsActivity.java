/*
 * Hosts a single ConnectionsFragment as the whole screen and keeps the activity in step with the
 * app's theme and scale settings. attachBaseContext wraps the context with language and UI scale.
 * onCreate applies the theme, records the current dark-mode value and sets up the system bars.
 * While resumed the activity listens for theme changes. On resume, and on each callback, it
 * recreates itself when dark mode differs from the value last applied. onStart recreates it when
 * the scale changed.
 */
package com.belnovo.diodos.activity;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.transition.PathMotionMerged;

import com.belnovo.diodos.fragment.ConnectionsFragment;
import com.belnovo.diodos.util.ThemeManager;
import com.belnovo.diodos.util.ThemeManager.OnThemeChangeListener;

import kotlin.ResultMergedKt;
import kotlin.io.ByteStreamsMergedKt;

public final class ConnectionsActivity extends AppCompatActivity
    implements OnThemeChangeListener {
  /**
   * Stays null until onCreate, so the first comparison only records a value and does not recreate.
   */
  private Boolean lastAppliedIsDark;

  /**
   * Returns true only when recreate was called. Example: last false and now true stores true, then
   * recreates.
   */
  private final boolean recreateIfThemeChanged() {
    boolean newIsDark = ThemeManager.getCurrentIsDarkMode(this);
    Boolean lastApplied = this.lastAppliedIsDark;
    if (lastApplied != null && !lastApplied.equals(newIsDark)) {
      this.lastAppliedIsDark = newIsDark;
      recreate();
      return true;
    }
    this.lastAppliedIsDark = newIsDark;
    return false;
  }

  private final void setupImmersiveStatusBar() {
    PathMotionMerged.setAllowForceDarkCompat(getWindow());
    PathMotionMerged.setSystemBarsTranslucentCompat(getWindow());
    getWindow().setStatusBarColor(0);
    getWindow().setNavigationBarColor(ResultMergedKt.resolveThemedColor(this, android.R.attr.navigationBarColor));
    ThemeManager.updateSystemBars(this, ThemeManager.resourcesAreDark(this));
  }

  @Override
  public void attachBaseContext(Context base) {
    if (base == null) {
      super.attachBaseContext(null);
      return;
    }
    // The wrappers are applied only to a non-null context; a null context is passed straight to
    // super.
    super.attachBaseContext(ByteStreamsMergedKt.applyUiScaleCompatible(ByteStreamsMergedKt.applyLanguageCompatible(base)));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The theme is prepared before super.onCreate so that views created during super see it.
    ThemeManager.prepareActivityTheme(this);
    super.onCreate(savedInstanceState);
    ThemeManager.initializeTheme(this);
    this.lastAppliedIsDark = ThemeManager.getCurrentIsDarkMode(this);
    setupImmersiveStatusBar();
    // Runs only on a fresh start. After recreation the fragment manager restores the fragment, so
    // adding it again would stack a duplicate.
    if (savedInstanceState == null) {
      FragmentManager fm = getSupportFragmentManager();
      FragmentTransaction transaction = fm.beginTransaction();
      ConnectionsFragment fragment = new ConnectionsFragment();
      Bundle args = new Bundle();
      args.putBoolean("hosted_in_main", false);
      fragment.setArguments(args);
      transaction.replace(android.R.id.content, fragment, null);
      transaction.commit();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // The listener is registered only between onResume and onPause. A change made while paused is
    // caught by the comparison in onResume.
    ThemeManager.removeThemeChangeListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    ThemeManager.addThemeChangeListener(this);
    this.recreateIfThemeChanged();
  }

  @Override
  public void onStart() {
    super.onStart();
    // Scale is checked on every start, so returning from a settings change rebuilds the activity
    // with the new scale.
    if (ByteStreamsMergedKt.shouldRecreateForScaleChange(this)) {
      this.recreate();
    }
  }

  @Override
  public void onThemeChanged(boolean isDarkMode) {
    // The new value is recorded before recreating, so a later onResume on this instance sees no
    // mismatch.
    this.lastAppliedIsDark = isDarkMode;
    this.recreate();
  }
}
