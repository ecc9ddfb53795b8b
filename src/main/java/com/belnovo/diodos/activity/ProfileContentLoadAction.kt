/*
 * Loads a profile and then its text into the editor activity, in that order. The profile sets
 * currentProfile and the toolbar title, and the text goes to applyContent. On failure the error is
 * logged, and the loading flag is always cleared at the end.
 */
package com.belnovo.diodos.activity

import android.util.Log
import android.widget.Toast
import com.belnovo.diodos.meta.R
import java.util.UUID
import java.util.concurrent.CancellationException

class ProfileContentLoadAction(
    private val activity: ConfigEditorActivity,
    private val uuid: UUID
) {

    suspend fun run() {
        try {
            val loadedProfile = ProfileLoader(activity, uuid).load()
            activity.currentProfile = loadedProfile
            // A null profile falls back to the default editor title.
            activity.toolbarTitle.text = loadedProfile?.name ?: activity.getString(R.string.config_editor_title)
            val content = ContentLoader(activity, uuid).load()
            activity.applyContent(content)
        } catch (error: Exception) {
            // Cancellation is only logged: no toast is shown and no content is applied.
            if (error is CancellationException) {
                Log.d("ConfigEditorActivity", "Load cancelled", error)
            } else {
                Log.e("ConfigEditorActivity", "Failed to load profile content", error)
                if (!activity.isFinishing && !activity.isDestroyed) {
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.config_editor_load_failed, error.message ?: ""),
                        Toast.LENGTH_LONG
                    ).show()
                }
                activity.applyContent("")
            }
        } finally {
            activity.isLoadingContent = false
            // If content still counts as not loaded, hide the loading state and re-enable
            // interaction so the screen is not left locked.
            if (!activity.isContentLoaded) {
                activity.showLoading("", false)
                activity.setInteractionEnabled(true)
            }
        }
    }
}
