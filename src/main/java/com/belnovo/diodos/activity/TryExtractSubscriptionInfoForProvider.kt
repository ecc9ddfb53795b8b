/*
 * Tries to fetch subscription usage info for one provider from the active URL profile. It first
 * extracts from the profile's subscription URL and, if that fails, falls back to the profile's
 * stored config content. All profile, config and extraction work runs on Dispatchers.IO. The
 * activity's provider list is reloaded only after a successful extraction.
 */
package com.belnovo.diodos.activity

import android.util.Log
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.util.SubscriptionInfoExtractor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TryExtractSubscriptionInfoForProvider(
    private val providerName: String,
    private val activity: ProvidersActivity
) {
    suspend operator fun invoke() {
        try {
            // Get current active profile to extract URL
            val activeProfile = withContext(Dispatchers.IO) {
                activity.activeProfile()
            }
            
            // Only URL profiles carry a subscription source, so a missing or non-URL profile ends
            // the attempt before any extractor is created.
            if (activeProfile == null || activeProfile.type != Profile.Type.URL) {
                Log.w("ProvidersActivity", "No active URL profile found, cannot extract subscription info")
                return
            }
            
            // Try extracting from the subscription URL first
            val extractor = SubscriptionInfoExtractor(activity)
            try {
            val success = withContext(Dispatchers.IO) {
                extractor.extractSubscriptionInfoFromUrl(
                    activeProfile.source,
                    providerName
                )
            }
            
            // A true result means info was stored for providerName, so reloading lets the list
            // show it.
            if (success) {
                // Refresh providers to get updated subscription info
                activity.loadProviders()
            } else {
                Log.w("ProvidersActivity", "Failed to extract subscription info for provider: $providerName")
                
                // Try extracting from config as fallback
                val configContent = withContext(Dispatchers.IO) {
                    activity.configContent(activeProfile)
                }
                // A null or empty config leaves nothing to parse, so the fallback is skipped and
                // the list is not reloaded.
                if (!configContent.isNullOrEmpty()) {
                    val configSuccess = withContext(Dispatchers.IO) {
                        extractor.extractSubscriptionInfoFromConfig(
                            providerName,
                            configContent
                        )
                    }
                    if (configSuccess) {
                        activity.loadProviders()
                    }
                }
            }
            
            } finally {
                extractor.cleanup()
            }
        } catch (e: Exception) {
            // Any exception is logged and swallowed, so the caller never sees a failure from this
            // call.
            Log.e("ProvidersActivity", "Failed to manually extract subscription info for provider: $providerName", e)
        }
    }
}
