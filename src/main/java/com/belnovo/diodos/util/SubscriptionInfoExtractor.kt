/*
 * Fetches traffic and expiry data for a proxy config by reading its proxy-providers block,
 * requesting each provider URL and reading the subscription-userinfo response header. The config
 * text is scanned line by line into name/URL pairs. Each URL is then fetched through one shared
 * OkHttpClient using the user agent from UiStore. Any header found is saved through
 * SubscriptionInfoManager under the provider name and then copied under the config name. cleanup
 * releases the shared client's threads and pooled connections, so it belongs after the last
 * extraction.
 */
package com.belnovo.diodos.util

import android.content.Context
import android.util.Log
import com.belnovo.diodos.manager.SubscriptionInfoManager
import com.belnovo.diodos.store.UiStore
import java.util.Collections
import java.util.TreeSet
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class SubscriptionInfoExtractor(private val context: Context) {
    
    private val subscriptionInfoManager = SubscriptionInfoManager(context)
    /**
     * One client serves every request from this instance; reads and writes may take up to 30
     * seconds, connecting up to 10.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Rebuilds a header-style string from the stored record, such as
     * upload=1;download=2;total=10;expire=0, so it can be saved again under another name; returns
     * an empty string when nothing is stored or the lookup throws.
     */
    private suspend fun getLastExtractedUserInfo(configName: String): String {
        return try {
            val subscriptionInfo = subscriptionInfoManager.getSubscriptionInfo(configName)
            subscriptionInfo?.let {
                "upload=${it.upload};download=${it.download};total=${it.total};expire=${it.expire}"
            } ?: ""
        } catch (e: Exception) {
            Log.e("SubscriptionInfoExtractor", "Failed to get last extracted user info for: $configName", e)
            ""
        }
    }
    
    /**
     * Extracts subscription info from a config file by parsing proxy-providers URLs
     * and fetching the subscription-userinfo header from those URLs.
     */
    suspend fun extractSubscriptionInfoFromConfig(configName: String, configContent: String): Boolean = withContext(Dispatchers.IO) {
        // Providers are fetched one after another; a failing provider does not stop the loop.
        try {
            // Parse proxy-providers section to extract URLs
            val proxyProviders = parseProxyProvidersFromConfig(configContent)
            
            // Becomes true if at least one provider returned the header, even if others failed.
            var extractionSuccessful = false
            
            for (provider in proxyProviders) {
                val success = extractSubscriptionInfoFromUrl(provider.url, provider.name)
                if (success) {
                    extractionSuccessful = true

                    // The record was saved under the provider name, so it is read back and saved
                    // again under the config name. This lets the config itself show usage. When
                    // both names match, the first save already covers it.
                    if (provider.name != configName) {
                        val userInfo = getLastExtractedUserInfo(provider.name)
                        subscriptionInfoManager.saveSubscriptionInfoFromUserInfo(configName, configName, userInfo)
                    } 
                    
                }
            }
            
            extractionSuccessful
        } catch (e: Exception) {
            Log.e("SubscriptionInfoExtractor", "Failed to extract subscription info from config: $configName", e)
            false
        }
    }
    
    private data class ProxyProvider(
        val name: String,
        val url: String
    )
    
    /**
     * Parses the proxy-providers section from YAML config to extract provider names and URLs
     */
    private fun parseProxyProvidersFromConfig(configContent: String): List<ProxyProvider> {
        val providers = mutableListOf<ProxyProvider>()
        
        try {
            val lines = configContent.lines()
            // The parser keeps the name and URL of the provider being read and emits the pair once
            // the next name line or the end of the section arrives.
            var inProxyProvidersSection = false
            var currentProviderName: String? = null
            var currentUrl: String? = null
            var providerIndent = -1
            var fieldIndent = -1
            
            for (line in lines) {
                val trimmedLine = line.trim()
                val indent = line.length - line.trimStart().length
                
                if (trimmedLine.startsWith("proxy-providers:")) {
                    inProxyProvidersSection = true
                    continue
                }
                
                if (inProxyProvidersSection && trimmedLine.startsWith("rule-providers:")) {
                    // End of proxy-providers section
                    break
                }
                
                if (inProxyProvidersSection && trimmedLine.isEmpty()) {
                    continue
                }
                
                // An unindented, non-empty line is a new top-level key, so the section has ended.
                if (inProxyProvidersSection && !line.startsWith(" ") && !line.startsWith("\t")) {
                    // End of proxy-providers section
                    break
                }
                
                // An indented line ending in a colon at the first provider's depth counts as a
                // provider name; deeper keys belong to that provider. For example, with lines
                // proxy-providers:, then indented a:, then indented url: 'abc', the result is the
                // provider a with URL abc.
                if (inProxyProvidersSection && trimmedLine.endsWith(":") && (providerIndent < 0 || indent <= providerIndent)) {
                    // New provider name
                    if (currentProviderName != null && currentUrl != null) {
                        // A provider without a url line is dropped because its URL is still null.
                        providers.add(ProxyProvider(currentProviderName, currentUrl))
                    }
                    currentProviderName = trimmedLine.removeSuffix(":").trim()
                    currentUrl = null
                    providerIndent = indent
                    fieldIndent = -1
                } else if (inProxyProvidersSection && currentProviderName != null) {
                    if (fieldIndent < 0) fieldIndent = indent
                    if (indent == fieldIndent && trimmedLine.startsWith("url:")) {
                        // URL for current provider
                        currentUrl = trimmedLine.removePrefix("url:").trim().removeSurrounding("'").removeSurrounding("\"")
                    }
                }
            }
            
            // Add the last provider if any
            if (currentProviderName != null && currentUrl != null) {
                // Only a following name line adds the pending pair, so without this final check
                // the last provider in the section would be lost.
                providers.add(ProxyProvider(currentProviderName, currentUrl))
            }
            
        } catch (e: Exception) {
            Log.e("SubscriptionInfoExtractor", "Failed to parse proxy-providers from config", e)
        }
        
        return providers
    }
    
    /**
     * Fetches subscription info from a specific URL
     */
    internal suspend fun extractSubscriptionInfoFromUrl(configUrl: String, configName: String): Boolean = withContext(Dispatchers.IO) {
        try {
            try {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            } catch (_: Exception) {
            }

            // The user agent is read again on every request, so a changed setting takes effect on
            // the next fetch.
            val uiStore = UiStore(context)

            val request = Request.Builder()
                .url(configUrl)
                .header("User-Agent", uiStore.userAgent)
                .build()

            // execute blocks until the response arrives, which is why this runs on Dispatchers.IO;
            // use closes the response even when a branch returns early.
            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    for (header in response.headers) {
                    }
                    
                    // OkHttp matches header names case-insensitively and returns the last value
                    // when the header repeats.
                    val userInfoHeader = response.header("subscription-userinfo")
                    if (!userInfoHeader.isNullOrEmpty()) {
                        // Save the subscription info using the provider name
                        subscriptionInfoManager.saveSubscriptionInfoFromUserInfo(configName, configName, userInfoHeader)
                        true
                    } else {
                        Log.w("SubscriptionInfoExtractor", "No subscription-userinfo header found for config: $configName")
                        // Log all available headers for debugging
                        val headerNames = TreeSet<String>(String.CASE_INSENSITIVE_ORDER)
                        for (i in 0 until response.headers.size) {
                            headerNames.add(response.headers.name(i))
                        }
                        Log.w("SubscriptionInfoExtractor", "Available headers: ${Collections.unmodifiableSet(headerNames)}")
                        false
                    }
                } else {
                    // Any non-2xx status ends up here, and the provider counts as failed.
                    Log.w("SubscriptionInfoExtractor", "HTTP request failed for config: $configName, status: ${response.code}")
                    false
                }
            }
        } catch (e: Exception) {
            Log.e("SubscriptionInfoExtractor", "Failed to extract subscription info for config: $configName", e)
            false
        }
    }
    
    /**
     * Cleanup resources
     */
    fun cleanup() {
        try {
            // Shuts down the dispatcher's thread pool and evicts idle pooled connections; the
            // client is not rebuilt here.
            httpClient.dispatcher.executorService.shutdown()
            httpClient.connectionPool.evictAll()
        } catch (e: Exception) {
            Log.w("SubscriptionInfoExtractor", "Failed to cleanup HTTP client", e)
        }
    }
}
