/*
 * Builds a backup entry for every imported profile. It walks the UUIDs from ImportedDao, loads
 * each record, then reads that profile's config.yaml and provider files from its folder under
 * context.importedDir. Each file read tries a plain UTF-8 readText first and falls back to
 * readLargeFileInChunks if that throws. Failures stay contained at three levels: a bad file is
 * skipped, a bad profile is dropped, and an outer failure yields an empty list.
 */
package com.belnovo.diodos.manager

import android.util.Log
import com.belnovo.diodos.model.ImportedProfileBackup
import com.belnovo.diodos.service.data.Imported
import com.belnovo.diodos.service.util.importedDir

/**
 * 获取所有导入的配置（包括文件内容）
 */
internal suspend fun BackupRestoreManager.getAllImportedProfiles(): List<ImportedProfileBackup> {
    return try {
        val dao = ImportedDao()
        val backups = mutableListOf<ImportedProfileBackup>()
        // Each iteration handles one UUID, and an exception inside it only loses this profile
        // because the inner try turns it into null.
        for (uuid in dao.queryAllUUIDs()) {
            val backup = try {
                val imported: Imported? = dao.queryByUUID(uuid)
                // A UUID with no matching record yields null, which is filtered out below instead
                // of stopping the loop.
                if (imported == null) {
                    null
                } else {
                    val importDir = context.importedDir.resolve(uuid.toString())

                    // 读取配置文件内容
                    val configFile = importDir.resolve("config.yaml")
                    // Stays null when config.yaml is missing or both read attempts fail, so the
                    // backup still keeps the profile's metadata without its content.
                    var configContent: String? = null
                    if (configFile.exists()) {
                        // 先尝试直接读取
                        try {
                            configContent = configFile.readText(Charsets.UTF_8)
                        } catch (e: Exception) {
                            Log.w("BackupRestoreManager", "Failed to read config content for ${imported.name}, will retry with chunked reading", e)
                            // 如果直接读取失败（可能是大文件），使用分块读取
                            try {
                                configContent = readLargeFileInChunks(configFile)
                            } catch (e2: Exception) {
                                Log.e("BackupRestoreManager", "Failed to read large config file for ${imported.name}", e2)
                            }
                        }
                    }

                    // 读取providers文件内容
                    val providersDir = importDir.resolve("providers")
                    val providers = mutableMapOf<String, String>()
                    // Providers are keyed by bare file name, subdirectories are skipped by the
                    // isFile check, and a null listFiles result counts as no providers.
                    if (providersDir.exists() && providersDir.isDirectory) {
                        providersDir.listFiles()?.forEach { providerFile ->
                            if (providerFile.isFile) {
                                // 先尝试直接读取
                                try {
                                    val content = providerFile.readText(Charsets.UTF_8)
                                    providers[providerFile.name] = content
                                } catch (e: Exception) {
                                    Log.w("BackupRestoreManager", "Failed to read provider file ${providerFile.name}, trying chunked reading", e)
                                    // 如果直接读取失败（可能是大文件），使用分块读取
                                    try {
                                        val content = readLargeFileInChunks(providerFile)
                                        providers[providerFile.name] = content
                                    } catch (e2: Exception) {
                                        // A provider that fails both reads is left out of the map,
                                        // so the backup holds only the files that could be read.
                                        Log.e("BackupRestoreManager", "Failed to read large provider file ${providerFile.name}, skipping", e2)
                                    }
                                }
                            }
                        }
                    }

                    // The type enum is stored by its name and the UUID as a string.
                    ImportedProfileBackup(
                        uuid = imported.uuid.toString(),
                        name = imported.name,
                        type = imported.type.name,
                        source = imported.source,
                        interval = imported.interval,
                        upload = imported.upload,
                        download = imported.download,
                        total = imported.total,
                        expire = imported.expire,
                        iconUrl = imported.iconUrl,
                        createdAt = imported.createdAt,
                        configContent = configContent,
                        providersContent = providers
                    )
                }
            } catch (e: Exception) {
                Log.w("BackupRestoreManager", "读取导入配置失败: $uuid", e)
                null
            }
            // Null here means the record was missing or an exception occurred for this UUID.
            if (backup != null) {
                backups.add(backup)
            }
        }
        backups
    } catch (e: Exception) {
        Log.e("BackupRestoreManager", "获取导入配置失败", e)
        // Only failures outside the per-UUID try reach here, such as queryAllUUIDs throwing, and
        // any entries already collected are discarded.
        emptyList()
    }
}
