/*
 * Saves the visual editor's changes for the profile with the given UUID, re-reading the stored
 * profile first so the settings are applied to the freshest text. The edited text is built and
 * checked with checkStructure on Dispatchers.Default, then written on Dispatchers.IO, so file and
 * CPU work stays off the caller's context. A linked override script is rebuilt from the same
 * edited text and stored only after the profile save succeeds. Every exit path calls
 * showLoading("") before giving feedback, and any exception ends in a failure toast instead of
 * propagating.
 */
package com.belnovo.diodos.activity

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.widget.Toast
import com.belnovo.diodos.meta.R
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ConfigVisualEditorActivity.attemptSaveCoroutine(
    originalContent: String,
    uuid: UUID
) {
    try {
        val latestContent = withContext(Dispatchers.IO) { latestProfileContent(uuid) }
        // If the stored text reads back empty, the caller's originalContent is used as the base
        // instead.
        val baseContent = latestContent.ifEmpty { originalContent }
        val content = withContext(Dispatchers.Default) { modifiedOverrideContent(baseContent) }

        if (content.isBlank()) {
            showLoading("")
            Toast.makeText(
                this@attemptSaveCoroutine,
                R.string.config_editor_text_empty,
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // Identical output means there is nothing to save, so the activity finishes without
        // calling setResult.
        if (content == baseContent) {
            showLoading("")
            finish()
            return
        }

        val structureError = withContext(Dispatchers.Default) { structureError(content, baseContent) }
        if (structureError != null) {
            showLoading("")
            Log.e("ConfigVisualEditor", "Refusing to save broken config", structureError)
            showYamlErrorDialog(structureError)
            return
        }

        // This is computed before the save but stored only if the profile save succeeds, a linked
        // script exists and this text is non-empty.
        val linkedOverrideContent = withContext(Dispatchers.Default) {
            linkedOverrideContent(content)
        }

        val result = withContext(Dispatchers.IO) { saveProfileContent(uuid, content) }
        var linkedOverrideSaved = false

        if (result && linkedOverrideScript != null && !linkedOverrideContent.isNullOrEmpty()) {
            // If the lookup finds no profile, the name is still null here and is passed on as is.
            val profileName = currentProfile?.name ?: withContext(Dispatchers.IO) {
                profileNameOf(uuid)
            }
            val savedScript = withContext(Dispatchers.IO) {
                upsertLinkedOverride(uuid, profileName, linkedOverrideContent)
            }
            // A null script means the linked write failed, but the profile save still counts as a
            // success and only the extra toast is skipped.
            if (savedScript != null) {
                linkedOverrideScript = savedScript
                updateLinkedOverrideButtonState()
                linkedOverrideSaved = true
            }
        }

        showLoading("")
        if (result) {
            if (linkedOverrideSaved) {
                Toast.makeText(
                    this@attemptSaveCoroutine,
                    getString(R.string.config_visual_linked_override_updated),
                    Toast.LENGTH_SHORT
                ).show()
            }
            Toast.makeText(
                this@attemptSaveCoroutine,
                R.string.config_editor_save_success,
                Toast.LENGTH_SHORT
            ).show()
            // The caller gets the saved profile's UUID as a string extra under
            // "extra_profile_uuid".
            val data =
                Intent().putExtra("extra_profile_uuid", uuid.toString())
            setResult(Activity.RESULT_OK, data)
            finish()
        } else {
            Toast.makeText(
                this@attemptSaveCoroutine,
                R.string.config_editor_save_failed,
                Toast.LENGTH_LONG
            ).show()
        }

    } catch (e: Exception) {
        showLoading("")
        Log.e("ConfigVisualEditor", "Failed to save config", e)
        Toast.makeText(
            this@attemptSaveCoroutine,
            getString(R.string.config_editor_save_failed),
            Toast.LENGTH_LONG
        ).show()
    }
}
