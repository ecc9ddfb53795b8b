/*
 * Reads a backup ZIP held in memory in one pass and turns it into an EnhancedBackupData, or null
 * when no metadata entry is found or any step throws. Each entry is routed by its path. A metadata
 * JSON sets the app part, and entries under system/ fill maps of SharedPreferences and file texts
 * plus a directory list. After the loop the system pieces are attached to the metadata with copy,
 * so the order of entries in the archive does not matter.
 */
package com.belnovo.diodos.manager

import android.util.Log
import com.belnovo.diodos.model.BackupData
import com.belnovo.diodos.model.EnhancedBackupData
import com.belnovo.diodos.model.SystemBackupData
import java.util.zip.ZipInputStream

/**
 * 从 ZIP 字节数组加载增强版备份数据
 */
private suspend fun BackupRestoreManager.loadEnhancedBackupFromZipBytes(backupBytes: ByteArray): EnhancedBackupData? {
    // Any exception from unzipping or JSON decoding is caught below, logged and turned into null,
    // so a corrupt archive never reaches the caller as an error.
    return try {
        // use closes the ZipInputStream even when decoding throws part way through.
        ZipInputStream(backupBytes.inputStream()).use { zipInput ->
            var enhancedBackupData: EnhancedBackupData? = null
            var systemBackupData: SystemBackupData? = null
            val sharedPrefsMap = mutableMapOf<String, Map<String, String>>()
            val systemFilesMap = mutableMapOf<String, String>()
            var directoryStructure: List<String>? = null

            var entry = zipInput.nextEntry
            while (entry != null) {
                when {
                    entry.name == "enhanced_backup_metadata.json" -> {
                        // 读取增强版备份元数据
                        val content = zipInput.readBytes().toString(Charsets.UTF_8)
                        enhancedBackupData = EnhancedBackupManager.json.decodeFromString<EnhancedBackupData>(content)
                    }
                    // If both metadata files are present, whichever comes later in the archive
                    // wins, because each branch overwrites enhancedBackupData; the converted
                    // legacy data carries only the fields listed here.
                    entry.name == "backup_metadata.json" -> {
                        // 兼容旧版备份，仅恢复 app 配置部分
                        val content = zipInput.readBytes().toString(Charsets.UTF_8)
                        val backupData = json.decodeFromString<BackupData>(content)
                        enhancedBackupData = EnhancedBackupData(
                            backupType = backupData.backupType,
                            activeProfile = backupData.activeProfile,
                            importedProfiles = backupData.importedProfiles,
                            pendingProfiles = backupData.pendingProfiles,
                            selections = backupData.selections,
                            proxyIconConfig = backupData.proxyIconConfig
                        )
                    }
                    entry.name == "system/directory_structure.json" -> {
                        // 读取目录结构
                        val content = zipInput.readBytes().toString(Charsets.UTF_8)
                        directoryStructure = json.decodeFromString<List<String>?>(content)
                    }
                    // Example: "system/shared_preferences/settings.json" gives prefName
                    // "settings"; its JSON must be a flat object of string values, otherwise
                    // decoding throws and the whole load returns null.
                    entry.name.startsWith("system/shared_preferences/") && entry.name.endsWith(".json") -> {
                        // 读取 SharedPreferences
                        val prefName = entry.name.removePrefix("system/shared_preferences/").removeSuffix(".json")
                        val content = zipInput.readBytes().toString(Charsets.UTF_8)
                        val prefsData = json.decodeFromString<Map<String, String>>(content)
                        sharedPrefsMap[prefName] = prefsData
                    }
                    // Every file under system/files/ is decoded as UTF-8 text and keyed by its
                    // path with subfolders kept, e.g. "system/files/a/b.txt" becomes "a/b.txt".
                    entry.name.startsWith("system/files/") -> {
                        // 读取系统文件
                        val fileName = entry.name.removePrefix("system/files/")
                        val fileContent = zipInput.readBytes().toString(Charsets.UTF_8)
                        systemFilesMap[fileName] = fileContent
                    }
                }
                zipInput.closeEntry()
                entry = zipInput.nextEntry
            }

            // 组装增强版备份数据
            if (enhancedBackupData != null) {
                // 构建系统备份数据
                if (sharedPrefsMap.isNotEmpty() || systemFilesMap.isNotEmpty() || directoryStructure != null) {
                    // System data is built only when at least one system entry was found,
                    // otherwise systemBackupData stays null; a missing directory list becomes an
                    // empty list.
                    systemBackupData = SystemBackupData(
                        sharedPreferences = sharedPrefsMap,
                        fileContents = systemFilesMap,
                        directoryStructure = directoryStructure ?: emptyList()
                    )
                }

                // 合并备份数据
                val finalBackupData = enhancedBackupData.copy(
                    systemBackup = systemBackupData
                )

                finalBackupData
            } else {
                // Without either metadata file, any system entries that were read are discarded.
                null
            }
        }
    } catch (e: Exception) {
        Log.e("BackupRestoreManager", "解析增强版备份字节数据失败", e)
        null
    }
}
