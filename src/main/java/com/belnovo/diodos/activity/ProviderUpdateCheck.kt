/*
 * Runs one provider update through clashManager and reduces the outcome to true or false. Any
 * exception is logged and reported as false, so unlike ProviderUpdateTask it returns no message
 * explaining the failure.
 */
package com.belnovo.diodos.activity

import android.util.Log
import com.belnovo.diodos.core.model.Provider

class ProviderUpdateCheck(private val activity: ProvidersActivity, private val provider: Provider) {
    suspend fun execute(): Boolean {
        return try {
            val providerType = provider.type
            val providerName = provider.name

            activity.clashManager.updateProvider(providerType, providerName)

            true
        } catch (e: Exception) {
            Log.w("ProvidersActivity", "Failed to update provider: ${provider.name}", e)
            false
        }
    }
}
