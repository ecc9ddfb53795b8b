/*
 * Restores AI assistant settings from a backup into AgentStore and its preferences. Configs are
 * normalized and saved first. Next, the stored active id is checked against them and the toggles
 * are written. Finally one config is chosen and applied. Errors are logged and swallowed.
 */
package com.belnovo.diodos.manager

import android.util.Log
import com.belnovo.diodos.agent.store.AgentStore
import com.belnovo.diodos.model.AiAssistantSettingsBackup
import java.util.UUID

/**
 * 恢复 AI 助手配置
 */
internal suspend fun BackupRestoreManager.restoreAiAssistantSettings(backup: AiAssistantSettingsBackup): Int {
    return try {
        // 写入 configs
        val configs = backup.configs.map { cfg ->
            AgentStore.SavedAiConfig(
                id = cfg.id.ifBlank { UUID.randomUUID().toString() },
                alias = cfg.alias,
                provider = if (cfg.provider.equals("claude", ignoreCase = true)) "claude" else "openai",
                apiKey = cfg.apiKey,
                baseUrl = cfg.baseUrl,
                model = cfg.model,
                toolCallCompatMode = cfg.toolCallCompatMode
            )
        }

        // 使用 AgentStore 的公共方法保存所有配置
        agentStore.saveAllConfigs(configs)

        // 恢复其他配置
        val prefs = agentStore.prefs

        // 当前激活的配置已不存在时清除
        val configIds = configs.map { it.id }
        // contains(null) is false, so an unset active id also takes this path and is written as
        // null.
        if (!configIds.contains(prefs.getString("active_config_id", null))) {
            prefs.edit().putString("active_config_id", null).apply()
        }

        // 恢复自动重试开关
        agentStore.prefs.edit().putBoolean("auto_retry_enabled", backup.autoRetryEnabled).apply()

        // 恢复重试次数
        agentStore.prefs.edit().putInt("retry_count", backup.retryCount.coerceIn(1, 10)).apply()

        // 恢复自动滚动开关
        agentStore.prefs.edit().putBoolean("auto_scroll_enabled", backup.autoScrollEnabled).apply()

        // 查找当前激活的配置
        val targetActiveId = backup.activeConfigId
            ?: backup.configs.firstOrNull { it.active }?.id
        // Choice order is backup.activeConfigId, else the first config flagged active, else the
        // first restored config. Example: an activeConfigId "x" absent from configs falls straight
        // to the first config.
        val targetId = targetActiveId?.takeIf { id -> configs.any { it.id == id } }
            ?: configs.firstOrNull()?.id
        if (targetId == null) {
            // 没有配置时，仅记录 provider，避免误选导致无配置可用
            agentStore.prefs.edit()
                .putString("provider", if (backup.apiProvider.equals("claude", ignoreCase = true)) "claude" else "openai")
                .apply()
        } else {
            // If the lookup returns null, nothing is activated and the active id keeps whatever
            // the earlier check left.
            val targetConfig = agentStore.getConfigById(targetId)
            if (targetConfig != null) {
                agentStore.prefs.edit().putString("active_config_id", targetId).apply()
                agentStore.applyConfig(targetConfig)
            }
        }

        Log.d("BackupRestoreManager", "AI助手配置已还原: ${configs.size} 项")
    } catch (e: Exception) {
        Log.e("BackupRestoreManager", "还原AI助手配置失败", e)
    }
}
