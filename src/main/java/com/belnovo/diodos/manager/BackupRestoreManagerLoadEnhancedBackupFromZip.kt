/*
 * Loads an enhanced backup from a ZIP at a content URI, falling back to the plain backup format. A
 * first pass collects the enhanced metadata entry plus any system preferences, files and directory
 * listing, in whatever order they appear, and merges them only after the loop ends. If no enhanced
 * metadata was found, the URI is opened a second time and scanned for backup_metadata.json, whose
 * fields are copied into an EnhancedBackupData. Any exception is logged and yields null.
 */
package com.belnovo.diodos.manager

import android.net.Uri
import android.util.Log
import com.belnovo.diodos.model.BackupData
import com.belnovo.diodos.model.EnhancedBackupData
import com.belnovo.diodos.model.SystemBackupData
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlinx.serialization.decodeFromString

private suspend fun BackupRestoreManager.loadEnhancedBackupFromZip(uri: Uri): EnhancedBackupData? {
    return try {
        context.contentResolver.openInputStream(uri)?.use { inputStream ->
            ZipInputStream(inputStream).use { zipInputStream ->
                var entry: ZipEntry?
                var enhancedBackupData: EnhancedBackupData? = null
                // Keyed by path relative to system/files/; each value is the whole entry decoded
                // as UTF-8 text.
                val systemFiles = mutableMapOf<String, String>()
                // Filled both from the bulk preferences entry and from per-file entries; a later
                // entry with the same key replaces an earlier one, so archive order decides which
                // wins.
                val systemPreferences = mutableMapOf<String, Map<String, String>>()
                var directoryStructure: List<String>? = null

                while (zipInputStream.nextEntry.also { entry = it } != null) {
                    val currentEntry = entry!!

                    when {
                        currentEntry.name == "enhanced_backup_metadata.json" -> {
                            val content = zipInputStream.readBytes().toString(Charsets.UTF_8)
                            // Decoded with the json instance of enhancedBackupManager rather than
                            // this manager's own.
                            enhancedBackupData = EnhancedBackupManager.json.decodeFromString<EnhancedBackupData>(content)
                        }
                        currentEntry.name == "system/shared_preferences.json" -> {
                            val content = zipInputStream.readBytes().toString(Charsets.UTF_8)
                            val bulkPreferences: Map<String, Map<String, String>> =
                                json.decodeFromString(content)
                            systemPreferences.putAll(bulkPreferences)
                        }
                        currentEntry.name == "system/directory_structure.json" -> {
                            val content = zipInputStream.readBytes().toString(Charsets.UTF_8)
                            directoryStructure = json.decodeFromString(content)
                        }
                        currentEntry.name.startsWith("system/shared_preferences/") &&
                            currentEntry.name.endsWith(".json") -> {
                            // For example, system/shared_preferences/settings.json gives the key
                            // settings.
                            val key = currentEntry.name
                                .removePrefix("system/shared_preferences/")
                                .removeSuffix(".json")
                            val content = zipInputStream.readBytes().toString(Charsets.UTF_8)
                            val preferences: Map<String, String> = json.decodeFromString(content)
                            systemPreferences[key] = preferences
                        }
                        currentEntry.name.startsWith("system/files/") -> {
                            // For example, system/files/config/a.txt is stored under config/a.txt.
                            val filePath = currentEntry.name.removePrefix("system/files/")
                            val fileContent = zipInputStream.readBytes().toString(Charsets.UTF_8)
                            systemFiles[filePath] = fileContent
                        }
                    }

                    zipInputStream.closeEntry()
                }

                // System data found before or after the metadata entry is attached here, since the
                // merge waits until every entry has been read.
                if (enhancedBackupData != null) {
                    return enhancedBackupData.copy(
                        systemBackup = if (
                            systemPreferences.isNotEmpty() ||
                            systemFiles.isNotEmpty() ||
                            directoryStructure != null
                        ) {
                            // When only preferences or files were found, the absent directory
                            // listing becomes an empty list.
                            SystemBackupData(
                                sharedPreferences = systemPreferences,
                                fileContents = systemFiles,
                                directoryStructure = directoryStructure ?: emptyList(),
                            )
                        } else {
                            // Null here replaces whatever system value the decoded metadata
                            // carried.
                            null
                        },
                    )
                }
            }
        }

        // Reached only when no enhanced metadata entry exists or the first stream was null; the
        // archive is read again from the start because ZipInputStream only moves forward.
        context.contentResolver.openInputStream(uri)?.use { inputStream ->
            ZipInputStream(inputStream).use { zipInputStream ->
                var entry: ZipEntry?

                while (zipInputStream.nextEntry.also { entry = it } != null) {
                    val currentEntry = entry!!

                    if (currentEntry.name == "backup_metadata.json") {
                        val content = zipInputStream.readBytes().toString(Charsets.UTF_8)
                        val backupData = json.decodeFromString<BackupData>(content)
                        // Fields absent from BackupData, including system, keep the
                        // EnhancedBackupData constructor defaults, so entries under system/ are
                        // ignored in this path.
                        return EnhancedBackupData(
                            backupType = backupData.backupType,
                            activeProfile = backupData.activeProfile,
                            importedProfiles = backupData.importedProfiles,
                            pendingProfiles = backupData.pendingProfiles,
                            selections = backupData.selections,
                            proxyIconConfig = backupData.proxyIconConfig,
                        )
                    }

                    zipInputStream.closeEntry()
                }
            }
        }

        Log.w("BackupRestoreManager", "未找到备份元数据文件")
        null
    } catch (e: Exception) {
        Log.e("BackupRestoreManager", "加载增强版备份失败", e)
        null
    }
}
