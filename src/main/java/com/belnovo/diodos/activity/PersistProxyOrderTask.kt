/*
 * Persists a new on-screen proxy order. Off the main thread, it turns the displayed order into a
 * slot permutation, reorders the config tree and checks that the result still parses. It then
 * writes the content on IO to the profile and, for imported profiles, to the imported copy. On
 * success it updates the activity's content, linked override and result. Every outcome hides the
 * loading state and reloads the proxies.
 */
package com.belnovo.diodos.activity

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.widget.Toast
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ConfigAst
import com.belnovo.diodos.util.ConfigParser
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PersistProxyOrderTask(
    private val activity: ConfigProxiesEditorActivity,
    private val previousContent: String,
    private val uuid: UUID,
    private val ast: ConfigAst
) {
    suspend fun run() {
        try {
            val updatedContent = withContext(Dispatchers.Default) {
                // The permutation starts as identity over every proxy entry, so slots that are not
                // displayed keep their own entry.
                val count = ast.rawList("proxies", false).size
                val permutation = (0 until count).toMutableList()
                // Example: shown indices [2,0] out of 3 entries give order [0,2], so slot 0 gets 2
                // and slot 2 gets 0, producing permutation [2,1,0].
                val order = activity.proxies.map { it.index }.sorted()
                // Each occupied slot, in ascending order, receives the proxy now shown at that position.
                activity.proxies.forEachIndexed { newPos, summary ->
                    val oldPos = order.getOrNull(newPos)
                    if (oldPos != null && oldPos in permutation.indices) {
                        permutation[oldPos] = summary.index
                    }
                }
                ast.reorder("proxies", permutation)
                val candidate = ast.toYamlString()
                val verified = ConfigParser.parseYaml(candidate)
                // A failed parse throws here, which skips both writes and lands in the catch
                // below.
                if (verified == null) error("YAML validation failed")
                candidate
            }

            val saved = withContext(Dispatchers.IO) {
                var ok = activity.profileManager.writeProfileContent(uuid, updatedContent)
                val profile = activity.currentProfile ?: activity.profileManager.getProfile(uuid)
                // The imported copy is written only after the main write has succeeded.
                if (ok && profile?.imported == true) {
                    ok = activity.profileManager.writeImportedProfileContent(uuid, updatedContent)
                }
                ok
            }
            activity.showLoading("", false)
            if (saved) {
                activity.currentContent = updatedContent
                activity.updateLinkedOverrideAsync(previousContent, updatedContent)
                Toast.makeText(activity, R.string.config_editor_save_success, Toast.LENGTH_SHORT).show()
                activity.setResult(Activity.RESULT_OK, Intent().putExtra("extra_profile_uuid", uuid.toString()))
                // Reloading makes the list reflect the indices as now stored.
                activity.loadProxies()
            } else {
                Toast.makeText(activity, R.string.config_editor_save_failed, Toast.LENGTH_LONG).show()
                activity.loadProxies()
            }
        } catch (e: Exception) {
            activity.showLoading("", false)
            Log.e("ConfigProxiesEditor", "Failed to persist proxy order", e)
            Toast.makeText(activity, R.string.config_editor_save_failed, Toast.LENGTH_LONG).show()
            activity.loadProxies()
        }
    }

}
