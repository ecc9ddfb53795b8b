/*
 * Writes backed-up dashboard card order, hidden cards, flags and per-card theme overrides into the
 * dashboard_card_order preferences through one editor, applied at the end.
 */
package com.belnovo.diodos.manager

import android.content.Context
import android.util.Log
import com.belnovo.diodos.model.DashboardConfigBackup
import com.google.gson.Gson

/**
 * 恢复仪表板配置
 */
internal suspend fun BackupRestoreManager.restoreDashboardConfig(config: DashboardConfigBackup): Int {
    return try {
        val prefs = context.getSharedPreferences("dashboard_card_order", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        
        // 序列化为JSON字符串
        val gson = Gson()
        
        // 恢复卡片顺序
        if (config.cardOrder.isNotEmpty()) {
            // An empty list is skipped, which leaves the current stored order in place rather than
            // clearing it.
            val cardOrderJson = gson.toJson(config.cardOrder)
            editor.putString("card_order", cardOrderJson)
        }
        
        // 恢复隐藏卡片
        if (config.enabledCards.isNotEmpty()) {
            // enabledCards is stored under the hidden_cards key.
            val hiddenCardsJson = gson.toJson(config.enabledCards)
            editor.putString("hidden_cards", hiddenCardsJson)
        }
        
        // 恢复设置
        config.cardSettings["is_custom_order"]?.let { editor.putBoolean("is_custom_order", it.toBoolean()) }
        // A flag becomes true only for the string "true", ignoring case.
        config.cardSettings["is_widget_mode"]?.let { editor.putBoolean("is_widget_mode", it.toBoolean()) }

        // 清理旧的主题覆盖配置，避免与备份冲突
        val oldKeys = prefs.all.keys.filter { it.startsWith("card_theme@") }
        // Removals are queued on the same editor as the puts below, so themes absent from the
        // backup are gone after apply.
        oldKeys.forEach { key -> editor.remove(key) }

        // 恢复卡片主题覆盖配置
        config.cardSettings.forEach { (key, value) ->
            if (key.startsWith("card_theme@")) {
                editor.putString(key, value)
            }
        }

        editor.apply()

        Log.d("BackupRestoreManager", "仪表板配置已还原")
    } catch (e: Exception) {
        Log.e("BackupRestoreManager", "还原仪表板配置失败", e)
    }
}
