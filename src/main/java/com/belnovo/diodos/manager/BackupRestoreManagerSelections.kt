/*
 * Gathers the selection records of every imported profile into one flat list. A profile whose
 * query throws is skipped, and an empty list is returned if the UUID lookup itself fails.
 */
package com.belnovo.diodos.manager

import android.util.Log
import com.belnovo.diodos.model.SelectionBackup

/**
 * 获取所有选择记录
 */
internal suspend fun BackupRestoreManager.getAllSelections(): List<SelectionBackup> {
    return try {
        val selectionDao = SelectionDao()
        val importedDao = ImportedDao()

        // 获取所有导入的配置UUID
        val importedUuids = importedDao.queryAllUUIDs()

        // 获取所有选择记录
        val allSelections = mutableListOf<SelectionBackup>()
        for (uuid in importedUuids) {
            try {
                val selections = selectionDao.querySelections(uuid)
                // Each record's own uuid becomes profileUuid, which keeps entries tied to their
                // profile after flattening.
                allSelections.addAll(selections.map {
                    SelectionBackup(
                        uuid = it.uuid.toString(),
                        proxy = it.proxy,
                        selected = it.selected
                    )
                })
            } catch (e: Exception) {
                Log.w("BackupRestoreManager", "读取选择记录失败: $uuid", e)
            }
        }

        allSelections
    } catch (e: Exception) {
        Log.e("BackupRestoreManager", "获取选择记录失败", e)
        emptyList()
    }
}
