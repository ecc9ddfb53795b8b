/*
 * Rebuilds a profile's linked override script from the editor: it picks source content, refreshes
 * general and DNS settings from the UI, derives linked content, then upserts the script or deletes
 * the existing one. Slow steps run on IO or Default; field writes and toasts run in the caller's
 * context. Any exception other than cancellation is logged and reported as a save failure.
 */
package com.belnovo.diodos.activity

import android.util.Log
import android.widget.Toast
import com.belnovo.diodos.meta.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID

suspend fun createLinkedOverrideTask(activity: ConfigVisualEditorActivity, uuid: UUID) {
    try {
        val latestContent = withContext(Dispatchers.IO) { activity.latestProfileContent(uuid) }
        // Empty latest content falls back to the activity's originalContent.
        val contentToProcess = if (latestContent.isNotEmpty()) latestContent else activity.originalContent
        activity.generalSettings = activity.collectGeneralSettingsFromUi(activity.generalSettings)
        activity.dnsSettings = activity.collectDnsSettingsFromUi(activity.dnsSettings)
        val modifiedContent = withContext(Dispatchers.Default) {
            activity.modifiedOverrideContent(contentToProcess)
        }
        val linkedContent = withContext(Dispatchers.Default) {
            activity.linkedOverrideContent(modifiedContent)
        }

        // Null or blank linked content takes the delete branch.
        if (linkedContent != null && linkedContent.isNotBlank()) {
            // The IO lookup by uuid runs only when no current profile is set.
            val profileName = activity.currentProfile?.name
                ?: withContext(Dispatchers.IO) { activity.profileNameOf(uuid) }
            val script = withContext(Dispatchers.IO) {
                upsertLinkedOverrideScript(activity, uuid, profileName, linkedContent)
            }
            // A null script leaves the activity's state unchanged and shows no toast.
            if (script != null) {
                activity.linkedOverrideScript = script
                activity.updateLinkedOverrideButtonState()
                Toast.makeText(activity, R.string.config_visual_linked_override_updated, Toast.LENGTH_SHORT).show()
            }
        } else {
            // With no existing script nothing is deleted, but the toast below still shows.
            activity.linkedOverrideScript?.let { existing ->
                withContext(Dispatchers.IO) { deleteLinkedOverrideScript(activity, existing) }
                activity.linkedOverrideScript = null
                activity.updateLinkedOverrideButtonState()
            }
            Toast.makeText(activity, R.string.config_visual_linked_override_delete_action, Toast.LENGTH_SHORT).show()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("ConfigVisualEditor", "Failed to create linked override", e)
        Toast.makeText(activity, activity.getString(R.string.config_editor_save_failed), Toast.LENGTH_LONG).show()
    }
}
