/*
 * Restores imported profile backups: each entry becomes an Imported record that replaces any
 * record with the same UUID. Its directory under the imported root is wiped and rebuilt from the
 * backed-up config.yaml and provider files. Each entry runs in its own try, so a bad entry is
 * logged and skipped while the others still restore. The outer catch covers failures outside the
 * loop, such as creating the DAO.
 */
package com.belnovo.diodos.manager

import android.util.Log
import com.belnovo.diodos.model.ImportedProfileBackup
import com.belnovo.diodos.service.data.Imported
import com.belnovo.diodos.service.data.ImportedDao
import com.belnovo.diodos.service.model.Profile
import com.belnovo.diodos.service.util.importedDir
import java.util.UUID
import kotlin.io.deleteRecursively
import kotlin.io.resolve
import kotlin.io.writeText

/**
 * 还原已导入的配置
 */
internal suspend fun BackupRestoreManager.restoreImportedProfiles(profiles: List<ImportedProfileBackup>) {
    try {
        val importedDao = ImportedDao()

        profiles.forEach { backup ->
            try {
                // A malformed UUID string throws here and is caught per entry, so that backup is
                // skipped before anything is written for it.
                val uuid = UUID.fromString(backup.uuid)

                // 创建 Imported 实体
                val imported = Imported(
                    uuid = uuid,
                    name = backup.name,
                    type = Profile.Type.valueOf(backup.type),
                    source = backup.source,
                    interval = backup.interval,
                    upload = backup.upload,
                    download = backup.download,
                    total = backup.total,
                    expire = backup.expire,
                    iconUrl = backup.iconUrl,
                    createdAt = backup.createdAt
                )

                // 已存在则先删除旧记录，再插入
                if (importedDao.exists(uuid)) {
                    importedDao.remove(uuid)
                }
                importedDao.insert(imported)

                // 还原配置文件内容
                val importedDir = context.importedDir.resolve(uuid.toString())
                // Wiping first means no stale files survive from an earlier copy of this profile;
                // a backup with null configContent ends up with no config.yaml at all.
                importedDir.deleteRecursively()
                importedDir.mkdirs()

                // 还原 config.yaml
                backup.configContent?.let { configContent ->
                    importedDir.resolve("config.yaml").writeText(configContent)
                }

                // 还原 providers 目录
                if (backup.providersContent.isNotEmpty()) {
                    val providersDir = importedDir.resolve("providers")
                    providersDir.mkdirs()
                    // File names may contain nested paths, which is why each destination's parent
                    // directory is created before writing.
                    backup.providersContent.forEach { (fileName, content) ->
                        // 越出 providers 目录的文件名会得到 null，直接跳过
                        resolveWithinDir(baseDir = providersDir, childPath = fileName)?.let { dest ->
                            dest.parentFile?.mkdirs()
                            dest.writeText(content)
                        } ?: Log.w("BackupRestoreManager", "跳过越界的 provider 文件名: $fileName")
                    }
                }
            } catch (e: Exception) {
                // The failure is logged with the profile name and the loop moves on to the next
                // backup.
                Log.w("BackupRestoreManager", "还原导入配置失败: ${backup.name}", e)
            }
        }
    } catch (e: Exception) {
        Log.e("BackupRestoreManager", "还原导入配置失败", e)
    }
}
