/*
 * Runs a WebDAV backup on the IO dispatcher. It reads the stored WebDAV settings, builds backup
 * content for the requested type, compresses it to ZIP bytes and uploads them. The optional
 * callback gets fixed steps (10, 30, 40) before the upload, and the upload itself reports through
 * a UnifiedTrafficManager.
 */
package com.belnovo.diodos.manager

import android.content.Context
import android.util.Log
import com.belnovo.diodos.client.WebDAVClient
import com.belnovo.diodos.model.BackupType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BackupRestoreManager(context: Context) {
    companion object {
        private const val TAG = "BackupRestoreManager"
    }

    // WebDAV配置存储
    internal val webDAVStore = WebDAVConfigStore(context)

    /**
     * 执行WebDAV备份
     */
    suspend fun backupToWebDAV(
        backupType: BackupType,
        progressCallback: ((Int, String) -> Unit)? = null
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "开始WebDAV备份，类型: $backupType")

            // 获取WebDAV配置
            val config = webDAVStore.getWebDAVConfig()
            // An invalid config stops here, before any client is built or data gathered, so the
            // caller gets false with no progress reported.
            if (!config.isValid()) {
                Log.w(TAG, "WebDAV配置无效")
                return@withContext false
            }

            // 创建WebDAV客户端
            val webdavClient = WebDAVClient(config)

            // 根据备份类型收集数据
            progressCallback?.invoke(10, "正在收集备份数据...")
            val enhanced = createEnhancedBackup(backupType)

            // 创建增强备份ZIP
            progressCallback?.invoke(30, "正在压缩备份数据...")
            val zipBytes = createOptimizedEnhancedBackupZipBytes(enhanced)

            // 上传到WebDAV，通过统一流量管理器获取总进度
            progressCallback?.invoke(40, "开始上传到WebDAV...")
            // Gets this manager and the caller's callback, which may be null.
            val trafficManager = UnifiedTrafficManager(this@BackupRestoreManager, progressCallback)
            val success = webdavClient.uploadBackupWithProgress(zipBytes, trafficManager)

            if (success) {
                Log.d(TAG, "WebDAV备份成功，类型: $backupType")
                true
            } else {
                Log.e(TAG, "WebDAV增强版备份失败")
                false
            }
        } catch (e: Exception) {
            // An exception from config reading, data building, compression or upload is logged and
            // turned into false instead of reaching the caller.
            Log.e(TAG, "WebDAV增强版备份异常", e)
            false
        }
    }

}
