/*
 * Holds one backup as a single serializable record: a format version, a creation time, a backup
 * type, and optional sections for profiles, selections and each settings group, so a whole backup
 * encodes or decodes in one call.
 */
package com.belnovo.diodos.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoded input that lacks a field still builds; timestamp takes the
 * current clock time when no value is given.
 */
@Serializable
data class BackupData(
    val version: String = "1.2",
    val timestamp: Long = System.currentTimeMillis(),
    val backupType: BackupType = BackupType.CONFIG_ONLY,
    val activeProfile: String? = null, // 激活的 Profile
    val importedProfiles: List<ImportedProfileBackup> = emptyList(), // 已导入的profiles配置
    val pendingProfiles: List<PendingProfileBackup> = emptyList(), // 待处理profiles
    val selections: List<SelectionBackup> = emptyList(), // 选择状态备份
    val proxyIconConfig: ProxyIconConfigBackup? = null, // 图标配置备份
    val serviceSettings: ServiceSettingsBackup? = null, // 服务设置备份
    val uiSettings: UiSettingsBackup? = null, // UI设置备份
    val webDAVSettings: WebDAVSettingsBackup? = null, // WebDAV设置备份
    val appLockSettings: AppLockSettingsBackup? = null, // 应用锁定设置备份
    val dashboardConfig: DashboardConfigBackup? = null, // 仪表盘配置备份
    val trafficData: TrafficDataBackup? = null, // 流量统计备份
    val overrideSettings: OverrideSettingsBackup? = null, // 覆写配置备份
    val aiAssistantSettings: AiAssistantSettingsBackup? = null // AI助手设置备份
)
