package com.belnovo.diodos.activity

import android.util.Log
import com.belnovo.diodos.core.model.Provider
import com.belnovo.diodos.remote.StatusClient
import kotlinx.coroutines.launch

/**
 * Log tag shared by every message from this loader.
 */
private const val TAG = "ProvidersActivity"

/**
 * Query providers from Clash and enhance with subscription info
 */
internal suspend fun ProvidersActivity.loadedProviders(): List<Provider> {
    // Any exception escaping the steps below, such as a failure in ensureConfigLoaded or the first
    // queryProviders call, turns the whole result into an empty list rather than propagating.
    return try {
        // Check if VPN service is running before reloading config
        // (treated as running when it reports a current profile)
        val isServiceRunning = try {
            // Any exception while asking the status client counts as "not running", so the config
            // is then reloaded.
            val statusClient = StatusClient(this)
            statusClient.currentProfile() != null
        } catch (e: Exception) {
            false
        }
        
        // The config is reloaded only when no current profile is reported; a reload while the
        // service runs could reset the user's proxy selections.
        if (!isServiceRunning) {
            // Ensure configuration is loaded
            ensureConfigLoaded()
        } else {
            Log.d(TAG, "Service is running, skipping config reload to preserve proxy selections")
        }
        
        // Query providers from Clash
        val clashProviders = clashManager.queryProviders()
        
        // Enhance providers with saved subscription info (priority) or Clash (fallback)
        clashProviders.map { provider ->
            try {
                Log.d(TAG, "Processing provider ${provider.name}, type: ${provider.type}")
                // Only Proxy providers are enriched; every other type is returned unchanged.
                val enhancedProvider = if (provider.type == Provider.Type.Proxy) {
                    // Priority: Try saved subscription info first
                    val allSubscriptionInfo = subscriptionInfoManager.getAllSubscriptionInfo()
                    // Debug: Log available subscription info keys
                    Log.d(TAG, "Available subscription info keys: ${allSubscriptionInfo.keys}")
                    
                    // Info already saved on file wins, so Clash is not queried again for a
                    // provider whose info was stored earlier.
                    val fileInfo = subscriptionInfoManager.getSubscriptionInfo(provider.name)
                    
                    if (fileInfo != null) {
                        Log.d(TAG, "Found subscription info from file for ${provider.name}")
                        provider.copy(subscriptionInfo = fileInfo)
                    } else {
                        try {
                            // Get subscription info from Clash
                            var subscriptionInfo = clashManager.queryProviderDetail(provider.name)?.subscriptionInfo
                            
                            // If not found, re-check this provider's own entry among the proxy providers
                            if (subscriptionInfo == null) {
                                // Providers are queried a second time, and only this provider's
                                // own Proxy entry is checked again; another provider's info is
                                // never used for it.
                                val allProviders = clashManager.queryProviders()
                                    .filter { it.type == Provider.Type.Proxy && it.name == provider.name }
                                Log.d(TAG, "Checking ${allProviders.size} proxy providers: ${allProviders.map { it.name }}")
                                // Query the matching entry again for its subscriptionInfo
                                for (otherProvider in allProviders) {
                                    val otherDetail = clashManager.queryProviderDetail(otherProvider.name)
                                    if (otherDetail?.subscriptionInfo != null) {
                                        Log.d(TAG, "Found subscription info from provider ${otherProvider.name}")
                                        subscriptionInfo = otherDetail.subscriptionInfo
                                        // The search stops at the first match, so later providers
                                        // are never queried.
                                        break
                                    }
                                }
                            }
                            
                            // Any info found here for this provider is copied onto this
                            // provider.
                            if (subscriptionInfo != null) {
                                Log.d(TAG, "Got subscription info from Clash for ${provider.name}")
                                // Save for future use
                                val userInfoStr = "upload=${subscriptionInfo.upload};" +
                                        "download=${subscriptionInfo.download};" +
                                        "total=${subscriptionInfo.total};" +
                                        "expire=${subscriptionInfo.expire}"
                                // The info is stored as an "upload=…;download=…;total=…;expire=…"
                                // string, with the provider name passed as both of the first two
                                // arguments. Later loads then take the file branch above.
                                subscriptionInfoManager.saveSubscriptionInfoFromUserInfo(
                                    provider.name,
                                    provider.name,
                                    userInfoStr
                                )
                                provider.copy(subscriptionInfo = subscriptionInfo)
                            } else {
                                // Log warning but don't fail - subscription info might not be available
                                Log.w(TAG, "No subscription info available from any source for ${provider.name}")
                                
                                // Try to extract subscription info for this provider in the background
                                scope.launch {
                                    // The extraction is launched without being awaited, so this
                                    // call still returns the provider without info. Only later
                                    // loads can pick up what the extraction stores.
                                    TryExtractSubscriptionInfoForProvider(provider.name, this@loadedProviders)()
                                }
                                
                                provider
                            }
                        } catch (e: Exception) {
                            // A failing Clash detail query or save leaves this provider unenhanced
                            // instead of failing the list.
                            Log.e(TAG, "Failed to get subscription info from Clash core for ${provider.name}", e)
                            provider
                        }
                    }
                } else {
                    provider
                }
                enhancedProvider
            } catch (e: Exception) {
                // Catching per provider keeps one bad entry from dropping the rest; the original
                // provider is kept in its place.
                Log.e(TAG, "Error processing provider ${provider.name}", e)
                provider
            }
        }
    } catch (e: Exception) {
        // Returning an empty list lets the caller show no providers instead of crashing.
        Log.w(TAG, "Failed to query providers from Clash", e)
        emptyList()
    }
}
