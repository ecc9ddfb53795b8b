/*
 * Refreshes one provider off the main thread and reports the outcome with toasts. The update runs
 * on the IO dispatcher, and its boolean result picks the branch. On success the update is applied,
 * the saved traffic is refreshed and broadcast if this provider is the selected proxy, and the
 * provider list is reloaded. Any exception is turned into a user message chosen by the text of the
 * exception.
 */
package com.belnovo.diodos.activity

import android.content.Intent
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.belnovo.diodos.core.model.Provider
import com.belnovo.diodos.manager.ProviderTrafficManager
import com.belnovo.diodos.meta.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProvidersActivity.updateProvider(provider: Provider) {
    try {
        // Try to update in background thread
        val success =
            withContext(Dispatchers.IO) {
                // An exception thrown here skips both branches and goes to the catch below, which
                // picks the message from the exception text.
                ProviderUpdateCheck(this@updateProvider, provider).execute()
            }

        if (success) {
            Toast
                .makeText(
                    this@updateProvider,
                    getString(R.string.provider_update_success, provider.name),
                    Toast.LENGTH_SHORT,
                ).show()

            // withContext suspends until the apply step finishes, so the traffic refresh and
            // loadProviders below run against the applied state.
            withContext(Dispatchers.IO) {
                ProviderInfoRefresh(this@updateProvider, provider).execute()
            }

            val trafficManager = ProviderTrafficManager.getInstance(this@updateProvider)
            val currentUuid = trafficManager.getSelectedProviderName()

            // Only a Proxy provider whose name equals the selected provider name gets its traffic
            // refreshed and broadcast; other providers skip straight to the list reload.
            if (provider.type == Provider.Type.Proxy && provider.name == currentUuid) {
                trafficManager.updateSavedTrafficInfo()
                // A local broadcast stays inside this app's process; code that registered for this
                // action gets the refreshed traffic.
                val intent = Intent("com.belnovo.diodos.PROVIDER_TRAFFIC_CHANGED")
                LocalBroadcastManager
                    .getInstance(this@updateProvider)
                    .sendBroadcast(intent)
            }

            loadProviders()
        } else {
            // A false result with no exception gets only the generic failure text, logged as a
            // warning and shown as a long toast.
            val errorMsg =
                getString(R.string.provider_update_failed, provider.name)

            android.util.Log.w("ProvidersActivity", errorMsg)

            Toast
                .makeText(
                    this@updateProvider,
                    errorMsg,
                    Toast.LENGTH_LONG,
                ).show()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // This catch covers failures from both IO blocks and from the traffic step, so a failure
        // after the success toast can still show an error.
        android.util.Log.e("ProvidersActivity", "Update provider error", e)

        // Provide more specific error messages
        val errorMessage =
            when {
                // The first matching case wins and matching is case-sensitive: a message holding
                // both "timeout" and "404" gets the timeout text, while "Timeout" falls through to
                // the generic branch.
                e.message?.contains("unsupported protocol scheme") == true ->
                    getString(R.string.provider_update_failed_url_format, provider.name)

                e.message?.contains("no such host") == true ->
                    getString(R.string.provider_update_failed_dns, provider.name)

                e.message?.contains("timeout") == true ->
                    getString(R.string.provider_update_failed_timeout, provider.name)

                e.message?.contains("connection refused") == true ->
                    getString(R.string.provider_update_failed_refused, provider.name)

                e.message?.contains("404") == true ->
                    getString(R.string.provider_update_failed_404, provider.name)

                e.message?.contains("403") == true ->
                    getString(R.string.provider_update_failed_403, provider.name)

                e.message?.contains("401") == true ->
                    getString(R.string.provider_update_failed_401, provider.name)

                // Any other message that is not empty is shown as it is; a null or empty message
                // gets the unknown-error text.
                !e.message.isNullOrEmpty() ->
                    getString(R.string.provider_update_failed_with_error, provider.name, e.message)

                else ->
                    getString(R.string.provider_update_failed_unknown, provider.name)
            }

        Toast
            .makeText(
                this@updateProvider,
                errorMessage,
                Toast.LENGTH_LONG,
            ).show()
    }
}
