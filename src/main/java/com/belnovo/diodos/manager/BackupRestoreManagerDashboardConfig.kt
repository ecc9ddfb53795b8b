/*
 * Reads the dashboard layout from the "dashboard_card_order" preferences. Card order and hidden
 * cards are JSON strings decoded with Gson, while two booleans and every "card_theme@" entry are
 * folded into one string map. Any exception returns a backup with everything empty.
 */
package com.belnovo.diodos.manager

import android.content.Context
import android.util.Log
import com.belnovo.diodos.model.DashboardConfigBackup
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 获取仪表板配置
 */
internal fun BackupRestoreManager.getDashboardConfig(): DashboardConfigBackup {
    return try {
        val sharedPrefs = context.getSharedPreferences("dashboard_card_order", Context.MODE_PRIVATE)

        // A missing key, malformed JSON or a stored JSON null all end as an empty list, since
        // fromJson returns null for "null" and the elvis replaces it.
        val cardOrder = sharedPrefs.getString("card_order", null)?.let {
            val parsed: List<String>? = try {
                val gson = Gson()
                val type = object : TypeToken<List<String>>() {}.type
                gson.fromJson<List<String>>(it, type)
            } catch (e: Exception) {
                emptyList()
            }
            parsed ?: emptyList()
        } ?: emptyList()

        val hiddenCards = sharedPrefs.getString("hidden_cards", null)?.let {
            val parsed: Set<String>? = try {
                val gson = Gson()
                val type = object : TypeToken<Set<String>>() {}.type
                gson.fromJson<Set<String>>(it, type)
            } catch (e: Exception) {
                emptySet()
            }
            parsed ?: emptySet()
        } ?: emptySet()

        val cardThemes = mutableMapOf<String, String>()
        val isCustomOrder = sharedPrefs.getBoolean("is_custom_order", false)
        // The flags are stored as "true" or "false" strings inside the theme map, so readers of
        // cardThemes must tell these two keys apart from theme entries.
        cardThemes["is_custom_order"] = isCustomOrder.toString()
        val isWidgetMode = sharedPrefs.getBoolean("is_widget_mode", false)
        cardThemes["is_widget_mode"] = isWidgetMode.toString()

        // Only String values under the "card_theme@" prefix are copied, and values of any other
        // type with that prefix are dropped.
        sharedPrefs.all.forEach { (key, value) ->
            if (key.startsWith("card_theme@") && value is String) {
                cardThemes[key] = value
            }
        }

        DashboardConfigBackup(
            cardOrder = cardOrder,
            enabledCards = hiddenCards,
            cardSettings = cardThemes
        )
    } catch (e: Exception) {
        Log.w("BackupRestoreManager", "获取仪表板配置失败", e)
        DashboardConfigBackup(
            cardOrder = emptyList(),
            enabledCards = emptySet(),
            cardSettings = emptyMap()
        )
    }
}
