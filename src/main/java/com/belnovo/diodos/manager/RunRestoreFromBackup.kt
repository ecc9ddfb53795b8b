/*
 * Restores a parsed BackupData by handing each section to the matching BackupRestoreManager
 * restore method. Imported profiles, pending profiles, selections and the optional proxy icon
 * config are restored for every backup type, and the settings groups only for a full backup. The
 * active profile id is restored last. An exception in any profile or settings step skips the
 * remaining steps and makes the function return false, while a bad active profile id is only
 * logged.
 */
package com.belnovo.diodos.manager

import android.util.Log
import com.belnovo.diodos.model.BackupData
import com.belnovo.diodos.model.BackupType
import java.util.UUID

/**
 * The constant is private to this file, so the same name in the WebDAV restore file does not
 * clash, and both log under one tag.
 */
private const val TAG = "BackupRestoreManager"

internal suspend fun runRestoreFromBackup(
    manager: BackupRestoreManager,
    data: BackupData,
): Boolean{
    return try {
        // 1. 还原配置相关数据（所有类型都需要）
        manager.restoreImportedProfiles(data.importedProfiles)

        manager.restorePendingProfiles(data.pendingProfiles)

        manager.restoreSelections(data.selections)

        data.proxyIconConfig?.let { config ->
            manager.restoreProxyIconConfig(config)
        }

        // 2. 还原设置数据（仅 FULL_BACKUP）
        if (data.backupType == BackupType.FULL_BACKUP) {
            data.serviceSettings?.let { settings ->
                manager.restoreServiceSettings(settings)
            }

            data.uiSettings?.let { settings ->
                manager.restoreUiSettings(settings)
            }

            data.webDAVSettings?.let { settings ->
                manager.restoreWebDAVSettings(settings)
            }

            data.appLockSettings?.let { settings ->
                manager.restoreAppLockSettings(settings)
            }

            data.dashboardConfig?.let { config ->
                manager.restoreDashboardConfig(config)
            }

            data.trafficData?.let { traffic ->
                manager.restoreTrafficData(traffic)
            }

            // 覆写设置
            data.overrideSettings?.let { settings ->
                manager.restoreOverrideSettings(settings)
            }

            // AI 助手设置
            data.aiAssistantSettings?.let { settings ->
                manager.restoreAiAssistantSettings(settings)
            }
        }

        // 3. 还原活跃配置
        data.activeProfile?.let { profileUuidStr ->
            try {
                // This has its own catch, so a malformed id string such as "abc" only logs a
                // warning and the function still returns true.
                val uuid = UUID.fromString(profileUuidStr)
                manager.serviceStore.activeProfile = uuid
                Log.d(TAG, "活跃配置已还原: $profileUuidStr")
            } catch (e: Exception) {
                Log.w(TAG, "还原活跃配置失败: $profileUuidStr", e)
            }
        }

        true
    } catch (e: Exception) {
        Log.e(TAG, "还原备份失败", e)
        false
    }
}
