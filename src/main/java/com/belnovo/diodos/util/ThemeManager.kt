/*
 * Decides between the light and the dark theme and keeps screens in step with that choice. The
 * dark-mode setting is UiStore.darkMode (Auto follows the system's night mode); the AppCompat
 * default night mode mirrors it, and activities get DiodosTheme or DiodosTheme.Dark. The dark
 * value each activity was built with is remembered, so recreateIfThemeChanged rebuilds only
 * screens that no longer match. switchTheme and switchThemeColor tell every registered
 * OnThemeChangeListener; listeners are held between the callers' add and remove calls.
 */
package com.belnovo.diodos.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.view.ContextThemeWrapper
import android.view.Window
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.WindowCompat
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.store.UiStore
import com.belnovo.diodos.store.model.DarkMode
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList

object ThemeManager {

    /** Told when the dark mode or the theme colour changes; the default does nothing. */
    interface OnThemeChangeListener {
        fun onThemeChanged(isDarkMode: Boolean) {
        }
    }

    private val listeners = CopyOnWriteArrayList<OnThemeChangeListener>()

    /** Dark value each living activity was themed with. */
    private val appliedDark = WeakHashMap<Activity, Boolean>()

    /** The application context, known once a screen has been themed. */
    @JvmStatic
    var systemContext: Context? = null
        private set

    @JvmStatic
    fun addThemeChangeListener(listener: OnThemeChangeListener) {
        listeners.addIfAbsent(listener)
    }

    @JvmStatic
    fun removeThemeChangeListener(listener: OnThemeChangeListener) {
        listeners.remove(listener)
    }

    private fun notifyThemeChanged(isDark: Boolean) {
        for (listener in listeners) {
            listener.onThemeChanged(isDark)
        }
    }

    private fun darkMode(context: Context): DarkMode = UiStore(context).darkMode

    /** Night mode of the device itself, whatever the app overrides. */
    private fun systemIsDark(): Boolean =
        (Resources.getSystem().configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES

    private fun nightModeFor(mode: DarkMode): Int = when (mode) {
        DarkMode.ForceLight -> AppCompatDelegate.MODE_NIGHT_NO
        DarkMode.ForceDark -> AppCompatDelegate.MODE_NIGHT_YES
        else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
    }

    private fun themeResFor(isDark: Boolean): Int =
        if (isDark) R.style.DiodosTheme_Dark else R.style.DiodosTheme

    /** Whether the app should be dark now: the saved setting, or the system's for Auto. */
    @JvmStatic
    fun expectedIsDarkMode(context: Context): Boolean = when (darkMode(context)) {
        DarkMode.ForceDark -> true
        DarkMode.ForceLight -> false
        else -> systemIsDark()
    }

    @JvmStatic
    fun getCurrentIsDarkMode(context: Context): Boolean = expectedIsDarkMode(context)

    /** Whether the context's own resources are resolved in night mode. */
    @JvmStatic
    fun resourcesAreDark(context: Context): Boolean =
        (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES

    /** Sets the AppCompat default night mode from the saved setting, when it differs. */
    @JvmStatic
    fun initializeAppCompatDelegate(activity: Activity) {
        systemContext = activity.applicationContext
        val nightMode = nightModeFor(darkMode(activity))
        if (AppCompatDelegate.getDefaultNightMode() != nightMode) {
            AppCompatDelegate.setDefaultNightMode(nightMode)
        }
    }

    /** Runs before super.onCreate: night mode and the light or dark theme for the first inflation. */
    @JvmStatic
    fun prepareActivityTheme(activity: Activity) {
        initializeAppCompatDelegate(activity)
        val isDark = getCurrentIsDarkMode(activity)
        activity.setTheme(themeResFor(isDark))
        appliedDark[activity] = isDark
    }

    /** Runs after super.onCreate, before the content is inflated. */
    @JvmStatic
    fun initializeTheme(activity: Activity) {
        systemContext = activity.applicationContext
        val isDark = getCurrentIsDarkMode(activity)
        activity.setTheme(themeResFor(isDark))
        appliedDark[activity] = isDark
    }

    /** Themes the activity and its system bars from the saved setting. */
    @JvmStatic
    fun applyTheme(activity: Activity) {
        initializeTheme(activity)
        updateSystemBars(activity, getCurrentIsDarkMode(activity))
    }

    /** Dark status and navigation bar icons on light screens, light icons on dark ones. */
    @JvmStatic
    fun updateSystemBars(activity: Activity, isDark: Boolean) {
        val window = activity.window ?: return
        setLightBars(window, !isDark)
    }

    @JvmStatic
    fun applyToWindow(window: Window, context: Context) {
        setLightBars(window, !getCurrentIsDarkMode(context))
    }

    private fun setLightBars(window: Window, light: Boolean) {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.isAppearanceLightStatusBars = light
        controller.isAppearanceLightNavigationBars = light
    }

    /** System bars of the dialog's window, then the theme colour on its views. */
    @JvmStatic
    fun applyToDialog(dialog: Dialog) {
        dialog.window?.let { applyToWindow(it, dialog.context) }
        ThemeColorManager.applyToDialog(dialog)
    }

    /**
     * The context itself when its resources already match the expected mode, else a wrapper whose
     * configuration and theme carry the expected mode.
     */
    @JvmStatic
    fun ensureUiModeContext(context: Context): Context {
        val isDark = getCurrentIsDarkMode(context)
        if (resourcesAreDark(context) == isDark) {
            return context
        }
        val config = Configuration(context.resources.configuration)
        config.uiMode = (config.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or
            (if (isDark) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO)
        val wrapper = ContextThemeWrapper(context, themeResFor(isDark))
        wrapper.applyOverrideConfiguration(config)
        return wrapper
    }

    /** Recreates the activity when it was themed with another mode than the expected one. */
    @JvmStatic
    fun recreateIfThemeChanged(activity: Activity): Boolean {
        val expected = getCurrentIsDarkMode(activity)
        val applied = appliedDark[activity] ?: resourcesAreDark(activity)
        if (applied == expected || activity.isFinishing) {
            return false
        }
        appliedDark[activity] = expected
        activity.recreate()
        return true
    }

    /** For onConfigurationChanged: a system night-mode flip under Auto rebuilds the screen. */
    @JvmStatic
    fun handleConfigurationChanged(activity: Activity) {
        if (!recreateIfThemeChanged(activity)) {
            updateSystemBars(activity, resourcesAreDark(activity))
        }
    }

    /** Saves the dark mode, applies it as the night mode and tells the listeners. */
    @JvmStatic
    fun switchTheme(activity: Activity, mode: DarkMode) {
        val uiStore = UiStore(activity)
        if (uiStore.darkMode != mode) {
            uiStore.darkMode = mode
        }
        systemContext = activity.applicationContext
        AppCompatDelegate.setDefaultNightMode(nightModeFor(mode))
        notifyThemeChanged(getCurrentIsDarkMode(activity))
    }

    /** Saves the theme colour and tells the listeners, which re-read it. */
    @JvmStatic
    fun switchThemeColor(activity: Activity, color: ThemeColorManager.ThemeColor) {
        activity.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
            .edit().putString("theme_color_id", color.id).apply()
        notifyThemeChanged(getCurrentIsDarkMode(activity))
    }
}
