/*
 * Chooses the directory the update is processed in and whether updates are serialized through
 * processLock, then hands the work to updateProfileBlock.
 */
package com.belnovo.diodos.service

import java.io.File
import java.util.UUID
import com.belnovo.diodos.service.remote.IFetchObserver
import kotlinx.coroutines.sync.withLock

/**
 * 更新profile
 * - useLock时: 使用getProcessingDir()共享处理目录, 并持有ProfileProcessor.processLock
 * - 否则: 使用cache下独立的临时处理目录, 结束后删除
 */
internal suspend fun updateProfileInternal(
    useDirectHttp: Boolean,
    context: BaseService,
    uuid: UUID,
    callback: IFetchObserver,
    useLock: Boolean
) {
    val processingDir = if (useLock) {
        context.getProcessingDir()
    } else {
        // This directory is specific to the UUID and is emptied first, so files left from an
        // earlier run cannot be copied into the profile.
        val dir = context.cacheDir.resolve("processing_${uuid}")
        dir.deleteRecursively(); dir.mkdirs(); dir
    }
    try {
        if (useLock) {
            ProfileProcessor.processLock.withLock {
                updateProfileBlock(callback, processingDir, uuid, useDirectHttp,context)
            }
        } else {
            updateProfileBlock(callback, processingDir, uuid, useDirectHttp,context)
        }
    } finally {
        // Only the temporary directory is removed, and it is removed even when the update throws;
        // the shared processing directory is left in place.
        if (!useLock) {
            processingDir.deleteRecursively()
        }
    }
}
