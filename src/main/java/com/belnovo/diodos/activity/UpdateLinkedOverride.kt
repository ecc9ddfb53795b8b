/*
 * Merges a proxy edit into the linked override script. A blank merge result deletes the script and
 * clears the activity's reference; otherwise the script is upserted and the reference replaced.
 * Storage calls run on the IO dispatcher.
 */
package com.belnovo.diodos.activity

import android.util.Log
import com.belnovo.diodos.model.JsScript
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updateLinkedOverride(
    activity: ConfigProxiesEditorActivity,
    previousContent: String,
    updatedContent: String,
    targetOverride: JsScript,
    bindingId: UUID
) {
    try {
        val mergedContent = activity.buildMergedOverrideContent(
            previousContent,
            updatedContent,
            targetOverride.content
        )
        // An empty merge result means the override has nothing left, so it is removed
        if (mergedContent.isNullOrBlank()) {
            withContext(Dispatchers.IO) {
                deleteLinkedOverride(activity, targetOverride)
            }
            activity.linkedOverrideScript = null
        } else {
            val savedOverride = withContext(Dispatchers.IO) {
                upsertLinkedOverride(activity, bindingId, activity.currentProfile?.name, mergedContent)
            }
            // A null upsert result leaves the previous linked script reference in place.
            savedOverride?.let { activity.linkedOverrideScript = it }
        }
    } catch (e: Exception) {
        Log.w("ConfigProxiesEditor", "Failed to update linked override", e)
    }
}
