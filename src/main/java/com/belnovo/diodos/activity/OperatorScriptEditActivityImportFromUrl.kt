/*
 * Downloads a script over HTTP into the editor: a non-cancelable progress dialog covers the
 * blocking fetch on the IO dispatcher, and the result is applied on the main thread. Blank
 * responses leave the editor unchanged.
 */
package com.belnovo.diodos.activity

import android.app.ProgressDialog
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.belnovo.diodos.meta.R
import com.belnovo.diodos.store.UiStore

import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun OperatorScriptEditActivity.importFromUrl(url: String) = lifecycleScope.launch {
    val progress = ProgressDialog(this@importFromUrl).apply {
        setMessage(getString(R.string.downloading))
        setCancelable(false)
        show()
    }
    try {
        val content = withContext(Dispatchers.IO) {
            val uiStore = UiStore(this@importFromUrl)
            val connection = URL(url).openConnection()
            // Connecting gives up after 10 s and each read after 30 s, so a stalled server ends in
            // the catch branch instead of leaving the dialog up.
            connection.connectTimeout = 10000
            connection.readTimeout = 30000
            connection.setRequestProperty("User-Agent", uiStore.userAgent)
            connection.getInputStream().use { input ->
                input.bufferedReader().use { it.readText() }
            }
        }
        progress.dismiss()
        if (content.isNotBlank()) {
            editCode.setText(content)
            Toast.makeText(this@importFromUrl, R.string.import_success, Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this@importFromUrl, R.string.downloaded_content_empty, Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        // The user cannot cancel the dialog, so both branches must dismiss it.
        progress.dismiss()
        Toast.makeText(
            this@importFromUrl,
            getString(R.string.import_failed_with_error, e.message),
            Toast.LENGTH_SHORT
        ).show()
    }
}
