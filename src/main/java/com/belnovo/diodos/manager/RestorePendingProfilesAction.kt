/*
 * Restores backed-up pending profiles: each entry becomes a Pending row through PendingDao plus a
 * directory under the context's pendingDir, named by its UUID, holding config.yaml and provider
 * files. Entries are handled one at a time, and a failure in one is logged so the rest still
 * restore. The row is replaced before the directory is rebuilt.
 */
package com.belnovo.diodos.manager

import com.belnovo.diodos.model.PendingProfileBackup
import com.belnovo.diodos.service.data.Pending
import com.belnovo.diodos.service.data.PendingDao
import com.belnovo.diodos.service.model.Profile
import com.belnovo.diodos.service.util.pendingDir
import java.util.UUID

internal class RestorePendingProfilesAction(
    private val manager: BackupRestoreManager,
    private val profiles: List<PendingProfileBackup>,
) {
    suspend operator fun invoke() {
        try {
            val dao = PendingDao()

            for (profileBackup in profiles) {
                try {
                    // A malformed uuid, or a type name that valueOf does not know, throws here and
                    // sends only this entry to the catch at the end of the loop.
                    val uuid = UUID.fromString(profileBackup.uuid)
                    val pending = Pending(
                        uuid = uuid,
                        name = profileBackup.name,
                        type = Profile.Type.valueOf(profileBackup.type),
                        source = profileBackup.source,
                        interval = profileBackup.interval,
                        upload = profileBackup.upload,
                        download = profileBackup.download,
                        total = profileBackup.total,
                        expire = profileBackup.expire,
                        iconUrl = profileBackup.iconUrl,
                        createdAt = profileBackup.createdAt,
                    )

                    // 如果待处理配置已存在则先删除旧记录
                    if (dao.exists(uuid)) {
                        // Deleting first means the insert below starts with no row for this UUID.
                        dao.delete(uuid)
                    }
                    dao.insert(pending)

                    // 恢复配置文件
                    val pendingDir = manager.context.pendingDir.resolve(uuid.toString())
                    // Clearing the directory drops files left from an earlier state, so only the
                    // backup's files remain; when configContent is null, no config.yaml is
                    // written.
                    pendingDir.deleteRecursively()
                    pendingDir.mkdirs()

                    profileBackup.configContent?.let { content ->
                        pendingDir.resolve("config.yaml").writeText(content)
                    }

                    if (profileBackup.providersContent.isNotEmpty()) {
                        val providersDir = pendingDir.resolve("providers")
                        providersDir.mkdirs()
                        val providersRoot = providersDir.canonicalFile
                        profileBackup.providersContent.forEach { (fileName, content) ->
                            // 校验文件名避免路径穿越（如 ../），仅写入 providers 目录内
                            val providerFile = providersDir.resolve(fileName).canonicalFile
                                .takeIf { it != providersRoot && it.toPath().startsWith(providersRoot.toPath()) }
                            // Canonical paths resolve .. and symlinks, so a name like
                            // ../config.yaml lands outside providersRoot and is skipped, as is a
                            // name that resolves to the root itself; sub/a.yaml passes.
                            if (providerFile == null) {
                                android.util.Log.w(
                                    "BackupRestoreManager",
                                    "跳过越界的 provider 文件名: $fileName",
                                )
                                return@forEach
                            }
                            // Creates nested folders for names with subpaths, such as sub for
                            // sub/a.yaml.
                            providerFile.parentFile?.mkdirs()
                            providerFile.writeText(content)
                        }
                    }
                } catch (e: Exception) {
                    android.util.Log.w(
                        "BackupRestoreManager",
                        "还原待处理配置失败: ${profileBackup.name}",
                        e,
                    )
                }
            }
        } catch (e: Exception) {
            // Reached only if creating the DAO fails, because errors inside the loop are caught
            // per entry.
            android.util.Log.e("BackupRestoreManager", "还原待处理配置失败", e)
        }
    }
}
