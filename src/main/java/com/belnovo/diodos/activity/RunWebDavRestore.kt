/*
 * Restores data from WebDAV using the same steps as the backup. A progress dialog is shown and
 * updated from the manager's callback on the UI thread. It is dismissed once the call returns or
 * throws, and a success or failure toast or an error dialog follows.
 */
package com.belnovo.diodos.activity

import android.widget.Toast
import kotlin.coroutines.cancellation.CancellationException

import com.belnovo.diodos.dialog.LanguageDialog
import com.belnovo.diodos.meta.R

/**
 * 执行 WebDAV 恢复
 */
internal suspend fun BackupRestoreActivity.runWebDavRestore() {
    val title = getString(R.string.webdav_restore_progress_title)
    val message = getString(R.string.webdav_restore_progress_message)
    val progressDialog = LanguageDialog(this, title, message, 3)

    progressDialog.show()

    try {
        val success = backupManager.restoreFromWebDAVWithProgress { progress, step ->
            runOnUiThread { progressDialog.updateProgress(progress, step) }
        }
        progressDialog.dismiss()

        if (success) {
            Toast.makeText(this, getString(R.string.webdav_restore_success), Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(this, getString(R.string.webdav_restore_failed), Toast.LENGTH_SHORT).show()
        }
    } catch (e: CancellationException) {
        // Cancelled only when the screen is destroyed, whose windows, this dialog's among them,
        // are gone already; nothing is shown or dismissed on it.
        throw e
    } catch (e: Exception) {
        // Both the normal path and the exception path dismiss the progress dialog before showing
        // any result, so it never stays open behind the error dialog.
        progressDialog.dismiss()
        val errorTitle = getString(R.string.webdav_restore_error_title)
        val errorMessage = getString(R.string.webdav_restore_error_message)
        LanguageDialog(
            this,
            errorTitle,
            errorMessage,
            e.message ?: e.toString()
        ).show()
    }
}
