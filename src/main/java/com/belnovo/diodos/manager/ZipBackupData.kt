/*
 * Serializes a BackupData to JSON and packs it into an in-memory ZIP with one backup_metadata.json
 * entry, returning the archive bytes.
 */
package com.belnovo.diodos.manager

import com.belnovo.diodos.model.BackupData
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString

/**
 * 将备份数据打包为ZIP格式
 */
private suspend fun BackupRestoreManager.createBackupZipBytes(backupData: BackupData): ByteArray {
    return withContext(Dispatchers.IO) {
        val outputStream = ByteArrayOutputStream()

        // Closing the stream through use finishes the archive, so the bytes are read only after
        // this block ends.
        ZipOutputStream(outputStream).use { zos ->
            // 添加元数据文件
            val metadataJson = json.encodeToString(backupData)
            zos.putNextEntry(ZipEntry("backup_metadata.json"))
            // Written as UTF-8, whatever the device's default charset is.
            zos.write(metadataJson.toByteArray(Charsets.UTF_8))
            zos.closeEntry()
        }

        outputStream.toByteArray()
    }
}
