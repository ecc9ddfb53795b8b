/*
 * One place to ask for the subscription traffic shown by the dashboard, the poster view and the
 * widgets. The provider the user picked on the providers screen wins while its profile is the
 * active one; otherwise the active URL profile's own traffic counters are used. A second form of
 * the class carries a WebDAV transfer's progress: the BackupRestoreManager that formats sizes and
 * the caller's (percent, message) callback, which WebDAVClient reads back from the same two fields.
 */
package com.belnovo.diodos.manager

import android.content.Context
import com.belnovo.diodos.client.WebDAVClient
import com.belnovo.diodos.core.model.SubscriptionInfo
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.model.ProfileManager

class UnifiedTrafficManager(
    /** A ProviderTrafficManager, or the BackupRestoreManager of a WebDAV transfer. */
    internal val providerTrafficManager: Any?,
    /** A ProfileManager, or the transfer's ((Int, String) -> Unit)? progress callback. */
    internal val profileManager: Any?,
) : WebDAVClient.UploadProgressCallback, WebDAVClient.DownloadProgressCallback {

    enum class TrafficSource {
        PROVIDER,
        URL_PROFILE,
    }

    /** expire is in seconds since the epoch, 0 when the subscription does not expire. */
    data class CurrentTrafficInfo(
        val subscriptionInfo: SubscriptionInfo,
        val profileName: String,
        val source: TrafficSource,
    )

    companion object {
        @Volatile
        private var INSTANCE: UnifiedTrafficManager? = null

        fun getInstance(context: Context): UnifiedTrafficManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: UnifiedTrafficManager(
                    ProviderTrafficManager.getInstance(context),
                    ProfileManager.getInstance(context),
                ).also { INSTANCE = it }
            }
        }
    }

    /**
     * Null when there is no active profile, or it has neither a selected provider nor traffic
     * counters of its own.
     */
    suspend fun getCurrentTrafficInfo(): CurrentTrafficInfo? {
        val providers = providerTrafficManager as ProviderTrafficManager
        val active = (profileManager as ProfileManager).getActiveProfile() ?: return null

        val providerName = providers.getSelectedProviderName()
        val providerProfile = providers.prefs.getString("selected_profile_uuid", null)
        if (providerName != null && providerProfile == active.uuid.toString()) {
            providers.getSavedTrafficInfo()?.let {
                return CurrentTrafficInfo(it, providerName, TrafficSource.PROVIDER)
            }
        }

        if (active.type == Profile.Type.URL &&
            (active.total > 0 || active.upload + active.download > 0 || active.expire > 0)
        ) {
            // Profiles keep the subscription's expiry in milliseconds.
            val info = SubscriptionInfo(active.upload, active.download, active.total, active.expire / 1000)
            return CurrentTrafficInfo(info, active.name, TrafficSource.URL_PROFILE)
        }
        return null
    }
}
