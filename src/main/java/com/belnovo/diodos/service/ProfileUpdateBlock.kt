/*
 * Updates one profile by downloading it into a processing directory and then replacing the
 * profile's imported files with that result. The profile is read under
 * ProfileProcessor.profileLock, the download then runs without that lock, and the lock is taken
 * again for all writes. Because the lock is released during the download, the profile may have
 * been deleted by the time the writes begin.
 */
package com.belnovo.diodos.service

import com.belnovo.diodos.service.model.Profile
import com.belnovo.diodos.service.remote.IFetchObserver
import java.io.File
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.withLock

suspend fun updateProfileBlock(
    callback: IFetchObserver,
    processingDir: File,
    uuid: UUID,
    useDirectHttp: Boolean,
    context: BaseService
) {
    val profileLock = ProfileProcessor.profileLock
    // A UUID with no stored profile throws here, before any network attempt is made.
    val profile = profileLock.withLock {
        ImportedDao().queryByUUID(uuid)
            ?: throw IllegalArgumentException("profile $uuid not found")
    }

    val callbackRef = Ref.ObjectRef<IFetchObserver>()
    callbackRef.element = callback

    // The whole attempt is repeated up to 3 times, with delays starting at 1000 ms, growing by a
    // factor of 2 and capped at 5000 ms; if the last attempt fails, nothing below runs.
    ProfileProcessor.retryWithBackoff(
        retries = 3,
        initialDelayMs = 1000L,
        maxDelayMs = 5000L,
        factor = 2.0
    ) {
        fetchProfileAttempt(useDirectHttp, context, processingDir, profile, callbackRef)
    }

    // Only Url profiles use the subscription-userinfo header, so other types leave userInfo null
    // and their traffic fields untouched.
    val userInfo = ProfileProcessor.consumeSubscriptionHeaders(processingDir)
        ?.takeIf { profile.type == Profile.Type.Url }
        ?.get("subscription-userinfo")

    profileLock.withLock {
        val dao = ImportedDao()
        // profile 已被删除时不再写入
        if (!dao.exists(profile.uuid)) return@withLock

        if (userInfo != null) {
            val traffic = ProfileProcessor.parseUserInfo(userInfo)
            dao.updateTrafficInfo(
                profile.uuid,
                traffic.upload, traffic.download, traffic.total, traffic.expire,
                profile.source
            )
        }

        val profileDir = context.getImportedDir().resolve(profile.uuid.toString())
        // The old directory is deleted before copying so that files missing from the new download
        // do not survive as stale leftovers.
        profileDir.deleteRecursively()
        processingDir.copyRecursively(profileDir)

        // 删除effective目录下对应配置文件
        val effectiveDir = context.filesDir.resolve("effective").resolve(profile.uuid.toString())
        if (effectiveDir.exists()) {
            effectiveDir.deleteRecursively()
        }

        // A single timestamp is taken here so the imported files and the pending files end up with
        // the same modification time.
        val now = System.currentTimeMillis()
        profileDir.walk().forEach { file -> file.setLastModified(now) }

        val pending = context.getPendingDir().resolve(profile.uuid.toString())
        if (pending.exists()) {
            pending.walk().forEach { file -> file.setLastModified(now) }
        }
    }
}
