/*
 * Loads a picked document into the editor: the stream is read on the IO dispatcher, then the text
 * is applied on the main thread inside the activity's lifecycleScope. A null stream yields an
 * empty string, and blank content leaves the editor untouched with an empty-content toast; any
 * exception shows its message.
 */
package com.belnovo.diodos.activity

import android.net.Uri
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.belnovo.diodos.meta.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun OperatorScriptEditActivity.importFromFile(uri: Uri) = lifecycleScope.launch {
    try {
        val content = withContext(Dispatchers.IO) {
            contentResolver.openInputStream(uri)?.use { input ->
                input.bufferedReader().use { it.readText() }
            } ?: ""
        }
        if (content.isNotBlank()) {
            editCode.setText(content)
            Toast.makeText(this@importFromFile, R.string.import_success, Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this@importFromFile, R.string.downloaded_content_empty, Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(
            this@importFromFile,
            getString(R.string.import_failed_with_error, e.message),
            Toast.LENGTH_SHORT
        ).show()
    }
}
