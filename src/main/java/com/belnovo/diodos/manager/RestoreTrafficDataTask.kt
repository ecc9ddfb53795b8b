/*
 * Writes a saved traffic backup back into the manager's traffic manager, pairing the chosen
 * provider and profile with the upload, download, total and expiry figures. Any exception is
 * caught and logged under the BackupRestoreManager tag instead of reaching the caller.
 */
package com.belnovo.diodos.manager

import android.util.Log

import com.belnovo.diodos.core.model.SubscriptionInfo
import com.belnovo.diodos.model.TrafficDataBackup

/**
 * 还原流量数据到本地
 */
internal class RestoreTrafficDataTask(
    private val manager: BackupRestoreManager,
    private val backup: TrafficDataBackup
) {

    operator fun invoke(): Int {
        return try {
            // Both the provider and the profile UUID must be present. If either is null, nothing
            // is restored and only a debug line is logged.
            if (backup.selectedProvider != null && backup.selectedProfileUuid != null) {
                manager.trafficManager.setSelectedProvider(
                    backup.selectedProvider,
                    backup.selectedProfileUuid,
                    SubscriptionInfo(
                        backup.upload,
                        backup.download,
                        backup.total,
                        backup.expire
                    )
                )
                Log.d(
                    "BackupRestoreManager",
                    "流量数据已还原: ${backup.selectedProvider}"
                )
            } else {
                Log.d("BackupRestoreManager", "无流量数据需要还原")
            }
        } catch (e: Exception) {
            Log.e(
                "BackupRestoreManager",
                "还原流量数据失败",
                e
            )
        }
    }
}
