/*
 * Loads the providers of the active profile, splits them into proxy and rule lists, then refreshes
 * both adapters and the UI state. When nothing loads, it reads the raw profile text to tell the
 * user why. File reads run on Dispatchers.IO, while list changes, adapter calls and toasts run on
 * the caller's context. UploadResult holds four outcomes: success, reload failure, exception and
 * unreadable content.
 */
package com.belnovo.diodos.activity

import android.util.Log
import android.widget.Toast
import com.belnovo.diodos.core.model.Provider
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.Profile
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Whether the current profile's config declares any proxy or rule providers.
private suspend fun ProvidersActivity.hasProviders(): Boolean {
    // A missing profile UUID skips the read and counts as no providers.
    val uuid = profileUuid ?: return false
    return try {
        val config = profileManager.readProfileContent(uuid)
        // This is a plain substring match, so the key counts wherever it appears in the text; null
        // content gives false.
        config?.contains("proxy-providers:") == true || config?.contains("rule-providers:") == true
    } catch (e: Exception) {
        // A read failure is treated the same as a config with no providers.
        false
    }
}

private suspend fun ProvidersActivity.checkConfigurationForProviders() {
    try {
        val hasProviders = withContext(Dispatchers.IO) {
            hasProviders()
        }
        // True here means the config declares providers even though none were loaded.
        if (hasProviders) {
            Toast.makeText(
                this,
                getString(R.string.providers_config_exists_but_not_loaded),
                Toast.LENGTH_LONG
            ).show()
        } else {
            Toast.makeText(
                this,
                getString(R.string.providers_config_not_found),
                Toast.LENGTH_LONG
            ).show()
        }
    } catch (e: Exception) {
        Toast.makeText(
            this,
            getString(R.string.check_config_failed, e.message),
            Toast.LENGTH_LONG
        ).show()
    }
}

private suspend fun ProvidersActivity.activeProfileUuid(): UUID? =
    profileManager.getActiveProfile()?.uuid

internal suspend fun ProvidersActivity.loadProviders() {
    try {
        val providers = withContext(Dispatchers.IO) {
            loadedProviders()
        }

        // The lists are cleared before refilling so that repeated loads don't duplicate entries.
        proxyProviders.clear()
        ruleProviders.clear()

        // For example, two PROXY providers and one RULE provider give list sizes of 2 and 1.
        providers.forEach { provider ->
            when (provider.type) {
                Provider.Type.Proxy -> proxyProviders.add(provider)
                Provider.Type.Rule -> ruleProviders.add(provider)
            }
        }

        proxyAdapter.notifyDataSetChanged()
        ruleAdapter.notifyDataSetChanged()

        updateUIState()

        if (proxyProviders.size + ruleProviders.size == 0) {
            // Runs in its own coroutine on scope, so loadProviders returns without waiting for the
            // config read.
            scope.launch {
                checkConfigurationForProviders()
            }
        }
    } catch (e: Exception) {
        Log.e("ProvidersActivity", "Failed to load providers", e)
        Toast.makeText(
            this,
            getString(R.string.load_providers_failed, e.message),
            Toast.LENGTH_LONG
        ).show()
    }
}

sealed class UploadResult {
    data class Success(val path: String) : UploadResult()
    data class ReloadFailed(val path: String) : UploadResult()
    /**
     * kotlin.Exception is qualified because the nested class name Exception would otherwise shadow
     * it.
     */
    data class Exception(val exception: kotlin.Exception) : UploadResult()
    object ReadFailed : UploadResult()
}

private suspend fun ProvidersActivity.activeProfile(): Profile? = profileManager.getActiveProfile()

private suspend fun ProvidersActivity.configContent(activeProfile: Profile): String? =
    profileManager.readProfileContent(activeProfile.uuid)
