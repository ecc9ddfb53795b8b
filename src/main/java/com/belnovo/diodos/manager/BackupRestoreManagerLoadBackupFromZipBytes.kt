/*
 * Finds backup_metadata.json in a ZIP held in memory and decodes it to BackupData, returning null
 * when the entry is absent or parsing throws.
 */
package com.belnovo.diodos.manager

import android.util.Log
import com.belnovo.diodos.model.BackupData
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlinx.serialization.decodeFromString

private suspend fun BackupRestoreManager.loadBackupFromZipBytes(
    backupBytes: ByteArray
): BackupData? {
    return try {
        backupBytes.inputStream().use { inputStream ->
            ZipInputStream(inputStream).use { zipInputStream ->
                var entry: ZipEntry?

                while (zipInputStream.nextEntry.also { entry = it } != null) {
                    // Only the first entry with this exact name is decoded; the return exits the
                    // whole function, and use closes the stream on the way out.
                    if (entry!!.name == "backup_metadata.json") {
                        val content = zipInputStream.readBytes().toString(Charsets.UTF_8)
                        return json.decodeFromString<BackupData>(content)
                    }
                    zipInputStream.closeEntry()
                }
            }
        }
        null
    } catch (e: Exception) {
        Log.e("BackupRestoreManager", "解析备份字节数据失败", e)
        null
    }
}
