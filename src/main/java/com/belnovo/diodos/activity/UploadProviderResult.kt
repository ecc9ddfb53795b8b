/*
 * Reads the whole chosen file into memory and passes the bytes to clashManager.sideUpdateProvider.
 * Every outcome comes back as an UploadResult instead of being thrown.
 */
package com.belnovo.diodos.activity

import android.net.Uri
import com.belnovo.diodos.activity.ProvidersActivity.UploadResult
import com.belnovo.diodos.core.model.Provider
import java.io.InputStream

internal suspend fun ProvidersActivity.uploadProviderResult(
    uri: Uri,
    provider: Provider,
): UploadResult {
    try {
        val providerUUID = provider.name
        val inputStream: InputStream? = contentResolver.openInputStream(uri)
        // use closes the stream after reading; if openInputStream returns null, fileContent stays
        // null.
        val fileContent = inputStream?.use { it.readBytes() }

        // A null stream and a zero-byte file both end here, before any provider update is tried.
        if (fileContent == null || fileContent.isEmpty()) {
            android.util.Log.e(
                "ProvidersActivity",
                "File is empty",
            )
            return UploadResult.ReadFailed
        }

        return try {
            // The provider name is passed as the identifier, together with the type and the raw
            // bytes.
            clashManager.sideUpdateProvider(provider.type, providerUUID, fileContent)
            UploadResult.Success(provider.name)
        } catch (e: Exception) {
            android.util.Log.e(
                "ProvidersActivity",
                "SideUpdate failed: ${e.message}",
                e,
            )
            // Failures of the side update become ReloadFailed carrying the message; the outer
            // catch only sees failures from opening or reading the uri.
            UploadResult.ReloadFailed(e.message ?: "Unknown error")
        }
    } catch (e: Exception) {
        android.util.Log.e(
            "ProvidersActivity",
            "Upload error",
            e,
        )
        return UploadResult.Exception(e)
    }
}
