/*
 * Gathers the last traffic state for a backup: the selected provider name, the selected profile
 * UUID read directly from the traffic manager's preferences, and the saved usage figures. Missing
 * traffic info gives zero for upload, download, total and expire. Any exception is logged and
 * replaced by a backup with null names and zero figures.
 */
package com.belnovo.diodos.manager

import android.util.Log

import com.belnovo.diodos.model.TrafficDataBackup

class BackupRestoreManagerGetTrafficData(private val manager: BackupRestoreManager) {

    suspend fun getTrafficData(): TrafficDataBackup {

        return try {

            val lastTrafficProvider = manager.trafficManager.getSelectedProviderName()

            val lastSelectedProfileId =
                manager.trafficManager.prefs.getString("selected_profile_uuid", null)

            val lastTrafficInfo = manager.trafficManager.getSavedTrafficInfo()

            // The provider name fills both selectedProvider and providerName.
            TrafficDataBackup(

                selectedProvider = lastTrafficProvider,

                selectedProfileUuid = lastSelectedProfileId,

                providerName = lastTrafficProvider,

                upload = lastTrafficInfo?.upload ?: 0L,

                download = lastTrafficInfo?.download ?: 0L,

                total = lastTrafficInfo?.total ?: 0L,

                expire = lastTrafficInfo?.expire ?: 0L
            )

        } catch (e: Exception) {

            Log.w("BackupRestoreManager", "获取流量数据失败", e)

            TrafficDataBackup(
                selectedProvider = null,
                selectedProfileUuid = null,
                providerName = null,
                upload = 0L,
                download = 0L,
                total = 0L,
                expire = 0L
            )

        }

    }
}
