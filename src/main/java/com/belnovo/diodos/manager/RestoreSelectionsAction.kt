/*
 * Writes each backed-up proxy selection back through SelectionDao, keyed by the profile UUID
 * parsed from the backup.
 */
package com.belnovo.diodos.manager

import com.belnovo.diodos.model.SelectionBackup
import com.belnovo.diodos.service.data.Selection
import com.belnovo.diodos.service.data.SelectionDao
import java.util.UUID

internal class RestoreSelectionsAction(
    private val selections: List<SelectionBackup>,
) {
    suspend operator fun invoke() {
        try {
            val dao = SelectionDao()
            for (selectionBackup in selections) {
                try {
                    // A malformed uuid throws while the argument is built, so only that record is
                    // logged and skipped, and the loop goes on.
                    dao.setSelected(
                        Selection(
                            uuid = UUID.fromString(selectionBackup.uuid),
                            proxy = selectionBackup.proxy,
                            selected = selectionBackup.selected,
                        ),
                    )
                } catch (e: Exception) {
                    android.util.Log.w(
                        "BackupRestoreManager",
                        "还原选择记录失败: ${selectionBackup.proxy}",
                        e,
                    )
                }
            }
        } catch (e: Exception) {
            // Reached only if creating the DAO fails, since errors for single records are caught
            // inside the loop.
            android.util.Log.e("BackupRestoreManager", "还原选择记录失败", e)
        }
    }
}
