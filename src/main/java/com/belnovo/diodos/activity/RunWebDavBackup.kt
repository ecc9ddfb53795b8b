/*
 * Runs a WebDAV backup of the currently selected backup type from the backup/restore activity. A
 * progress dialog is shown first, and the backup manager's progress callback keeps it updated. The
 * outcome is then reported by a toast, or by an error dialog if the call throws.
 */
package com.belnovo.diodos.activity

import android.widget.Toast
import kotlin.coroutines.cancellation.CancellationException

import com.belnovo.diodos.dialog.LanguageDialog
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.BackupType

/**
 * 执行 WebDAV 备份
 */
internal suspend fun BackupRestoreActivity.runWebDavBackup() {
    // The when covers both BackupType values, so adding a type means updating this branch and the
    // result-message branch below.
    val backupTypeText = when (selectedBackupType) {
        BackupType.CONFIG_ONLY -> "配置"
        BackupType.FULL_BACKUP -> "全量"
    }
    val title = getString(R.string.webdav_backup_progress_title)
    val message = getString(R.string.webdav_backup_progress_message, backupTypeText)
    val progressDialog = LanguageDialog(this, title, message, 3)

    progressDialog.show()

    try {
        // Each progress value is posted with runOnUiThread, so the dialog is only touched on the
        // UI thread whatever thread calls the callback.
        val success = backupManager.backupToWebDAV(selectedBackupType) { progress, step ->
            runOnUiThread { progressDialog.updateProgress(progress, step) }
        }
        progressDialog.dismiss()

        if (success) {
            val resultMessage = when (selectedBackupType) {
                BackupType.CONFIG_ONLY -> getString(R.string.webdav_backup_config_success)
                BackupType.FULL_BACKUP -> getString(R.string.webdav_backup_full_success)
            }
            Toast.makeText(this, resultMessage, Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(this, getString(R.string.webdav_backup_failed), Toast.LENGTH_SHORT).show()
        }
    } catch (e: CancellationException) {
        // Cancelled only when the screen is destroyed, whose windows, this dialog's among them,
        // are gone already; nothing is shown or dismissed on it.
        throw e
    } catch (e: Exception) {
        // Any other exception closes the progress dialog first, then shows the exception message, or its
        // toString when the message is null.
        progressDialog.dismiss()
        val errorTitle = getString(R.string.webdav_backup_error_title)
        val errorMessage = getString(R.string.webdav_backup_error_message)
        LanguageDialog(
            this,
            errorTitle,
            errorMessage,
            e.message ?: e.toString()
        ).show()
    }
}
