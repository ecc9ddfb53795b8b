/*
 * Gathers the app's current state into one BackupData snapshot on the IO dispatcher. Profile data
 * (the active profile id, imported and pending profiles, selections and the proxy icon config) is
 * always read. Service, UI, WebDAV, app lock, dashboard, traffic, override and AI assistant data
 * is read only for FULL_BACKUP. Any exception is logged and then rethrown, so the caller still
 * sees the failure.
 */
package com.belnovo.diodos.manager

import android.util.Log
import com.belnovo.diodos.model.BackupData
import com.belnovo.diodos.model.BackupType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 创建备份数据
 */
internal suspend fun BackupRestoreManager.createBackup(backupType: BackupType): BackupData {
    // All reads run on Dispatchers.IO, off the caller's thread, and the suspended caller resumes
    // with the built BackupData.
    return withContext(Dispatchers.IO) {
        try {
            // The active profile is kept as its string form, or null when getActiveProfile returns
            // null.
            val activeProfile = serviceStore.getActiveProfile()?.toString()

            val importedProfiles = getAllImportedProfiles()

            val pendingProfiles = getAllPendingProfiles()

            val selections = getAllSelections()

            val proxyIconConfig = getProxyIconConfig()

            // For any type other than FULL_BACKUP, this and every following optional section stays
            // null. Such a backup carries profiles and selections but no settings.
            val serviceSettings = if (backupType == BackupType.FULL_BACKUP) getServiceSettings() else null

            val uiSettings = if (backupType == BackupType.FULL_BACKUP) getUiSettings() else null

            val webdavSettings = if (backupType == BackupType.FULL_BACKUP) getWebDAVSettings() else null

            val appLockSettings = if (backupType == BackupType.FULL_BACKUP) getAppLockSettings() else null

            val dashboardConfig = if (backupType == BackupType.FULL_BACKUP) getDashboardConfig() else null

            val trafficData = if (backupType == BackupType.FULL_BACKUP) getTrafficData() else null

            val overrideData = if (backupType == BackupType.FULL_BACKUP) getOverrideSettings() else null

            val aiAssistantSettings = if (backupType == BackupType.FULL_BACKUP) getAiAssistantSettings() else null

            val backupData = BackupData(
                backupType = backupType,
                activeProfile = activeProfile,
                importedProfiles = importedProfiles,
                pendingProfiles = pendingProfiles,
                selections = selections,
                proxyIconConfig = proxyIconConfig,
                serviceSettings = serviceSettings,
                uiSettings = uiSettings,
                webDAVSettings = webdavSettings,
                appLockSettings = appLockSettings,
                dashboardConfig = dashboardConfig,
                trafficData = trafficData,
                overrideSettings = overrideData,
                aiAssistantSettings = aiAssistantSettings,
            )

            backupData
        } catch (e: Exception) {
            Log.e("BackupRestoreManager", "创建备份失败", e)
            // Rethrowing passes the original exception on to the caller; logging alone would let a
            // partial or failed backup look like success.
            throw e
        }
    }
}
