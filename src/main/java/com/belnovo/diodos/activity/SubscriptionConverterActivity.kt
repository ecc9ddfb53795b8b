/*
 * Saves a converted subscription as a URL profile and can download remote content with a chosen
 * user agent. Adding runs in the lifecycle scope. It picks a name, then creates, updates and
 * commits the profile on the IO dispatcher in that order. It then returns the new id as the
 * activity result, shows a success dialog that finishes the activity, and starts a background read
 * of subscription info. Any failure along that chain is logged and shown as a toast.
 */
package com.belnovo.diodos.activity

import android.content.Intent
import android.text.method.LinkMovementMethod
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.tracing.Trace
import com.belnovo.diodos.dialog.UserAgentDialog
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.model.ProfileManager
import com.belnovo.diodos.util.SubscriptionInfoExtractor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SubscriptionConverterActivity : AppCompatActivity() {
    private fun addToProfileConfig(configUrl: String) {
        lifecycleScope.launch {
            try {
                val profileManager = ProfileManager.getInstance(this@SubscriptionConverterActivity)
                // The name comes from the custom-routing label first, then a non-blank template
                // name. If neither applies, the target format text is used, then the default name
                // resource. For example, with no custom routing and a template named "Home", the
                // name is "Home".
                val generatedName = when {
                    isCustomRoutingActive() -> getString(R.string.converter_custom_routing_entry)
                    selectedTemplate?.name?.isNotBlank() == true -> selectedTemplate!!.name
                    else -> null
                }
                val targetFormatName = targetFormatValue.text?.toString()?.takeIf { it.isNotBlank() }
                val configName = generatedName
                    ?: targetFormatName
                    ?: getString(R.string.converter_default_config_name)

                // Create, update and commit run one after another on IO. If commit returns false,
                // error() throws IllegalStateException into the catch below, so no result is set
                // and a failure toast is shown instead.
                val configId = withContext(Dispatchers.IO) {
                    profileManager.createProfile(Profile.Type.URL, configName, configUrl)
                }
                withContext(Dispatchers.IO) {
                    profileManager.updateProfile(configId, configName, configUrl)
                }
                val profileCommitted = withContext(Dispatchers.IO) {
                    profileManager.commitProfile(configId)
                }
                if (!profileCommitted) {
                    error(getString(R.string.create_profile_failed))
                }

                // The caller receives the new profile id as a string under added_profile_uuid.
                setResult(RESULT_OK, Intent().putExtra("added_profile_uuid", configId.toString()))
                UserAgentDialog(
                    requireActivity = this@SubscriptionConverterActivity,
                    title = getString(R.string.converter_add_success),
                    message = getString(R.string.converter_add_success_message, configName),
                    positiveButtonText = getString(R.string.ok),
                    negativeButtonText = "",
                    onPositiveClick = { finish() }
                ).apply {
                    // The listener runs once the dialog is shown and its message view exists;
                    // LinkMovementMethod makes links in the success message clickable.
                    setOnShowListener {
                        findViewById<TextView>(R.id.message)?.movementMethod =
                            LinkMovementMethod.getInstance()
                    }
                    show()
                }

                // Subscription info is read in a separate IO coroutine, so the dialog is not held
                // back. Its exceptions are swallowed and never reach the outer toast.
                val subscriptionUrl = subscriptionUrlRemote
                if (subscriptionUrl != null) {
                    lifecycleScope.launch(Dispatchers.IO) {
                        try {
                            val extractor = SubscriptionInfoExtractor(this@SubscriptionConverterActivity)
                            extractor.extractSubscriptionInfoFromUrl(subscriptionUrl, configName)
                        } catch (e: Exception) {
                            // Failures while reading subscription info are ignored
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("SubscriptionConverter", "Failed to add profile", e)
                Toast.makeText(
                    this@SubscriptionConverterActivity,
                    getString(R.string.converter_add_failed, e.message),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private suspend fun downloadContent(configUrl: String): String {
        return withContext(Dispatchers.IO) {
            try {
                val userAgent = uiStore.userAgent
                // An unset or blank download_user_agent preference falls back to the stored user
                // agent.
                val downloadUserAgent = prefs.getString("download_user_agent", userAgent)
                    ?.ifBlank { userAgent } ?: userAgent
                Trace.download(configUrl, downloadUserAgent).content
            } catch (e: Exception) {
                // Any download failure is rethrown as a plain Exception whose message is the
                // localized download error with the original message filled in.
                throw Exception(
                    getString(
                        R.string.converter_error_download_failed,
                        e.message
                    )
                )
            }
        }
    }

}
