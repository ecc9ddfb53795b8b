/*
 * Runs a JavaScript override against the current config and applies its output to the active
 * profile. The config is passed to the script engine as JSON, and the returned JSON is converted
 * to YAML and written through the manager's backup-and-apply step. An empty ConfigurationOverride
 * signals success, and null signals any failure or cancellation.
 */
package com.belnovo.diodos.util

import android.util.Log
import com.belnovo.diodos.core.model.ConfigurationOverride
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive

internal class ExecuteJavaScriptOverride(
    private val manager: JsOverrideManager,
    private val jsContent: String
) {
    suspend fun run(scope: CoroutineScope): ConfigurationOverride? {
        try {
            if (!scope.isActive) {
                return null
            }

            val rawConfigJson = manager.getCurrentConfigAsJson() ?: return null
            val modifiedConfigJson = manager.jsEngine.executeScript(jsContent, rawConfigJson) ?: return null

            // Activity is checked again after the script finishes; with no Job in the context this
            // check passes.
            val currentJob = scope.coroutineContext[Job]
            if (currentJob?.isActive == false) {
                return null
            }

            val activeProfile = manager.profileManager.getActiveProfile() ?: return null
            val modifiedYamlString = manager.convertJsonToYaml(modifiedConfigJson)

            val applySuccess = manager.backupAndApplyModifiedConfig(
                activeProfile.uuid,
                modifiedYamlString
            )

            if (applySuccess) {
                return ConfigurationOverride()
            }
        } catch (e: CancellationException) {
            Log.w("JsOverrideManager", "JavaScript override execution cancelled")
        } catch (e: Exception) {
            Log.e("JsOverrideManager", "Failed to execute JavaScript override", e)
        }

        return null
    }
}
