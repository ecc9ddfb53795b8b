/*
 * Full-screen host for AiAgentFragment. The base context is wrapped first with language and then
 * with UI scale. onCreate prepares the theme before super.onCreate, sets up the window bars, and
 * adds the fragment only on a fresh start, with hosted_in_main set to false. lastAppliedIsDark
 * records the mode the UI was built with. The theme listener is registered only between onResume
 * and onPause, so a change made while paused is caught by the comparison in onResume and leads to
 * recreate; onStart also recreates when the scale has changed.
 */
package com.belnovo.diodos.agent;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.transition.PathMotionMerged;

import com.belnovo.diodos.util.ThemeManager;
import com.belnovo.diodos.util.ThemeManager.OnThemeChangeListener;

import kotlin.ResultMergedKt;
import kotlin.io.ByteStreamsMergedKt;

/**
 * AI Agent 全屏宿主,承载 [AiAgentFragment]; 主题切换或缩放变化时重建.
 */
public final class AiAgentActivity extends AppCompatActivity implements OnThemeChangeListener {
    /**
     * Stays null until onCreate stores the mode; while it is null, onResume skips the mismatch
     * check.
     */
    public Boolean lastAppliedIsDark = null;

    @Override
    public void attachBaseContext(Context base) {
        // base 为 null 时直接交给 super, 不应用语言/缩放
        if (base == null) {
            super.attachBaseContext(null);
            return;
        }
        // Scale wraps the already localized context, so it is applied on top of the language
        // change.
        super.attachBaseContext(ByteStreamsMergedKt.applyUiScaleCompatible(ByteStreamsMergedKt.applyLanguageCompatible(base)));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ThemeManager.handleConfigurationChanged(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Theme preparation is ordered before super.onCreate, and initialization after it.
        ThemeManager.prepareActivityTheme(this);
        super.onCreate(savedInstanceState);
        ThemeManager.initializeTheme(this);
        this.lastAppliedIsDark = Boolean.valueOf(ThemeManager.getCurrentIsDarkMode(this));

        PathMotionMerged.setAllowForceDarkCompat(getWindow());
        PathMotionMerged.setSystemBarsTranslucentCompat(getWindow());

        // A colour of 0 is fully transparent.
        getWindow().setStatusBarColor(0);
        getWindow().setNavigationBarColor(ResultMergedKt.resolveThemedColor(this, android.R.attr.navigationBarColor));
        ThemeManager.updateSystemBars(this, ThemeManager.resourcesAreDark(this));

        // After recreate or a state restore the FragmentManager brings back the existing fragment,
        // so adding another here would stack a second copy.
        if (savedInstanceState == null) {
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            supportFragmentManager.getClass();
            FragmentTransaction backStackRecord = supportFragmentManager.beginTransaction();
            Fragment agentFragment = new AiAgentFragment();
            Bundle arguments = new Bundle();
            arguments.putBoolean("hosted_in_main", false);
            agentFragment.setArguments(arguments);
            backStackRecord.replace(android.R.id.content, agentFragment, null);
            backStackRecord.commit();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is dropped while paused; onResume makes up for any change missed in that
        // time.
        ThemeManager.removeThemeChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        ThemeManager.addThemeChangeListener(this);
        boolean darkModeNow = ThemeManager.getCurrentIsDarkMode(this);
        Boolean lastApplied = this.lastAppliedIsDark;
        // Example: the UI was built light (false) and the user switches to dark while the screen
        // is paused. darkModeNow is then true, which does not match, so the new mode is stored and
        // the activity recreates. Both branches store the current mode.
        if (lastApplied != null && !lastApplied.equals(darkModeNow)) {
            this.lastAppliedIsDark = darkModeNow;
            recreate();
        } else {
            this.lastAppliedIsDark = darkModeNow;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Recreates only when the helper reports that the UI scale differs from the one this
        // activity was built with.
        if (ByteStreamsMergedKt.shouldRecreateForScaleChange(this)) {
            recreate();
        }
    }

    @Override
    public void onThemeChanged(boolean isDarkMode) {
        // The new mode is stored before recreate, so the field matches the mode being applied.
        this.lastAppliedIsDark = Boolean.valueOf(isDarkMode);
        recreate();
    }
}
