/*
 * Runs a dialog's confirm action, picked by classId: delete the linked override script, create one
 * from the current editor state, or close the activity.
 */
package com.belnovo.diodos.activity

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class ConfigVisualEditorConfirmAction(
    private val activity: ConfigVisualEditorActivity,
    private val classId: Int
) : Function0<Unit> {
    override fun invoke() {
        when (classId) {
            0 -> {
                val script = activity.linkedOverrideScript
                // Both suspend calls run in the activity's lifecycleScope, so they are cancelled
                // if the activity is destroyed. A null script or uuid makes the confirm do
                // nothing.
                if (script != null) {
                    activity.lifecycleScope.launch {
                        deleteLinkedOverrideTask(activity, script)
                    }
                }
            }
            1 -> {
                val uuid = activity.profileUuid
                if (uuid != null) {
                    activity.lifecycleScope.launch {
                        createLinkedOverrideTask(activity, uuid)
                    }
                }
            }
            else -> {
                activity.finish()
            }
        }
    }
}
