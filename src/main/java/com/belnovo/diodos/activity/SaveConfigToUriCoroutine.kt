/*
 * Writes the export content to the chosen URI on Dispatchers.IO, then reports the outcome with a
 * toast.
 */
package com.belnovo.diodos.activity

import android.net.Uri
import android.util.Log
import android.widget.Toast
import com.belnovo.diodos.meta.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 保存配置内容到URI
 */
internal suspend fun SubscriptionConverterActivity.saveConfigToUriCoroutine(uri: Uri, content: String) {
    try {
        withContext(Dispatchers.IO) {
            writeConfigToUri(uri, content)
        }
        Toast.makeText(this, R.string.converter_export_success_toast, Toast.LENGTH_SHORT).show()
        // This is cleared only after a successful write. On failure the pending content stays set
        // and the error message is shown.
        pendingExportContent = null
    } catch (e: Exception) {
        Log.e("SubscriptionConverter", "Failed to save config", e)
        Toast.makeText(this, getString(R.string.converter_save_failed, e.message), Toast.LENGTH_LONG).show()
    }
}
