/*
 * Serializes an EnhancedBackupData into an in-memory zip archive and returns its bytes, as the
 * body of a two-argument suspend lambda. invoke builds a fresh instance through create and runs
 * invokeSuspend at once, so the body never suspends. The body writes a JSON metadata entry first,
 * then YAML and provider entries for each imported profile, then decoded icon cache files. The
 * archive is read only after the zip stream closes.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.belnovo.diodos.manager

import android.util.Base64
import com.belnovo.diodos.model.EnhancedBackupData
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

internal class CreateEnhancedBackupZipBytesLambda(
    private val manager: BackupRestoreManager,
    private val enhancedBackupData: EnhancedBackupData,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion),
    Function2<CoroutineScope, Continuation<Any?>, Any?> {
    /**
     * Each call gets its own instance from create, carrying over manager and enhancedBackupData,
     * and returns the finished ByteArray rather than a suspension marker.
     */
    override fun invoke(
        p1: CoroutineScope,
        p2: Continuation<Any?>,
    ): Any? = (create(p1, p2) as CreateEnhancedBackupZipBytesLambda).invokeSuspend(Result.success(Unit))

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Rethrows a failure delivered on entry before any archive work starts.
        result.getOrThrow()
        val byteArrayOutputStream = ByteArrayOutputStream()
        // Closing the zip stream at the end of use writes the central directory, so the buffer is
        // complete only after this block.
        ZipOutputStream(byteArrayOutputStream).use { zos ->
            val enhancedMetadataJson =
                EnhancedBackupManager.json.encodeToString(
                    EnhancedBackupData.serializer(),
                    enhancedBackupData,
                )
            // ZipOutputStream rejects a repeated entry name with a ZipException, so two profiles
            // with the same uuid would abort the whole archive.
            zos.putNextEntry(ZipEntry("enhanced_backup_metadata.json"))
            zos.write(enhancedMetadataJson.toByteArray())
            zos.closeEntry()

            // A profile whose configContent is null gets no YAML entry, but its provider files are
            // still written under profiles/<uuid>/.
            enhancedBackupData.importedProfiles.forEach { profile ->
                profile.configContent?.let { configContent ->
                    zos.putNextEntry(ZipEntry("profiles/${profile.uuid}.yaml"))
                    zos.write(configContent.toByteArray())
                    zos.closeEntry()
                }
                profile.providersContent.forEach { (fileName, contentBase64) ->
                    zos.putNextEntry(ZipEntry("profiles/${profile.uuid}/$fileName"))
                    // Provider content is stored as the UTF-8 bytes of its Base64 text and is not
                    // decoded, unlike the icon entries below.
                    zos.write(contentBase64.toByteArray())
                    zos.closeEntry()
                }
            }

            enhancedBackupData.proxyIconConfig?.iconCacheFiles?.forEach { (cacheKey, iconBase64) ->
                zos.putNextEntry(ZipEntry("icons/$cacheKey"))
                // Icons are decoded to raw bytes; malformed Base64 throws IllegalArgumentException
                // and fails the whole archive.
                zos.write(Base64.decode(iconBase64, Base64.DEFAULT))
                zos.closeEntry()
            }
        }
        return byteArrayOutputStream.toByteArray()
    }

    override fun create(
        value: Any?,
        completion: Continuation<*>,
    ): Continuation<Unit> = CreateEnhancedBackupZipBytesLambda(manager, enhancedBackupData, completion as Continuation<Any?>)
}
