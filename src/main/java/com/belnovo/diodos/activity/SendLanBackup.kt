/*
 * Sends a backup of the selected type to a chosen LAN device while a progress dialog shows
 * percentage updates, then reports success through the sender dialog. On any failure the progress
 * dialog is closed, the entered pairing code is cleared and the error is shown beside it, but only
 * when the sender dialog's views already exist.
 */
package com.belnovo.diodos.activity

import android.view.View
import com.belnovo.diodos.dialog.LanguageDialog
import com.belnovo.diodos.manager.LanBackupTransferManager
import com.belnovo.diodos.meta.R

internal suspend fun BackupRestoreActivity.sendLanBackup(
        device: LanBackupTransferManager.Device,
        pairingCode: String?,
        progressDialog: LanguageDialog
    ) {
        try {
            val bytes = backupManager.createLanBackupBytes(selectedBackupType)
            val transferManager = getLanTransferManager()
			// Progress callbacks may arrive off the main thread, so each update is posted to the
			// UI thread before it touches the dialog.
			val progress: (Int) -> Unit = { percent ->
				runOnUiThread { progressDialog.setProgress(percent) }
            }
            transferManager.sendBackup(bytes, pairingCode.orEmpty(), device, progress)
            progressDialog.dismiss()
            lanSenderDialog?.showSuccess(device.displayName)
        } catch (exception: Exception) {
            progressDialog.dismiss()
            lanSenderDialog?.let { dialog ->
                val message = exception.message ?: getString(R.string.unknown_error)
                // pairingError is lateinit; only show the error once the dialog's views exist
                val pairingError = runCatching { dialog.pairingError }.getOrNull()
                if (pairingError != null) {
                    // Clearing the code forces the user to re-enter it before the next attempt.
                    dialog.pairingCode.setLength(0)
                    dialog.renderPairingCode()
                    pairingError.text = message
                    pairingError.visibility = View.VISIBLE
                }
            }
            showLanError(exception)
        }
    }
