/*
 * Lets the user pick the dark mode, the accent color from a palette or a typed hex value, the
 * dashboard theme and a UI scale. onCreate reads what is stored in UiStore and in the
 * "ui_scale_settings" and "ui_theme_preferences" SharedPreferences, builds the swatch grid into
 * colorViewMap, and wires listeners that write choices back. When the intent carries
 * "diodos_tablet_settings_embedded", changes refresh the hosting MainActivity instead of
 * recreating this activity. The theme-change listener is registered only between onResume and
 * onPause, so a theme switch recreates this screen only while it is in front.
 */
package com.belnovo.diodos.activity

import androidx.transition.PathMotionMerged
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import com.belnovo.diodos.MainActivity
import com.belnovo.diodos.dialog.LanBackupDialogStyler
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.store.UiStore
import com.belnovo.diodos.store.model.DarkMode
import com.belnovo.diodos.store.model.DashboardTheme
import com.belnovo.diodos.util.ThemeColorManager.ThemeColor
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.util.ThemeManager.OnThemeChangeListener
import com.belnovo.diodos.view.DashboardThemeThumbView
import com.belnovo.diodos.view.ThemeColorSwatchView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.slider.Slider
import kotlin.math.roundToInt

class ThemeSettingsActivity :
    AppCompatActivity(),
    OnThemeChangeListener {
    companion object {
        /**
         * Position in this list is the slot index moveModeThumb multiplies by the thumb width:
         * ForceLight 0, ForceDark 1, Auto 2.
         */
        @JvmField
        val MODE_ORDER = listOf(DarkMode.ForceLight, DarkMode.ForceDark, DarkMode.Auto)

        /**
         * Left-to-right, row-by-row order of the swatches. Enum colors missing from this list,
         * except CUSTOM, are appended after it, and CUSTOM is always placed last on its own.
         */
        @JvmField
        val PALETTE_ORDER =
            listOf(
                ThemeColor.DEEP_ORANGE, ThemeColor.ORANGE, ThemeColor.AMBER,
                ThemeColor.YELLOW, ThemeColor.LIME, ThemeColor.GREEN,
                ThemeColor.CYAN, ThemeColor.TEAL,
                ThemeColor.BLUE_GRAY, ThemeColor.BLUE,
                ThemeColor.INDIGO, ThemeColor.DEEP_PURPLE,
                ThemeColor.PURPLE, ThemeColor.PINK, ThemeColor.RED,
                ThemeColor.BROWN, ThemeColor.GRAY,
            )

        /**
         * Rounds the slider value to a whole percent, clamps it to 85..115 and divides by 100; for
         * example 102.6 becomes 103 and then 1.03, and 130 becomes 115 and then 1.15.
         */
        @JvmStatic
        fun sliderProgressToScale(progress: Float): Float {
            val rounded = progress.roundToInt().coerceIn(85, 115)
            return (rounded / 100f).coerceIn(0.85f, 1.15f)
        }
    }

    /**
     * Assigned in onCreate right after setContentView; every listener and update method below
     * reads dark mode, dashboard theme or poster image from it.
     */
    lateinit var uiStore: UiStore

    // Views
    lateinit var backButton: View
    /**
     * Any layout change of this segment re-positions the thumb, because the thumb width used for
     * the offset is only known after layout.
     */
    lateinit var themeModeSegment: View
    lateinit var themeModeThumb: View
    lateinit var themeModeLightOption: View
    lateinit var themeModeAutoOption: View
    lateinit var themeModeDarkOption: View

    // Theme color swatches container and map
    lateinit var themeColorSwatchesContainer: LinearLayout
    /**
     * Insertion-ordered, so iteration follows the grid: palette colors first, CUSTOM last. It is
     * cleared and refilled in onCreate and walked by refreshPaletteSelection.
     */
    val colorViewMap = LinkedHashMap<ThemeColor, ThemeColorSwatchView>()

    // UI Scale views
    lateinit var uiScaleCard: View
    lateinit var uiScaleSummary: TextView
    lateinit var uiScaleSwitch: Switch
    lateinit var uiScaleSlider: Slider
    lateinit var dashboardThemeDefaultOption: MaterialCardView
    lateinit var dashboardThemeSimpleOption: MaterialCardView
    lateinit var dashboardThemePosterOption: MaterialCardView
    /**
     * Shown only while the Poster dashboard theme is selected.
     */
    lateinit var posterThemeEntryCard: View
    lateinit var posterThemeEntry: View
    lateinit var posterThemeEntrySummary: TextView

    /**
     * Wraps the incoming context first with the language and then with the UI scale, so all
     * resources this activity loads already reflect both settings. A null base is passed straight
     * through.
     */
    override fun attachBaseContext(newBase: Context?) {
        if (newBase == null) {
            super.attachBaseContext(null)
            return
        }
        val localizedContext = newBase.applyLanguageCompatible()
        super.attachBaseContext(localizedContext.applyUiScaleCompatible())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Theme preparation runs before super.onCreate and setContentView, so the layout inflates
        // with the chosen theme.
        ThemeManager.prepareActivityTheme(this)
        super.onCreate(savedInstanceState)
        ThemeManager.initializeTheme(this)

        // Lets content draw behind a transparent status bar, takes the navigation bar color from
        // the theme attribute, then sets the bar icon style from whether the resolved resources
        // are dark.
        PathMotionMerged.setAllowForceDarkCompat(window)
        PathMotionMerged.setSystemBarsTranslucentCompat(window)
        @Suppress("DEPRECATION")
        window.setStatusBarColor(android.graphics.Color.TRANSPARENT)
        @Suppress("DEPRECATION")
        window.setNavigationBarColor(
            resolveThemedColor(android.R.attr.navigationBarColor),
        )
        ThemeManager.updateSystemBars(this, ThemeManager.resourcesAreDark(this))
        setContentView(R.layout.activity_theme_settings)
        // Must be created before the listeners and update calls below, all of which read it.
        uiStore = UiStore(this)

        // Initialize views
        backButton = findViewById(R.id.back_button)

        themeColorSwatchesContainer = findViewById(R.id.theme_color_swatches_container)
        dashboardThemeDefaultOption = findViewById(R.id.dashboard_theme_default_option)
        dashboardThemeSimpleOption = findViewById(R.id.dashboard_theme_simple_option)
        dashboardThemePosterOption = findViewById(R.id.dashboard_theme_poster_option)
        // Each thumbnail always previews its own fixed theme, whatever is currently selected.
        findViewById<DashboardThemeThumbView>(R.id.dashboard_theme_default_thumb)
            .setDashboardTheme(DashboardTheme.Gradient)
        findViewById<DashboardThemeThumbView>(R.id.dashboard_theme_simple_thumb)
            .setDashboardTheme(DashboardTheme.Simple)
        findViewById<DashboardThemeThumbView>(R.id.dashboard_theme_poster_thumb)
            .setDashboardTheme(DashboardTheme.Poster)
        posterThemeEntryCard = findViewById(R.id.poster_theme_entry_card)
        posterThemeEntry = findViewById(R.id.poster_theme_entry)
        posterThemeEntrySummary = findViewById(R.id.poster_theme_entry_summary)
        themeModeLightOption = findViewById(R.id.theme_mode_light_option)
        themeModeAutoOption = findViewById(R.id.theme_mode_auto_option)
        themeModeDarkOption = findViewById(R.id.theme_mode_dark_option)
        themeModeSegment = findViewById(R.id.theme_mode_segment)
        themeModeThumb = findViewById(R.id.theme_mode_thumb)

        // Initialize UI Scale views
        uiScaleCard = findViewById(R.id.ui_scale_card)
        uiScaleSummary = findViewById(R.id.ui_scale_summary)
        uiScaleSwitch = findViewById(R.id.ui_scale_switch)
        uiScaleSlider = findViewById(R.id.ui_scale_slider)

        // Initialize UI Scale state
        val isUiScaleEnabled = getSharedPreferences("ui_scale_settings", MODE_PRIVATE).getBoolean("ui_scale_enabled", false)
        val currentFactor =
            getSharedPreferences("ui_scale_settings", MODE_PRIVATE).getFloat("ui_scale_factor", 1.0f).coerceIn(0.85f, 1.15f)
        // The checked state is set before the listener is attached further down, so it does not
        // trigger a store or a recreate.
        uiScaleSwitch.isChecked = isUiScaleEnabled
        // Range is set before the value; a stored factor of 1.07 gives the slider value 107.
        uiScaleSlider.valueFrom = 85f
        uiScaleSlider.valueTo = 115f
        uiScaleSlider.stepSize = 1f
        uiScaleSlider.value = (currentFactor * 100f).roundToInt().coerceIn(85, 115).toFloat()

        backButton.setOnClickListener { finish() }

        themeModeLightOption.setOnClickListener { onThemeModeSelected(DarkMode.ForceLight) }
        themeModeDarkOption.setOnClickListener { onThemeModeSelected(DarkMode.ForceDark) }
        themeModeAutoOption.setOnClickListener { onThemeModeSelected(DarkMode.Auto) }
        // Each dashboard option card and its text label share one lambda, so tapping either
        // selects the same theme.
        val gradientListener = { onDashboardThemeSelected(DashboardTheme.Gradient) }
        dashboardThemeDefaultOption.setOnClickListener { gradientListener() }
        findViewById<View>(R.id.dashboard_theme_default_label).setOnClickListener { gradientListener() }
        val simpleListener = { onDashboardThemeSelected(DashboardTheme.Simple) }
        dashboardThemeSimpleOption.setOnClickListener { simpleListener() }
        findViewById<View>(R.id.dashboard_theme_simple_label).setOnClickListener { simpleListener() }
        val posterThemeListener = { onDashboardThemeSelected(DashboardTheme.Poster) }
        dashboardThemePosterOption.setOnClickListener { posterThemeListener() }
        findViewById<View>(R.id.dashboard_theme_poster_label).setOnClickListener { posterThemeListener() }
        // Opens the poster settings screen; the entry is visible only when Poster is the dashboard
        // theme.
        posterThemeEntry.setOnClickListener { startActivity(Intent(this, PosterThemeSettingsActivity::class.java)) }

        // Card click enables UI scaling with the current slider value when it is off
        uiScaleCard.setOnClickListener {
            val newEnabled = !uiScaleSwitch.isChecked
            if (newEnabled) {
                // Turn on: the switch's listener stores the current slider setting. Checking the
                // switch keeps the state that the recreated screen restores in step with it.
                uiScaleSwitch.isChecked = true
            }
            // Turning off is handled by switch listener
        }

        // Turning on applies the slider's scale. Turning off stores 1.0 as the factor, so the last
        // custom value is not kept in preferences.
        uiScaleSwitch.setOnCheckedChangeListener { _, isChecked ->
            val scale = sliderProgressToScale(uiScaleSlider.value)
            updateUiScale(if (isChecked) scale else 1.0f, isChecked)
        }
        // While dragging, only the summary text changes, and only if scaling is on; nothing is
        // stored until the finger lifts.
        uiScaleSlider.addOnChangeListener { _, value, fromUser ->
            val scale = sliderProgressToScale(value)
            if (fromUser) {
                // コールバック内では重い処理や再描画を行わず、プレビュー倍率のみ適用
                if (uiScaleSwitch.isChecked) {
                    updateUiScaleSummary(scale)
                }
            }
        }
        uiScaleSlider.addOnSliderTouchListener(
            object : Slider.OnSliderTouchListener {
                override fun onStartTrackingTouch(slider: Slider) {}

                // The gesture end is the single point where a drag is persisted. With the switch
                // off the factor is still saved, but with enabled false.
                override fun onStopTrackingTouch(slider: Slider) {
                    // ジェスチャー終了時のみ実際のUI倍率変更を適用
                    val scale = sliderProgressToScale(slider.value)
                    updateUiScale(scale, uiScaleSwitch.isChecked)
                }
            },
        )

        // Re-positions without animation after every layout pass, since the offset depends on the
        // thumb's current width.
        themeModeSegment.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            moveModeThumb(uiStore.darkMode, false)
        }

        // Places the thumb and bolds the label for the stored mode before first display.
        updateThemeModeSelectionUI()

        // Dynamically add theme color swatches to themeColorSwatchesContainer
        themeColorSwatchesContainer.removeAllViews()
        // Includes CUSTOM; it is filtered out of paletteColors and given its own entry swatch
        // below.
        val allColors = ThemeColor.values().toList()
        val customColor = ThemeColor.CUSTOM
        val swatchViews = mutableListOf<ThemeColorSwatchView>()
        colorViewMap.clear()
        // パレット順で並べたリスト
        val paletteColors =
            PALETTE_ORDER.filter {
                allColors.contains(it)
            } + allColors.filter { it !in PALETTE_ORDER && it != customColor }
        // Fill and ring both use the color's lightColor, whatever the current dark mode.
        for (color in paletteColors) {
            val swatch = ThemeColorSwatchView(this)
            swatch.setColor(color.lightColor)
            swatch.setRingColor(color.lightColor)
            swatch.contentDescription = getString(color.nameResId)
            swatch.isClickable = true
            swatch.isFocusable = true
            swatch.setOnClickListener { applyThemeColorChange(color) }
            colorViewMap[color] = swatch
            swatchViews.add(swatch)
        }
        // カスタムカラーは必ず末尾に固定
        val customSwatch = ThemeColorSwatchView(this)
        customSwatch.setCustomEntry(true)
        customSwatch.contentDescription = getString(R.string.theme_color_custom)
        customSwatch.isClickable = true
        customSwatch.isFocusable = true
        // The custom entry opens the hex input dialog instead of applying a color directly.
        customSwatch.setOnClickListener { showCustomColorInputDialog() }
        colorViewMap[customColor] = customSwatch
        swatchViews.add(customSwatch)

        // Rows hold nine swatches, each with weight 1. A short last row is padded with empty
        // weighted Views so swatches keep the same width in every row. If the enum held only the
        // 17 listed colors plus CUSTOM, 18 swatches would fill two rows exactly; 20 swatches would
        // give a third row with 2 swatches and 7 spacers.
        for (swatch in swatchViews.chunked(9)) {
            val row =
                LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                }
            swatch.forEach { row.addView(it, LinearLayout.LayoutParams(0, dpToPx(38), 1f)) }
            repeat(9 - swatch.size) {
                row.addView(View(this), LinearLayout.LayoutParams(0, dpToPx(38), 1f))
            }
            themeColorSwatchesContainer.addView(row)
        }

        // Initialize selected color
        refreshPaletteSelection(null, false)
        updateDashboardThemeSelectionUI(uiStore.dashboardTheme)
        // Initialize UI Scale UI
        updateUiScaleSummary()

        applyToActivity(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        ThemeManager.handleConfigurationChanged(this)
    }

    /**
     * Re-registers for theme changes and re-reads all stored state, so the screen matches anything
     * changed while it was paused.
     */
    override fun onResume() {
        super.onResume()
        ThemeManager.addThemeChangeListener(this)
        updateThemeModeSelectionUI()
        refreshPaletteSelection(null, false)
        updateDashboardThemeSelectionUI(uiStore.dashboardTheme)
        updateUiScaleSummary()
    }

    /**
     * Unregistering here means theme changes made while this screen is hidden do not recreate it.
     */
    override fun onPause() {
        super.onPause()
        ThemeManager.removeThemeChangeListener(this)
    }

    /**
     * The default argument re-reads the stored, clamped factor. The summary template (custom or
     * system) is chosen by the stored enabled flag, not by the scale passed in. The percent is
     * truncated, for example 0.9 gives 90.
     */
    fun updateUiScaleSummary(
        scale: Float =
            getSharedPreferences("ui_scale_settings", MODE_PRIVATE)
                .getFloat("ui_scale_factor", 1.0f)
                .coerceIn(0.85f, 1.15f),
    ) {
        val prefs = getSharedPreferences("ui_scale_settings", MODE_PRIVATE)
        val enabled = prefs.getBoolean("ui_scale_enabled", false)
        val percent = (scale * 100).toInt()

        uiScaleSummary.text =
            if (enabled) {
                getString(R.string.ui_scale_summary_custom, percent)
            } else {
                getString(R.string.ui_scale_summary_system, percent)
            }
    }

    /**
     * Both branches store the enabled flag and the factor clamped to 0.85..1.15. apply() updates
     * the in-memory preferences at once, so the reads that follow already see the new values.
     */
    fun updateUiScale(
        scale: Float,
        enabled: Boolean,
    ) {
        // Embedded: instead of recreating, it records the stored flag and factor in
        // lastAppliedScaleEnabled and lastAppliedScaleFactor. It then posts a layout overlay
        // refresh to the host MainActivity's decor view, or logs a warning when no host is found.
        if (intent.getBooleanExtra("diodos_tablet_settings_embedded", false)) {
            getSharedPreferences("ui_scale_settings", MODE_PRIVATE)
                .edit()
                .putBoolean("ui_scale_enabled", enabled)
                .apply()
            val clampedScale = scale.coerceIn(0.85f, 1.15f)
            getSharedPreferences("ui_scale_settings", MODE_PRIVATE)
                .edit()
                .putFloat("ui_scale_factor", clampedScale)
                .apply()
            lastAppliedScaleEnabled =
                getSharedPreferences("ui_scale_settings", MODE_PRIVATE).getBoolean("ui_scale_enabled", false)
            lastAppliedScaleFactor = getScaleFactor()
            updateUiScaleSummary(clampedScale)
            (parent as? MainActivity ?: MainActivity.currentInstance)?.let { mainActivity ->
                mainActivity.window.decorView.post {
                    applyPhonePortraitLayoutOverlay(mainActivity, mainActivity.findViewById(android.R.id.content))
                }
            } ?: Log.w("ThemeSettingsActivity", "Tablet settings host unavailable for UI scale refresh")
        } else {
            getSharedPreferences("ui_scale_settings", MODE_PRIVATE)
                .edit()
                .putBoolean("ui_scale_enabled", enabled)
                .apply()
            val clampedScale = scale.coerceIn(0.85f, 1.15f)
            getSharedPreferences("ui_scale_settings", MODE_PRIVATE)
                .edit()
                .putFloat("ui_scale_factor", clampedScale)
                .apply()
            // Standalone: recreate runs attachBaseContext again, which applies the newly stored
            // scale.
            recreate()
        }
    }

    /**
     * Only the standalone screen recreates; when embedded, the host is left to handle the change.
     */
    override fun onThemeChanged(isDarkMode: Boolean) {
        if (!intent.getBooleanExtra("diodos_tablet_settings_embedded", false)) {
            recreate()
        }
    }

    /**
     * Returns early for the current mode so no redundant save or theme switch happens. The mode is
     * saved and the thumb animated before switchTheme, which may notify listeners and recreate the
     * screen.
     */
    fun onThemeModeSelected(selected: DarkMode) {
        if (uiStore.darkMode == selected) {
            return
        }
        uiStore.darkMode = selected
        updateThemeModeSelectionUI(selected, animate = true)
        ThemeManager.switchTheme(this, selected)
    }

    /**
     * The host and the cards are updated only when setDashboardTheme reports true.
     */
    private fun onDashboardThemeSelected(selected: DashboardTheme) {
        if (uiStore.setDashboardTheme(selected)) {
            (parent as? MainActivity ?: MainActivity.currentInstance)?.applyDashboardThemeSelection(selected)
            updateDashboardThemeSelectionUI(selected)
        }
    }

    fun updateThemeModeSelectionUI(
        mode: DarkMode = uiStore.darkMode,
        animate: Boolean = false,
    ) {
        moveModeThumb(mode, animate)
        updateModeLabel(mode, R.id.theme_mode_light_label, themeModeLightOption, DarkMode.ForceLight)
        updateModeLabel(mode, R.id.theme_mode_dark_label, themeModeDarkOption, DarkMode.ForceDark)
        updateModeLabel(mode, R.id.theme_mode_auto_label, themeModeAutoOption, DarkMode.Auto)
    }

    /**
     * Offset = thumb width × slot index, negated for RTL; for example, a 120 px thumb on ForceDark
     * in RTL lands at -120. Any running thumb animation is cancelled first so it cannot overwrite
     * the new position.
     */
    fun moveModeThumb(
        mode: DarkMode,
        animate: Boolean,
    ) {
        val direction = if (ViewCompat.getLayoutDirection(themeModeSegment) == ViewCompat.LAYOUT_DIRECTION_RTL) -1 else 1
        val index = MODE_ORDER.indexOf(mode)
        val target = themeModeThumb.width * index * direction
        themeModeThumb.animate().cancel()
        if (animate) {
            themeModeThumb
                .animate()
                .translationX(target.toFloat())
                .setDuration(280)
                .setInterpolator(OvershootInterpolator(0.7f))
                .start()
        } else {
            themeModeThumb.translationX = target.toFloat()
        }
    }

    private fun updateModeLabel(
        mode: DarkMode,
        labelId: Int,
        optionView: View,
        option: DarkMode,
    ) {
        // The option view's selected state and its label's bold face mark the active mode; the
        // other two are reset to normal.
        val selected = mode == option
        optionView.isSelected = selected
        findViewById<TextView>(labelId).setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
    }

    /**
     * The outline color comes from the saved theme color. For CUSTOM it uses the stored custom
     * light value (falling back to CUSTOM's lightColor), and an unknown or missing id falls back
     * to BLUE. Only the selected card gets a 2 dp stroke.
     */
    fun updateDashboardThemeSelectionUI(selected: DashboardTheme) {
        val strokeWidth = dpToPx(2)
        try {
            ThemeManager.getCurrentIsDarkMode(this)
        } catch (_: Exception) {
        }
        val prefs = getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
        val colorId = prefs.getString("theme_color_id", null)
        val savedColor =
            colorId
                ?.let { id ->
                    ThemeColor
                        .values()
                        .find { it.id == id }
                } ?: ThemeColor.BLUE
        val selectedThemeColor =
            if (savedColor == ThemeColor.CUSTOM) {
                prefs.getInt("theme_color_custom_light", savedColor.lightColor)
            } else {
                savedColor.lightColor
            }

        dashboardThemeDefaultOption.isSelected = selected == DashboardTheme.Gradient
        dashboardThemeDefaultOption.strokeColor = selectedThemeColor
        dashboardThemeDefaultOption.strokeWidth = if (selected == DashboardTheme.Gradient) strokeWidth else 0

        dashboardThemeSimpleOption.isSelected = selected == DashboardTheme.Simple
        dashboardThemeSimpleOption.strokeColor = selectedThemeColor
        dashboardThemeSimpleOption.strokeWidth = if (selected == DashboardTheme.Simple) strokeWidth else 0

        dashboardThemePosterOption.isSelected = selected == DashboardTheme.Poster
        dashboardThemePosterOption.strokeColor = selectedThemeColor
        dashboardThemePosterOption.strokeWidth =
            if (selected == DashboardTheme.Poster) strokeWidth else 0
        // The poster entry appears only for the Poster theme; its summary changes depending on
        // whether a poster image URI is stored.
        posterThemeEntryCard.visibility =
            if (selected == DashboardTheme.Poster) View.VISIBLE else View.GONE
        posterThemeEntrySummary.text =
            if (uiStore.posterThemeImageUri.isNotEmpty()) {
                getString(R.string.poster_theme_settings_summary)
            } else {
                getString(R.string.poster_theme_empty_hint)
            }
    }

    /**
     * Stores the color id, then the palette is updated from the color passed in (with animation),
     * while the dashboard outlines are recomputed from stored preferences.
     */
    fun applyThemeColorChange(color: ThemeColor) {
        getSharedPreferences("ui_theme_preferences", MODE_PRIVATE).edit().putString("theme_color_id", color.id).apply()
        refreshPaletteSelection(color, animate = true)
        updateDashboardThemeSelectionUI(uiStore.dashboardTheme)
        applyToActivity(this)
        val intent = intent
        val embeddedInDialog =
            intent.getBooleanExtra("diodos_tablet_settings_embedded", false)
        // Embedded: the host's lastThemeColor is rebuilt from its stored color id, using the
        // stored custom light value for CUSTOM and BLUE for a missing id. Its modern or bottom
        // navigation is then refreshed before applyToActivity runs on it.
        if (embeddedInDialog) {
            val mainActivity = (parent as? MainActivity) ?: MainActivity.currentInstance
            if (mainActivity != null) {
                try {
                    ThemeManager.getCurrentIsDarkMode(mainActivity)
                } catch (_: Exception) {
                }
                val prefs = mainActivity.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
                val colorId = prefs.getString("theme_color_id", null)
                val resolved =
                    colorId?.let { id ->
                        ThemeColor.values().firstOrNull { it.id == id }
                    } ?: ThemeColor.BLUE
                val cold =
                    resolved.lightColor
                mainActivity.lastThemeColor =
                    if (resolved == ThemeColor.CUSTOM) {
                        prefs.getInt("theme_color_custom_light", cold)
                    } else {
                        cold
                    }
                // Modern navigation is refreshed only when it is both enabled and created;
                // otherwise the bottom navigation is refreshed.
                if (mainActivity.useModernNavigation && mainActivity.modernDesign != null) {
                    mainActivity.refreshModernNavigation()
                } else {
                    mainActivity.refreshBottomNavigation()
                }
                applyToActivity(mainActivity)
            }
        }
    }

    fun refreshPaletteSelection(
        forcedColor: ThemeColor?,
        animate: Boolean,
    ) {
        // Selection order is forcedColor, then the stored id, then BLUE when the id is missing or
        // unknown.
        val selectedColor =
            forcedColor ?: getSharedPreferences("ui_theme_preferences", MODE_PRIVATE)
                .getString("theme_color_id", null)
                ?.let { colorId ->
                    ThemeColor.values().find { it.id == colorId }
                } ?: ThemeColor.BLUE
        try {
            ThemeManager.getCurrentIsDarkMode(this)
        } catch (_: Exception) {
        }
        val prefs = getSharedPreferences("ui_theme_preferences", MODE_PRIVATE)
        val colorId = prefs.getString("theme_color_id", null)
        val savedColor =
            colorId?.let { id ->
                ThemeColor.values().find { it.id == id }
            } ?: ThemeColor.BLUE
        val customColor = ThemeColor.CUSTOM
        // The custom swatch ring always shows the currently applied theme color
        val currentColorInt =
            if (savedColor == customColor) {
                prefs.getInt("theme_color_custom_light", savedColor.lightColor)
            } else {
                savedColor.lightColor
            }
        // Each swatch's running animator is cancelled before a new target is set, so two animators
        // never drive the same ring.
        for ((color, swatch) in colorViewMap) {
            if (color == customColor) {
                swatch.setRingColor(currentColorInt)
            }
            val isSelected = color == selectedColor
            swatch.isSelected = isSelected
            val target = if (isSelected) 1f else 0f
            swatch.animator?.cancel()
            // The animation starts from the ring's current progress, so reversing mid-animation
            // continues from where it is. Detached swatches are set directly and redrawn.
            if (animate && swatch.isAttachedToWindow) {
                val anim = ValueAnimator.ofFloat(swatch.ringProgress, target)
                anim.duration = 200
                anim.addUpdateListener { animatorUpdate ->
                    swatch.ringProgress = animatorUpdate.animatedValue as Float
                }
                anim.start()
                swatch.animator = anim
            } else {
                swatch.ringProgress = target
                swatch.invalidate()
            }
        }
    }

    /**
     * The added 0.5 rounds to the nearest pixel; at density 2.75, 38 dp gives 104.5 + 0.5 = 105.
     */
    fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density + 0.5f).toInt()

    fun showCustomColorInputDialog() {
        val hex = getString(R.string.theme_color_custom_hint)
        LanBackupDialogStyler.show(
            context = this,
            title = getString(R.string.theme_color_custom),
            message = hex,
            hint = "#007AFF",
            initialValue = "",
            positiveText = getString(R.string.confirm),
            negativeText = getString(R.string.cancel),
        ) { text ->
            // The input is trimmed on both sides of a leading '#', so " #1a2B3c " becomes
            // "1a2B3c".
            val cleanedColor =
                text
                    .trim()
                    .removePrefix("#")
                    .trim()
            // Exactly six characters, digits or letters A–F in either case, are accepted; any
            // other input only shows a toast and stores nothing.
            if (cleanedColor.length == 6 && cleanedColor.all { it.isDigit() || (it.uppercaseChar() in 'A'..'F') }) {
                // Prefixing "FF" makes the color fully opaque; "1a2B3c" becomes 0xFF1A2B3C, which
                // toInt turns into a negative ARGB int.
                val colorInt = ("FF$cleanedColor").toLong(16).toInt()
                // The value is stored under the dark or light custom key depending on the current
                // mode; if that check throws, it is treated as light.
                val isDarkMode =
                    try {
                        ThemeManager.getCurrentIsDarkMode(this@ThemeSettingsActivity)
                    } catch (_: Exception) {
                        false
                    }
                val prefs = getSharedPreferences("ui_theme_preferences", MODE_PRIVATE)
                if (isDarkMode) {
                    prefs.edit().putInt("theme_color_custom_dark", colorInt).apply()
                } else {
                    prefs.edit().putInt("theme_color_custom_light", colorInt).apply()
                }
                // The id is set to CUSTOM after the color value is stored, and switchThemeColor
                // runs last, so it sees both.
                prefs.edit().putString("theme_color_id", ThemeColor.CUSTOM.id).apply()
                ThemeManager.switchThemeColor(this@ThemeSettingsActivity, ThemeColor.CUSTOM)
            } else {
                Toast.makeText(this@ThemeSettingsActivity, R.string.theme_color_custom_invalid, Toast.LENGTH_SHORT).show()
            }
        }
    }
}

/** Lays the host's content out again once the embedded screen has stored a new UI scale. */
internal fun applyPhonePortraitLayoutOverlay(host: MainActivity, content: View?) {
    content?.requestLayout()
}
