/*
 * Scans a backup ZIP opened from a content URI for the backup_metadata.json entry and decodes it
 * into BackupData; a null stream, an absent entry or any read or decode error all end in null.
 */
package com.belnovo.diodos.manager

import android.net.Uri
import android.util.Log
import com.belnovo.diodos.model.BackupData
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlinx.serialization.decodeFromString

private suspend fun BackupRestoreManager.loadBackupFromZip(uri: Uri): BackupData? {
    return try {
        // If the resolver gives no stream, the safe call skips the block and control falls to the
        // warning below; the return from inside use still closes both streams.
        context.contentResolver.openInputStream(uri)?.use { inputStream ->
            ZipInputStream(inputStream).use { zipInputStream ->
                var entry: ZipEntry?

                while (zipInputStream.nextEntry.also { entry = it } != null) {
                    val currentEntry = entry!!

                    if (currentEntry.name == "backup_metadata.json") {
                        val content = zipInputStream.readBytes().toString(Charsets.UTF_8)
                        val backupData = json.decodeFromString<BackupData>(content)
                        backupData.importedProfiles.size
                        return backupData
                    }

                    zipInputStream.closeEntry()
                }
            }
        }

        Log.w("BackupRestoreManager", "未找到备份元数据文件")
        null
    } catch (e: Exception) {
        Log.e("BackupRestoreManager", "加载备份失败", e)
        null
    }
}
