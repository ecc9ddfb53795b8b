/*
 * Runs a file upload for one provider. It shows a progress toast, runs uploadProviderResult on the
 * IO dispatcher and shows a toast for each kind of UploadResult. The provider list is reloaded
 * only on Success. The finally block sets currentUploadProvider to null on every path, so the
 * pending upload target is cleared after success, failure or an exception.
 */
package com.belnovo.diodos.activity

import android.net.Uri
import android.widget.Toast
import com.belnovo.diodos.activity.ProvidersActivity.UploadResult
import com.belnovo.diodos.core.model.Provider
import com.belnovo.diodos.meta.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProvidersActivity.uploadProviderContent(
    uri: Uri,
    provider: Provider,
) {
    try {
        Toast
            .makeText(
                this@uploadProviderContent,
                getString(R.string.uploading_file),
                Toast.LENGTH_SHORT,
            ).show()

        // Reading the file and the side update both block, so they run on IO; the toasts that
        // follow run back on the calling context.
        val result =
            withContext(Dispatchers.IO) {
                uploadProviderResult(uri, provider)
            }

        // Each result kind picks its own toast text and length; only Success is followed by
        // loadProviders.
        when (result) {
            is UploadResult.Success -> {
                Toast
                    .makeText(
                        this@uploadProviderContent,
                        getString(R.string.upload_success, provider.name),
                        Toast.LENGTH_LONG,
                    ).show()
                loadProviders()
            }

            is UploadResult.ReloadFailed -> {
                // result.path holds the exception message from the failed side update, or "Unknown
                // error" when that message was null.
                Toast
                    .makeText(
                        this@uploadProviderContent,
                        getString(R.string.upload_reload_failed, provider.name, result.path),
                        Toast.LENGTH_LONG,
                    ).show()
            }

            is UploadResult.ReadFailed -> {
                // A read failure has no detail to show, so a short toast with a fixed text is
                // enough.
                Toast
                    .makeText(
                        this@uploadProviderContent,
                        getString(R.string.upload_read_failed),
                        Toast.LENGTH_SHORT,
                    ).show()
            }

            is UploadResult.Exception -> {
                Toast
                    .makeText(
                        this@uploadProviderContent,
                        getString(R.string.upload_exception, result.exception.message),
                        Toast.LENGTH_LONG,
                    ).show()
            }
        }
    } catch (e: Exception) {
        // uploadProviderResult returns its own failures as results, so this catch only sees what
        // is thrown outside it, such as in the toasts or the string lookups.
        android.util.Log.e(
            "ProvidersActivity",
            "Unexpected error in uploadProviderContent",
            e,
        )
        Toast
            .makeText(
                this@uploadProviderContent,
                getString(R.string.upload_error, e.message),
                Toast.LENGTH_LONG,
            ).show()
    } finally {
        // 清理待上传的 provider 引用
        currentUploadProvider = null
    }
}
