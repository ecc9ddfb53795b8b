/*
 * Holds the selectable theme colours and the dialog entry point of the colour tinting. The saved
 * colour lives in the "ui_theme_preferences" store under "theme_color_id" (CUSTOM keeps its value
 * under "theme_color_custom_light"); the tinting itself is kotlin.applyToDialog. The option-card
 * stroke colours (selected: the saved colour, else the divider) are read from the same store.
 */
package com.belnovo.diodos.util

import android.app.Dialog
import android.content.Context
import androidx.core.content.ContextCompat
import com.belnovo.diodos.meta.R

object ThemeColorManager {

    /**
     * Lists the selectable theme colors. Each constant pairs a color int, a string resource for its
     * display name and a lowercase id. The constructor takes these in the order color, name resource,
     * id, which differs from the order the fields are declared in, so a new constant must follow the
     * constructor's order. CUSTOM starts with the same lightColor as BLUE.
     */
    enum class ThemeColor(
        @JvmField val lightColor: Int,
        /**
         * A string resource ID for the color's display name, not the name text itself.
         */
        @JvmField val nameResId: Int,
        /**
         * A lowercase form of the constant name, with words joined by underscores, such as
         * "deep_purple".
         */
        @JvmField val id: String,
    ) {
        BLUE(-16745729, R.string.theme_color_system_blue, "blue"),
        GREEN(-13318311, R.string.theme_color_green, "green"),
        ORANGE(-27392, R.string.theme_color_orange, "orange"),
        PURPLE(-7722014, R.string.theme_color_purple, "purple"),
        PINK(-37987, R.string.theme_color_pink, "pink"),
        CYAN(-15024996, R.string.theme_color_cyan, "cyan"),
        YELLOW(-10742, R.string.theme_color_yellow, "yellow"),
        RED(-4755847, R.string.theme_color_red, "red"),
        TEAL(-16738680, R.string.theme_color_teal, "teal"),
        LIME(-3285959, R.string.theme_color_lime, "lime"),
        AMBER(-16121, R.string.theme_color_amber, "amber"),
        DEEP_PURPLE(-10011977, R.string.theme_color_deep_purple, "deep_purple"),
        INDIGO(-12627531, R.string.theme_color_indigo, "indigo"),
        BROWN(-8825528, R.string.theme_color_brown, "brown"),
        GRAY(-6381922, R.string.theme_color_gray, "gray"),
        DEEP_ORANGE(-43230, R.string.theme_color_deep_orange, "deep_orange"),
        BLUE_GRAY(-10453621, R.string.theme_color_blue_gray, "blue_gray"),
        CUSTOM(-16745729, R.string.theme_color_custom, "custom");
    }

    /** Tints the dialog's views with the saved theme colour and skins its window. */
    @JvmStatic
    fun applyToDialog(dialog: Dialog) {
        kotlin.applyToDialog(dialog)
    }
}

/** Stroke of a selected option card: the saved theme colour (CUSTOM's stored light value). */
fun selectedStrokeColor(context: Context): Int {
    val prefs = context.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
    val saved = prefs.getString("theme_color_id", null)
        ?.let { id -> ThemeColorManager.ThemeColor.values().find { it.id == id } }
        ?: ThemeColorManager.ThemeColor.BLUE
    return if (saved == ThemeColorManager.ThemeColor.CUSTOM) prefs.getInt("theme_color_custom_light", saved.lightColor) else saved.lightColor
}

/** Stroke of an unselected option card: the divider colour. */
fun defaultStrokeColor(context: Context): Int = ContextCompat.getColor(context, R.color.fly_divider)
