/*
 * Imports a user-picked file as a profile. It takes a display name from provider metadata, reads
 * the text on the IO dispatcher, rejects blank or oversized content with a Toast, and then starts
 * the import in its own coroutine.
 */
package com.belnovo.diodos.fragment

import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast

import com.belnovo.diodos.meta.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun ConfigFragment.handleSelectedFile(uri: Uri) {
    try {
        var displayName: String? = null
        // Only OpenableColumns.DISPLAY_NAME is used; a missing row or column leaves the name null.
        requireContext().contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (idx != -1) {
                    displayName = cursor.getString(idx)
                }
            }
        }
        if (displayName == null) {
            displayName = "导入配置_${System.currentTimeMillis()}"
        }
        // Drops the last extension, e.g. "rules.yaml" becomes "rules"; names without a dot, like
        // the timestamp fallback, stay whole.
        displayName = displayName?.substringBeforeLast('.', displayName ?: "")
        val configContent = withContext(Dispatchers.IO) {
            readSelectedFileContent(uri)
        }
        if (configContent.isNullOrBlank()) {
            Toast.makeText(
                requireContext(),
                getString(R.string.file_content_empty),
                Toast.LENGTH_SHORT,
            ).show()
            return
        }
        val contentSizeBytes = configContent.toByteArray().size
        val contentSizeMB = contentSizeBytes / (1024.0 * 1024.0)
        // The limit is 5 MiB (5,242,880 bytes) of encoded text; e.g. 6,291,456 bytes gives a
        // contentSizeMB of 6.0.
        if (contentSizeBytes > 5 * 1024 * 1024) {
            Toast.makeText(
                requireContext(),
                getString(R.string.file_too_large, contentSizeMB),
                Toast.LENGTH_LONG,
            ).show()
            return
        }

        // The fragment itself is the coroutine scope for the import
        launch {
            // displayName is non-null after the fallback above. This function returns before the
            // import finishes, and errors inside the launched import are not caught here.
            importConfigFromContentWithProgress(configContent, displayName!!)
        }
    } catch (e: Exception) {
        val errorMessage = e.message ?: getString(R.string.unknown_error)
        notificationManager.showErrorNotification(
            "配置导入失败",
            "导入 ${getString(R.string.profile)}: $errorMessage",
            "导入 ${getString(R.string.profile)}: $errorMessage",
        )
        Toast.makeText(
            requireContext(),
            getString(R.string.file_import_failed),
            Toast.LENGTH_SHORT,
        ).show()
    }
}
