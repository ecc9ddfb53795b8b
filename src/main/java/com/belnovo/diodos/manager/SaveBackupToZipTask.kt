/*
 * Serializes BackupData to JSON with the manager's Json instance and writes it as the only entry
 * of a zip archive at a content URI. Returns true on success, or false after logging any
 * exception.
 */
package com.belnovo.diodos.manager

import android.net.Uri
import android.util.Log

import com.belnovo.diodos.model.BackupData

import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * 保存备份到Zip
 */
internal class SaveBackupToZipTask(
    private val manager: BackupRestoreManager,
    private val uri: Uri,
    private val backupData: BackupData
) {
    operator fun invoke(): Boolean {
        return try {
            // If the resolver returns null for the URI, the use block is skipped and the method
            // still returns true.
            manager.context.contentResolver.openOutputStream(uri)?.use { outputStream ->
                ZipOutputStream(outputStream).use { zipOut ->
                    // 创建元数据文件
                    val metadataJson = manager.json.encodeToString(
                        BackupData.serializer(),
                        backupData
                    )
                    val metadataEntry = ZipEntry("backup_metadata.json")
                    zipOut.putNextEntry(metadataEntry)
                    // The text is written as UTF-8, which is Kotlin's default for toByteArray.
                    zipOut.write(metadataJson.toByteArray())
                    zipOut.closeEntry()
                    Log.d("BackupRestoreManager", "元数据已保存")
                }
            }
            true
        } catch (e: Exception) {
            Log.e("BackupRestoreManager", "保存备份失败", e)
            false
        }
    }

}
