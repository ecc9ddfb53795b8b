/*
 * Downloads the backup archive from the configured WebDAV server and restores it, reporting
 * progress through the optional callback at fixed points 10, 65, 75 and 100. The archive is first
 * parsed as the enhanced format. Only if that yields null is it parsed as the older format and
 * passed to restoreFromBackup. The function returns false for an invalid config, a missing file,
 * an archive that parses in neither format, a failed restore or any thrown exception.
 */
package com.belnovo.diodos.manager

import android.util.Log
import com.belnovo.diodos.client.WebDAVClient

private const val TAG = "BackupRestoreManager"

suspend fun runRestoreFromWebDAVWithProgress(
    manager: BackupRestoreManager,
    progressCallback: ((Int, String) -> Unit)?
): Boolean{
    return try {
        val config = manager.webDAVStore.getWebDAVConfig()
        if (!config.isValid()) {
            Log.w(TAG, "WebDAV配置无效")
            return false
        }

        val client = WebDAVClient(config)

        progressCallback?.invoke(10, "正在从WebDAV下载备份...")
        // The same callback is also passed to UnifiedTrafficManager for the download.
        val trafficManager = UnifiedTrafficManager(manager, progressCallback)
        val zipBytes = client.downloadBackupWithProgress(trafficManager)
        if (zipBytes == null) {
            Log.w(TAG, "WebDAV备份文件不存在")
            return false
        }

        progressCallback?.invoke(65, "正在解析备份数据...")
        
        // 尝试按增强版格式解析
        val enhancedData = manager.loadEnhancedBackupFromZipBytes(zipBytes)
        if (enhancedData != null) {
            progressCallback?.invoke(75, "正在还原增强版备份...")
            val result = manager.restoreEnhancedBackup(enhancedData)
            // The 100 step is reported only on success, so after a failed restore the last value
            // the callback received is 75.
            if (result) {
                progressCallback?.invoke(100, "还原完成")
            } else {
                Log.e(TAG, "从WebDAV还原增强版备份失败")
            }
            return result
        }
        
        // 回退到旧版格式
        val data = manager.loadBackupFromZipBytes(zipBytes)
        if (data == null) {
            Log.e(TAG, "解析WebDAV备份数据失败")
            return false
        }

        progressCallback?.invoke(75, "正在还原备份...")
        val result = manager.restoreFromBackup(data)
        if (result) {
            progressCallback?.invoke(100, "还原完成")
        } else {
            Log.e(TAG, "从WebDAV还原旧版备份失败")
        }
        result
    } catch (e: Exception) {
        Log.e(TAG, "从WebDAV还原异常", e)
        false
    }
}
