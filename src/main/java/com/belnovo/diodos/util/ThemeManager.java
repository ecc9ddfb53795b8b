/*
 * Decides between the light and the dark theme and keeps screens in step with that choice. The
 * dark-mode setting is UiStore.darkMode (Auto follows the system's night mode); the AppCompat
 * default night mode mirrors it, and activities get DiodosTheme or DiodosTheme.Dark. The dark
 * value each activity was built with is remembered, so recreateIfThemeChanged rebuilds only
 * screens that no longer match. switchTheme and switchThemeColor tell every registered
 * OnThemeChangeListener; listeners are held between the callers' add and remove calls. Written in
 * Java so the listener's default method is a real interface default for every implementer.
 */
package com.belnovo.diodos.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.Window;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.belnovo.diodos.meta.R;
import com.belnovo.diodos.store.UiStore;
import com.belnovo.diodos.store.model.DarkMode;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ThemeManager {

    /** Told when the dark mode or the theme colour changes; the default does nothing. */
    public interface OnThemeChangeListener {
        default void onThemeChanged(boolean isDarkMode) {
        }
    }

    private static final CopyOnWriteArrayList<OnThemeChangeListener> listeners = new CopyOnWriteArrayList<>();

    /** Dark value each living activity was themed with. */
    private static final Map<Activity, Boolean> appliedDark = new WeakHashMap<>();

    /** The application context, known once a screen has been themed. */
    public static Context systemContext;

    private ThemeManager() {
    }

    public static void addThemeChangeListener(OnThemeChangeListener listener) {
        listeners.addIfAbsent(listener);
    }

    public static void removeThemeChangeListener(OnThemeChangeListener listener) {
        listeners.remove(listener);
    }

    private static void notifyThemeChanged(boolean isDark) {
        for (OnThemeChangeListener listener : listeners) {
            listener.onThemeChanged(isDark);
        }
    }

    private static DarkMode darkMode(Context context) {
        return new UiStore(context).getDarkMode();
    }

    /** Night mode of the device itself, whatever the app overrides. */
    private static boolean systemIsDark() {
        return (Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    private static int nightModeFor(DarkMode mode) {
        if (mode == DarkMode.ForceLight) {
            return AppCompatDelegate.MODE_NIGHT_NO;
        }
        if (mode == DarkMode.ForceDark) {
            return AppCompatDelegate.MODE_NIGHT_YES;
        }
        return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
    }

    private static int themeResFor(boolean isDark) {
        return isDark ? R.style.DiodosTheme_Dark : R.style.DiodosTheme;
    }

    /** Whether the app should be dark now: the saved setting, or the system's for Auto. */
    public static boolean expectedIsDarkMode(Context context) {
        DarkMode mode = darkMode(context);
        if (mode == DarkMode.ForceDark) {
            return true;
        }
        if (mode == DarkMode.ForceLight) {
            return false;
        }
        return systemIsDark();
    }

    public static boolean getCurrentIsDarkMode(Context context) {
        return expectedIsDarkMode(context);
    }

    /** Whether the context's own resources are resolved in night mode. */
    public static boolean resourcesAreDark(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /** Sets the AppCompat default night mode from the saved setting, when it differs. */
    public static void initializeAppCompatDelegate(Activity activity) {
        systemContext = activity.getApplicationContext();
        int nightMode = nightModeFor(darkMode(activity));
        if (AppCompatDelegate.getDefaultNightMode() != nightMode) {
            AppCompatDelegate.setDefaultNightMode(nightMode);
        }
    }

    /** Runs before super.onCreate: night mode and the light or dark theme for the first inflation. */
    public static void prepareActivityTheme(Activity activity) {
        initializeAppCompatDelegate(activity);
        boolean isDark = getCurrentIsDarkMode(activity);
        activity.setTheme(themeResFor(isDark));
        appliedDark.put(activity, isDark);
    }

    /** Runs after super.onCreate, before the content is inflated. */
    public static void initializeTheme(Activity activity) {
        systemContext = activity.getApplicationContext();
        boolean isDark = getCurrentIsDarkMode(activity);
        activity.setTheme(themeResFor(isDark));
        appliedDark.put(activity, isDark);
    }

    /** Themes the activity and its system bars from the saved setting. */
    public static void applyTheme(Activity activity) {
        initializeTheme(activity);
        updateSystemBars(activity, getCurrentIsDarkMode(activity));
    }

    /** Dark status and navigation bar icons on light screens, light icons on dark ones. */
    public static void updateSystemBars(Activity activity, boolean isDark) {
        Window window = activity.getWindow();
        if (window != null) {
            setLightBars(window, !isDark);
        }
    }

    public static void applyToWindow(Window window, Context context) {
        setLightBars(window, !getCurrentIsDarkMode(context));
    }

    private static void setLightBars(Window window, boolean light) {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        controller.setAppearanceLightStatusBars(light);
        controller.setAppearanceLightNavigationBars(light);
    }

    /** System bars of the dialog's window, then the theme colour on its views. */
    public static void applyToDialog(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            applyToWindow(window, dialog.getContext());
        }
        ThemeColorManager.applyToDialog(dialog);
    }

    /**
     * The context itself when its resources already match the expected mode, else a wrapper whose
     * configuration and theme carry the expected mode.
     */
    public static Context ensureUiModeContext(Context context) {
        boolean isDark = getCurrentIsDarkMode(context);
        if (resourcesAreDark(context) == isDark) {
            return context;
        }
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.uiMode = (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                | (isDark ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, themeResFor(isDark));
        wrapper.applyOverrideConfiguration(config);
        return wrapper;
    }

    /** Recreates the activity when it was themed with another mode than the expected one. */
    public static boolean recreateIfThemeChanged(Activity activity) {
        boolean expected = getCurrentIsDarkMode(activity);
        Boolean recorded = appliedDark.get(activity);
        boolean applied = recorded != null ? recorded : resourcesAreDark(activity);
        if (applied == expected || activity.isFinishing()) {
            return false;
        }
        appliedDark.put(activity, expected);
        activity.recreate();
        return true;
    }

    /** For onConfigurationChanged: a system night-mode flip under Auto rebuilds the screen. */
    public static void handleConfigurationChanged(Activity activity) {
        if (!recreateIfThemeChanged(activity)) {
            updateSystemBars(activity, resourcesAreDark(activity));
        }
    }

    /** Saves the dark mode, applies it as the night mode and tells the listeners. */
    public static void switchTheme(Activity activity, DarkMode mode) {
        UiStore uiStore = new UiStore(activity);
        if (uiStore.getDarkMode() != mode) {
            uiStore.setDarkMode(mode);
        }
        systemContext = activity.getApplicationContext();
        AppCompatDelegate.setDefaultNightMode(nightModeFor(mode));
        notifyThemeChanged(getCurrentIsDarkMode(activity));
    }

    /** Saves the theme colour and tells the listeners, which re-read it. */
    public static void switchThemeColor(Activity activity, ThemeColorManager.ThemeColor color) {
        activity.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
                .edit().putString("theme_color_id", color.id).apply();
        notifyThemeChanged(getCurrentIsDarkMode(activity));
    }
}
