/*
 * Opens an output stream for a content URI and wraps it in a zip stream, then lets the manager's
 * writeEnhancedBackupToZip add the entries. Returns true on success, or false after logging any
 * exception.
 */
package com.belnovo.diodos.manager

import android.net.Uri
import android.util.Log

import com.belnovo.diodos.model.EnhancedBackupData

import java.util.zip.ZipOutputStream

/**
 * 保存增强版备份文件到Zip
 */
internal class SaveEnhancedBackupToZipTask(
    private val manager: BackupRestoreManager,
    private val uri: Uri,
    private val backupData: EnhancedBackupData
) {
    suspend operator fun invoke(): Boolean {
        return try {
            // The use blocks close the zip stream first, finishing the archive, and then the
            // output stream, before true is returned. A null stream skips writing entirely.
            manager.context.contentResolver.openOutputStream(uri)?.use { outputStream ->
                ZipOutputStream(outputStream).use { zipOut ->
                    manager.writeEnhancedBackupToZip(backupData, zipOut)
                    Log.d(
                        "BackupRestoreManager",
                        "增强版备份元数据已保存"
                    )
                }
            }
            true
        } catch (e: Exception) {
            Log.e(
                "BackupRestoreManager",
                "保存增强版备份失败",
                e
            )
            false
        }
    }
}
