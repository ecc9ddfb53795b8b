/*
 * Lets the user choose Chinese or English, saves the choice through LanguageManager, and shows a
 * check mark on whichever card matches the stored "selected_language" preference. onCreate applies
 * theme and system-bar styling, tints both check icons with the saved accent color, wires up the
 * cards, and then syncs the checks. The "diodos_tablet_settings_embedded" intent extra changes the
 * flow. When it is set, the activity never recreates itself and asks a MainActivity host to
 * refresh instead. Otherwise it recreates itself to pick up a new language, UI scale or theme.
 */
package com.belnovo.diodos.activity

import androidx.transition.PathMotionMerged
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding

import com.belnovo.diodos.MainActivity
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.LanguageManager
import com.belnovo.diodos.util.ThemeColorManager.ThemeColor
import com.belnovo.diodos.util.ThemeManager
import kotlin.io.applyLanguageCompatible
import kotlin.io.applyUiScaleCompatible
import kotlin.resolveThemedColor
import kotlin.io.shouldRecreateForScaleChange

class LanguageSettingsActivity : AppCompatActivity(), ThemeManager.OnThemeChangeListener {
    lateinit var languageManager: LanguageManager
    lateinit var chineseCard: LinearLayout
    lateinit var englishCard: LinearLayout
    lateinit var chineseCheck: ImageView
    lateinit var englishCheck: ImageView

    /**
     * The locale is applied before the UI scale. If newBase is null, both safe calls yield null,
     * and null is passed to super.
     */
    override fun attachBaseContext(newBase: Context?) {
        val languageCompatContext = newBase?.applyLanguageCompatible()
        val scaledContext = languageCompatContext?.applyUiScaleCompatible()
        super.attachBaseContext(scaledContext)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        ThemeManager.handleConfigurationChanged(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeManager.initializeTheme(this)
        ThemeManager.updateSystemBars(this, ThemeManager.resourcesAreDark(this))
        
        PathMotionMerged.setAllowForceDarkCompat(window)
        PathMotionMerged.setSystemBarsTranslucentCompat(window)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = resolveThemedColor(android.R.attr.navigationBarColor)

        setContentView(R.layout.activity_language_settings)

        languageManager = LanguageManager(this)

        chineseCard = findViewById(R.id.chinese_card)
        englishCard = findViewById(R.id.english_card)
        chineseCheck = findViewById(R.id.chinese_check)
        englishCheck = findViewById(R.id.english_check)

        findViewById<View>(R.id.back_button).setOnClickListener { finish() }

        try {
            ThemeManager.getCurrentIsDarkMode(this)
        } catch (_: Exception) {}
        try {
            val prefs = getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
            val id = prefs.getString("theme_color_id", null)
            // A missing id, or an id that matches no ThemeColor, falls back to BLUE.
            val selectedTheme = id?.let { key -> ThemeColor.values().firstOrNull { it.id == key } } ?: ThemeColor.BLUE
            // A custom theme stores its own light color; other themes use their preset one
            val accent = if (selectedTheme == ThemeColor.CUSTOM) {
                prefs.getInt("theme_color_custom_light", selectedTheme.lightColor)
            } else {
                selectedTheme.lightColor
            }
            // Both check icons share one tint, so they always show the same accent color.
            android.content.res.ColorStateList.valueOf(accent).let { tint ->
                chineseCheck.imageTintList = tint
                englishCheck.imageTintList = tint
            }
        } catch (e: Exception) {
            // If this fails, the icons keep their default tint and onCreate carries on.
            android.util.Log.w("LanguageSettingsActivity", "Failed to apply theme color to language check icons", e)
        }
        
        chineseCard.setOnClickListener { setLanguage("zh") }
        englishCard.setOnClickListener { setLanguage("en") }

        // Shows the check for the stored language before any card is tapped.
        updateSelection()

        // Window insets for status bar
        val rootView = findViewById<View>(R.id.main)
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { view, windowInsets ->
            val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Only the top padding follows the system bars. The insets are returned unconsumed, so
            // child views still receive them.
            view.updatePadding(top = systemBars.top)
            windowInsets
        }
    }

    override fun onStart() {
        super.onStart()
        // An embedded instance skips recreation here and leaves relayout to its host.
        if (shouldRecreateForScaleChange() &&
            !intent.getBooleanExtra("diodos_tablet_settings_embedded", false)
        ) {
            recreate()
        }
    }

    override fun onThemeChanged(isDark: Boolean) {
        if (!intent.getBooleanExtra("diodos_tablet_settings_embedded", false)) recreate()
    }

    override fun onPause() {
        super.onPause()
        // The theme listener is held only between onResume and onPause, so onThemeChanged fires
        // only while this screen is in the foreground.
        ThemeManager.removeThemeChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        ThemeManager.addThemeChangeListener(this)
    }

    fun setLanguage(lang: String) {
        if (intent.getBooleanExtra("diodos_tablet_settings_embedded", false)) {
            languageManager.setLanguage(lang)
            // Prefers the parent activity as host and falls back to MainActivity.currentInstance.
            // If neither exists, only this screen's checks are updated.
            val host = parent as? MainActivity
                ?: MainActivity.currentInstance
            if (host != null) {
                host.refreshUIForLanguageChange()
            } else {
                Log.w("LanguageSettingsActivity", "Tablet settings host unavailable for language refresh")
                updateSelection()
            }
        } else {
            languageManager.setLanguage(lang)
            // recreate() schedules a relaunch rather than rebuilding right away, so
            // updateSelection still moves the check on the current views in the meantime.
            recreate()
            updateSelection()
        }
    }

    fun updateSelection() {
        // An unset preference counts as "zh". Any stored value other than "zh" or "en" hides both
        // checks.
        val lang = languageManager.prefs.getString("selected_language", "zh") ?: "zh"
        chineseCheck.visibility = if (lang == "zh") View.VISIBLE else View.INVISIBLE
        englishCheck.visibility = if (lang == "en") View.VISIBLE else View.INVISIBLE
    }
}
