/*
 * The accent colour the user picked on the theme screen: the ThemeColor whose id is stored under
 * theme_color_id in ui_theme_preferences, or the stored custom colour for CUSTOM. A missing or
 * unknown id gives BLUE.
 */
package com.belnovo.diodos.design.util

import android.content.Context
import com.belnovo.diodos.util.ThemeColorManager

fun Context.getPrimaryColor(): Int {
    val prefs = getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
    val id = prefs.getString("theme_color_id", null)
    val color = ThemeColorManager.ThemeColor.values().find { it.id == id }
        ?: ThemeColorManager.ThemeColor.BLUE
    return if (color == ThemeColorManager.ThemeColor.CUSTOM) {
        prefs.getInt("theme_color_custom_light", color.lightColor)
    } else {
        color.lightColor
    }
}
