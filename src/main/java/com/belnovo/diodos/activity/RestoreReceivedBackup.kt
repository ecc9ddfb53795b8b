/*
 * Restores a backup received over LAN behind an indeterminate progress dialog and shows a toast on
 * success.
 */
package com.belnovo.diodos.activity

import android.widget.Toast
import com.belnovo.diodos.dialog.LanguageDialog
import com.belnovo.diodos.meta.R

internal suspend fun BackupRestoreActivity.restoreReceivedBackup(data: ByteArray) {
        val progressDialog = LanguageDialog(
            this,
            getString(R.string.lan_backup_import_title),
            "正在导入备份…",
            3
        )
        progressDialog.show()
        progressDialog.setIndeterminate()
        try {
            // Unparsable bytes give null, which becomes an exception, so a bad file and a failed
            // restore both reach the same catch block that dismisses the dialog and reports the
            // error.
            val loaded = backupManager.loadLanBackupBytes(data)
                ?: throw IllegalArgumentException(getString(R.string.backup_invalid_file))
            val success = backupManager.restoreEnhancedBackup(loaded)
            if (!success) throw IllegalStateException("还原失败")
            progressDialog.dismiss()
            Toast.makeText(
                this,
                R.string.lan_backup_restore_success,
                Toast.LENGTH_LONG
            ).show()
        } catch (exception: Exception) {
            progressDialog.dismiss()
            showLanError(exception)
        }
    }
