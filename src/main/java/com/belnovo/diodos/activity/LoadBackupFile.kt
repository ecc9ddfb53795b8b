/*
 * Loads a backup zip from a chosen URI and summarizes its contents in a confirmation dialog. Only
 * on confirm does it launch a coroutine that restores the backup and toasts a detailed result. The
 * backup is parsed once, and the confirm callback reuses that same object instead of reading the
 * file again. A null parse result is treated as an invalid file, and any exception while loading
 * shows a load-failed message.
 */
package com.belnovo.diodos.activity

import android.net.Uri
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.belnovo.diodos.dialog.LanBackupDialogStyler
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.BackupType

import kotlinx.coroutines.launch

/**
 * 加载备份文件
 */
internal suspend fun BackupRestoreActivity.loadBackupFile(uri: Uri) {
    // This outer try covers only the loading and the dialog. Exceptions thrown inside the confirm
    // coroutine are caught by that coroutine's own try.
    try {
        // 读取为增强备份格式
        Toast.makeText(this, "正在加载备份文件...", Toast.LENGTH_SHORT).show()

        val enhancedBackup = backupManager.loadEnhancedBackupFromZip(uri)

        if (enhancedBackup != null) {
            // 增强备份格式 - 统计待还原的配置文件数量
            val fileCount = enhancedBackup.importedProfiles.size + enhancedBackup.pendingProfiles.size

            val backupTypeText = when (enhancedBackup.backupType) {
                BackupType.CONFIG_ONLY -> "配置备份"
                BackupType.FULL_BACKUP -> "全量备份"
            }

            // Only a full backup adds a settings suffix. With 12 preferences and 2 files, the
            // suffix shows those counts. A full backup without systemBackup still notes that all
            // app settings are included.
            val systemSettingsInfo = if (enhancedBackup.backupType == BackupType.FULL_BACKUP) {
                val sysBackup = enhancedBackup.systemBackup
                val sysInfo = if (sysBackup != null) {
                    "，系统设置（${sysBackup.sharedPreferences.size} 个配置项，${sysBackup.fileContents.size} 个文件）"
                } else {
                    ""
                }
                "，包含所有应用设置$sysInfo"
            } else {
                ""
            }

            val message = "检测到 ${backupTypeText}，将要还原 ${fileCount} 个配置文件${systemSettingsInfo}，这将覆盖现有配置。是否继续？"

            LanBackupDialogStyler.show(
                context = this,
                title = "确认还原",
                message = message,
                positiveText = "确认",
                negativeText = "取消",
                onConfirm = {
                    // 还原是异步的，放到协程里处理
                    lifecycleScope.launch {
                        try {
                            Toast.makeText(
                                this@loadBackupFile,
                                "正在还原配置...",
                                Toast.LENGTH_SHORT
                            ).show()

                            // 数据已经可用，直接还原
                            val success = backupManager.restoreEnhancedBackup(enhancedBackup)

                            if (success) {
                                // Icon rule and cache-file counts are appended only when the
                                // backup carries an icon config.
                                val iconInfo = if (enhancedBackup.proxyIconConfig != null) {
                                    val config = enhancedBackup.proxyIconConfig
                                    "，图标配置（${config.rules.size} 个规则，${config.iconCacheFiles.size} 个缓存文件）"
                                } else {
                                    ""
                                }
                                val backupTypeText = when (enhancedBackup.backupType) {
                                    BackupType.CONFIG_ONLY -> "配置还原"
                                    BackupType.FULL_BACKUP -> "全量还原"
                                }
                                // This rebuilds the same settings suffix as the confirmation
                                // message, so the success toast lists what was restored.
                                val systemSettingsRestored = if (enhancedBackup.backupType == BackupType.FULL_BACKUP) {
                                    val sysBackup = enhancedBackup.systemBackup
                                    val sysInfo = if (sysBackup != null) {
                                        "，系统设置（${sysBackup.sharedPreferences.size} 个配置项，${sysBackup.fileContents.size} 个文件）"
                                    } else {
                                        ""
                                    }
                                    "，包含所有应用设置$sysInfo"
                                } else {
                                    ""
                                }
                                Toast.makeText(
                                    this@loadBackupFile,
                                    "$backupTypeText 成功！已还原 ${fileCount} 个配置文件${iconInfo}${systemSettingsRestored}",
                                    Toast.LENGTH_LONG
                                ).show()
                            } else {
                                Toast.makeText(
                                    this@loadBackupFile,
                                    "还原失败",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        } catch (e: Exception) {
                            // Exceptions from the restore are shown in a long toast with their
                            // message, unlike the short toast for a false result.
                            Toast.makeText(
                                this@loadBackupFile,
                                "还原失败: ${e.message}",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            )
        } else {
            // 无效的备份文件
            Toast.makeText(
                this,
                getString(R.string.backup_invalid_file),
                Toast.LENGTH_SHORT
            ).show()
        }
    } catch (e: Exception) {
        // On a load failure, the exception message is passed as the format argument of the failure
        // string.
        Toast.makeText(
            this,
            getString(R.string.backup_load_failed, e.message),
            Toast.LENGTH_LONG
        ).show()
    }
}
