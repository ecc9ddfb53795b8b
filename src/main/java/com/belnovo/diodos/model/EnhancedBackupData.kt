/*
 * Holds one backup snapshot as a serializable value: version, creation time and type, then user
 * profiles, selections, per-area settings and system data, each nullable or empty so a backup may
 * carry only some sections.
 */
package com.belnovo.diodos.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization decodes input that lacks any of these
 * fields; timestamp is read from the clock when the object is built.
 */
@Serializable
data class EnhancedBackupData(
    val version: String = "2.1",
    val timestamp: Long = System.currentTimeMillis(),
    val backupType: BackupType = BackupType.CONFIG_ONLY,
    
    // 用户配置数据
    val activeProfile: String? = null,
    val importedProfiles: List<ImportedProfileBackup> = emptyList(),
    val pendingProfiles: List<PendingProfileBackup> = emptyList(), // 暂存配置
    val selections: List<SelectionBackup> = emptyList(),
    
    // 应用设置
    val proxyIconConfig: ProxyIconConfigBackup? = null,
    val serviceSettings: ServiceSettingsBackup? = null,
    val uiSettings: UiSettingsBackup? = null,
    val webDAVSettings: WebDAVSettingsBackup? = null,
    val appLockSettings: AppLockSettingsBackup? = null,
    val dashboardConfig: DashboardConfigBackup? = null,
    val trafficData: TrafficDataBackup? = null,
    val overrideSettings: OverrideSettingsBackup? = null,
    val aiAssistantSettings: AiAssistantSettingsBackup? = null,
    
    // 系统备份数据
    val systemBackup: SystemBackupData? = null
)
