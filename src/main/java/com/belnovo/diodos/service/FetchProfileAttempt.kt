/*
 * One attempt at fetching an imported profile anew: the processing directory starts as a copy of
 * the profile's current files (so providers and file-type content carry over), then the core, or a
 * direct download, replaces and validates the config in it.
 */
package com.belnovo.diodos.service

import com.belnovo.diodos.service.data.Imported
import com.belnovo.diodos.service.remote.IFetchObserver
import com.belnovo.diodos.service.util.importedDir
import java.io.File
import kotlin.jvm.internal.Ref

internal suspend fun fetchProfileAttempt(
    useDirectHttp: Boolean,
    context: BaseService,
    processingDir: File,
    profile: Imported,
    callbackRef: Ref.ObjectRef<IFetchObserver>,
) {
    processingDir.deleteRecursively()
    processingDir.mkdirs()
    val current = context.importedDir.resolve(profile.uuid.toString())
    if (current.exists()) {
        current.copyRecursively(processingDir, overwrite = true)
    }
    ProfileProcessor.fetchInto(useDirectHttp, context, processingDir, profile.type, profile.source, callbackRef)
}
