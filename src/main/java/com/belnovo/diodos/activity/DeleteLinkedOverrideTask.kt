/*
 * Deletes a linked override script on the IO dispatcher. Only when the manager reports success
 * does it clear the activity's reference, refresh the button and confirm with a toast.
 */
package com.belnovo.diodos.activity

import android.util.Log
import android.widget.Toast
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.JsScript
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteLinkedOverrideTask(activity: ConfigVisualEditorActivity, script: JsScript) {
    try {
        val deleted = withContext(Dispatchers.IO) { activity.jsScriptManager.deleteScript(script.id) }
        if (deleted) {
            activity.linkedOverrideScript = null
            activity.updateLinkedOverrideButtonState()
            Toast.makeText(activity, R.string.config_visual_linked_override_delete_action, Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        // Failures are only logged, with no toast, unlike the create path.
        Log.e("ConfigVisualEditor", "Failed to delete linked override", e)
    }
}
