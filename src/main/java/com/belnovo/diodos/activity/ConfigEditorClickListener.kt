/*
 * Dispatches clicks on the config editor's controls by the integer id given at construction, so
 * one listener class serves every button. Each branch reads or changes state held on
 * ConfigEditorActivity. The search sheets start from the current selection, and undo and redo
 * check the editor's undo stack before acting. Saving runs the profile writes on the IO dispatcher
 * inside the activity's lifecycleScope, then restores the UI on the main thread. The isSaving
 * flag, set before the coroutine starts and cleared after it, keeps a second save from starting
 * while one is running.
 */
package com.belnovo.diodos.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.belnovo.diodos.SharedEditorCallback
import com.belnovo.diodos.SharedFunction
import com.belnovo.diodos.dialog.DisableAppLockDialog
import com.belnovo.diodos.dialog.FindReplaceBottomSheet
import com.belnovo.diodos.dialog.GotoLineDialog
import com.belnovo.diodos.dialog.SearchBottomSheet
import com.belnovo.diodos.meta.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The id is fixed per instance and picks the branch in onClick; any id not matched below falls to
 * the else branch, which handles leaving the editor.
 */
internal class ConfigEditorClickListener(
    private val activity: ConfigEditorActivity,
    private val id: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (id) {
            0 -> {
                // Text and offsets both come from this one snapshot, so the selection range
                // indexes into the same text it is cut from; with no selection the sheet opens
                // with an empty query.
                val searchEditor = activity.snapshot()
                var defaultQuery = ""
                if (activity.hasSelection()) {
                    val (startOffset, endOffset) = activity.getSelectionRange(searchEditor)
                    defaultQuery = searchEditor.text.substring(startOffset, endOffset)
                }
                val searchSheetListener = ConfigEditorActivity.SearchSheetListener(activity)
                SearchBottomSheet().apply {
                    listener = searchSheetListener
                    initialQuery = defaultQuery
                }.show(activity.supportFragmentManager, "SearchBottomSheet")
            }
            1 -> {
                // A save is ignored until content has loaded and while another save is still
                // running, so repeated taps cannot start overlapping writes.
                if (!((!activity.isContentLoaded).or(activity.isSaving))) {
                    // The trimmed text is what gets written, so leading and trailing whitespace is
                    // dropped; a buffer of only whitespace counts as empty and is rejected.
                    val content = activity.editor.text.toString().trim()
                    if (content.isEmpty()) {
                        Toast.makeText(
                            activity,
                            R.string.config_editor_empty_content_warning,
                            Toast.LENGTH_SHORT
                        ).show()
                        return
                    }
                    val uuid = activity.profileUuid
                    // With no profileUuid the save branch does nothing and shows no message.
                    if (uuid != null) {
                        // These are set before the coroutine launches, so clicks during the write
                        // see isSaving true and the controls stay disabled until the result
                        // arrives.
                        activity.isSaving = true
                        activity.showLoading(activity.getString(R.string.config_editor_saving), true)
                        activity.setInteractionEnabled(false)
                        activity.lifecycleScope.launch {
                            // The cached currentProfile is used when present; only if it is null
                            // is the profile loaded on IO, and a null result leaves isImported
                            // false.
                            val profile = activity.currentProfile
                                ?: withContext(Dispatchers.IO) { activity.profileManager.getProfile(uuid) }
                            val isImported = profile?.imported == true
                            val saved = withContext(Dispatchers.IO) {
                                activity.profileManager.writeProfileContent(uuid, content)
                            }
                            // Imported profiles also need their imported copy updated
                            val importedOk = if (saved && isImported) {
                                withContext(Dispatchers.IO) {
                                    activity.profileManager.writeImportedProfileContent(uuid, content)
                                }
                            }
                            else true
                            // After withContext returns the coroutine is back on the main thread,
                            // and the loading indicator, interaction and isSaving are reset on
                            // both the success and failure paths.
                            activity.showLoading("", false)
                            activity.setInteractionEnabled(true)
                            activity.isSaving = false
                            if (saved && importedOk) {
                                // The saved text becomes initialContent before the update calls
                                // below run, so they see the written text as the new baseline.
                                activity.initialContent = content
                                activity.updateUndoRedoButtons()
                                activity.updateQuickActionAvailability()
                                activity.updateSaveState()
                                Toast.makeText(
                                    activity,
                                    R.string.config_editor_save_success,
                                    Toast.LENGTH_SHORT
                                ).show()
                                // The caller receives RESULT_OK with the profile uuid as a string,
                                // and the editor then closes.
                                activity.setResult(
                                    Activity.RESULT_OK,
                                    Intent().putExtra("extra_profile_uuid", uuid.toString())
                                )
                                activity.finish()
                            }
                            else {
                                Toast.makeText(
                                    activity,
                                    R.string.config_editor_save_failed,
                                    Toast.LENGTH_LONG
                                ).show()
                                // On failure the editor stays open with the edits still in place.
                                activity.updateSaveState()
                            }
                        }
                    }
                }
            }
            2 -> {
                val searchEditor = activity.snapshot()
                var defaultQuery = ""
                if (activity.hasSelection()) {
                    val (startOffset, endOffset) = activity.getSelectionRange(searchEditor)
                    defaultQuery = searchEditor.text.substring(startOffset, endOffset)
                }
                val searchSheetListener = ConfigEditorActivity.SearchSheetListener(activity)
                // Seeded the same way as the search sheet, but opens the find-and-replace sheet.
                FindReplaceBottomSheet().apply {
                    listener = searchSheetListener
                    initialQuery = defaultQuery
                }.show(activity.supportFragmentManager, "FindReplaceBottomSheet")
            }
            3 -> {
                if (!activity.isContentLoaded) return
                val editor = activity.editor
                val undoManager = editor.text.undoManager
                // canUndo means undo is enabled and at least one action sits below the stack
                // pointer; onEditorContentChanged is called directly after undo.
                if (undoManager.canUndo()) {
                    editor.undo()
                    activity.onEditorContentChanged()
                }
            }
            4 -> {
                if (!activity.isContentLoaded) return
                val editor = activity.editor
                val undoManager = editor.text.undoManager
                // Redo is possible while the stack pointer is below the stack size, e.g. pointer 2
                // with 3 actions leaves one to redo.
                if (undoManager.canRedo()) {
                    activity.editor.redo()
                    activity.onEditorContentChanged()
                }
            }
            5 -> activity.moveCursorBy(-1)
            6 -> activity.moveCursorBy(1)
            7 -> {
                val searchEditor = activity.snapshot()
                val cursor = activity.editor.cursor
                val currentLine = if (activity.isContentLoaded) cursor.rightLine + 1 else 1
                // The line count is lineOffsets size minus one, floored at 1: size 11 gives 10,
                // size 1 gives 0 and becomes 1.
                val totalLines = (searchEditor.lineOffsets.size - 1).coerceAtLeast(1)
                val safeCurrent = currentLine.coerceAtLeast(1)
                GotoLineDialog(
                    activity,
                    safeCurrent,
                    totalLines,
                    SharedFunction(5, activity)
                ).show()
            }
            8 -> {
                val uuid = activity.profileUuid
                if (uuid != null) {
                    val intent = Intent(activity, ConfigVisualEditorActivity::class.java)
                    intent.putExtra("extra_profile_uuid", uuid.toString())
                    // The result comes back through ConfigEditorCallback.onActivityResult, which
                    // reloads the profile and content on RESULT_OK.
                    activity.visualEditorLauncher.launch(intent)
                }
            }
            else -> {
                // With unsaved changes a dialog is shown instead of closing; otherwise the
                // activity finishes at once.
                if (activity.hasUnsavedChanges()) {
                    DisableAppLockDialog(
                        activity,
                        SharedEditorCallback(3, activity),
                        2
                    ).show()
                }
                else activity.finish()
            }
        }
    }
}
