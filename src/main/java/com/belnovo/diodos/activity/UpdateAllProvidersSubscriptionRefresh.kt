/*
 * Copies each proxy provider's subscriptionInfo from the clash manager's provider query into
 * subscriptionInfoManager. Each entry is stored under the provider's name as a semicolon-separated
 * key=value string.
 */
package com.belnovo.diodos.activity

import android.util.Log
import com.belnovo.diodos.core.model.Provider
import kotlin.jvm.internal.Ref

class UpdateAllProvidersSubscriptionRefresh(
    private val successCount: Ref.IntRef,
    private val activity: ProvidersActivity
) {
    suspend operator fun invoke() {
        try {
            // Get all proxy providers and update their subscription info from metadata
            val providers = activity.clashManager.queryProviders()
            
            // Only proxy providers are handled, and those with null subscriptionInfo are skipped.
            // The inner try keeps one failing provider from stopping the rest.
            providers.filter { it.type == Provider.Type.Proxy }.forEach { provider ->
                try {
                    // Extract subscription info from provider's subscriptionInfo field
                    provider.subscriptionInfo?.let { info ->
                        val formattedInfo = "upload=${info.upload};download=${info.download};total=${info.total};expire=${info.expire}"
                        activity.subscriptionInfoManager.saveSubscriptionInfoFromUserInfo(
                            provider.name,
                            provider.name,
                            formattedInfo
                        )
                    }
                } catch (e: Exception) {
                    Log.w("ProvidersActivity", "Failed to refresh subscription info for ${provider.name}", e)
                }
            }
        } catch (e: Exception) {
            // Only a failure to query the providers reaches this handler.
            Log.e("ProvidersActivity", "Failed to refresh subscription info after batch update", e)
        }
    }
}
