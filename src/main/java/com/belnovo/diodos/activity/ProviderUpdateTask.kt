/*
 * Asks the activity's clashManager to update one provider and turns the outcome into a (success,
 * message) pair. On success the message is null; on failure it is the provider's name followed by
 * a localized explanation picked from the exception text. Exceptions are logged and returned as
 * data, never rethrown.
 */
package com.belnovo.diodos.activity

import android.util.Log
import com.belnovo.diodos.core.model.Provider
import com.belnovo.diodos.meta.R

class ProviderUpdateTask(private val activity: ProvidersActivity, private val provider: Provider) {
    suspend fun execute(): Pair<Boolean, String?> {
        return try {
            val providerName = provider.name
            val providerType = provider.type

            activity.clashManager.updateProvider(providerType, providerName)

            Pair(true, null)

        } catch (e: Exception) {
            Log.w("ProvidersActivity", "Failed to update provider: ${provider.name}", e)
            // The checks run top to bottom and the first substring found wins, so a message
            // holding both "timeout" and "404" maps to the timeout text. A null message skips
            // every check and gives the unknown-error string.
            val errorMsg = when {
                e.message?.contains("unsupported protocol scheme") == true -> activity.getString(R.string.error_url_format)
                e.message?.contains("no such host") == true -> activity.getString(R.string.error_dns_resolution)
                e.message?.contains("timeout") == true -> activity.getString(R.string.error_connection_timeout)
                e.message?.contains("connection refused") == true -> activity.getString(R.string.error_connection_refused)
                e.message?.contains("404") == true -> activity.getString(R.string.error_resource_not_found)
                e.message?.contains("403") == true -> activity.getString(R.string.error_access_forbidden)
                e.message?.contains("401") == true -> activity.getString(R.string.error_authentication_required)
                else -> e.message ?: activity.getString(R.string.error_unknown)
            }
            // The name is prefixed so each message still says which provider failed once the batch
            // caller collects the results.
            Pair(false, "${provider.name}: $errorMsg")
        }
    }
}
