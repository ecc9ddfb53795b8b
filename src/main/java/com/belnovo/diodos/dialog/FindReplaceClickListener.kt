/*
 * Handles every button of the find/replace sheet, choosing the action from the code passed in at
 * construction. Both replace paths first require a non-empty trimmed query. They then do nothing
 * unless the sheet's listener has an activity whose content is loaded. Replace works on the
 * editor's snapshot text and changes the selection only when it equals the query; otherwise it
 * falls back to a forward find. Replace all rewrites every occurrence at once.
 */
package com.belnovo.diodos.dialog

import android.view.View
import android.widget.Toast
import com.belnovo.diodos.activity.ConfigEditorActivity
import com.belnovo.diodos.activity.ConfigEditorRunnable
import com.belnovo.diodos.meta.R

class FindReplaceClickListener(
    private val sheet: FindReplaceBottomSheet,
    private val classId: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (classId) {
            0 -> sheet.dismiss()
            1 -> sheet.performFind()
            2 -> sheet.performFind()
            3 -> {
                // Replace the current selection if it matches the search text.
                var target = sheet.searchInput.text?.toString()?.trim() ?: ""
                if (target.isEmpty()) {
                    sheet.searchInputLayout.error = sheet.getString(R.string.config_editor_search_empty)
                    sheet.searchInput.requestFocus()
                    return
                }
                sheet.searchInputLayout.error = null

                // The replacement is not trimmed, so leading or trailing spaces are inserted as
                // typed.
                var replacement = sheet.replaceInput.text?.toString() ?: ""
                var caseSensitive = sheet.caseSensitiveChip.isChecked
                val targetEditor = sheet.listener?.activity ?: return

                if (!targetEditor.isContentLoaded) return

                val triple = targetEditor.snapshot()
                val range = targetEditor.getSelectionRange(triple)
                var selStart = range.first
                var selEnd = range.second

                // An empty or reversed selection has nothing to compare against, so a find runs
                // instead.
                if (selStart >= selEnd) {
                    targetEditor.findInEditor(target, true, caseSensitive)
                    return
                }

                val selectedText = triple.text.substring(selStart, selEnd)
                val matches = if (caseSensitive) {
                    selectedText == target
                } else {
                    selectedText.equals(target, ignoreCase = true)
                }

                // The selection is spliced out of a copy of the text. For example, selecting 4..7
                // in "key=foo" with replacement "barbaz" gives "key=barbaz", and the cursor goes
                // to 4 + 6 = 10, just after the inserted text.
                if (matches) {
                    val sb = StringBuilder(triple.text)
                    sb.replace(selStart, selEnd, replacement)
                    val newText = sb.toString()
                    val nextTriple = ConfigEditorActivity.createSnapshot(newText)
                    val newSelectionEnd = selStart + replacement.length
                    targetEditor.editor.setText(newText)
                    targetEditor.setSelectionIndex(nextTriple, newSelectionEnd)
                    targetEditor.editor.post(ConfigEditorRunnable(targetEditor, 1))
                } else {
                    // Selection is not the target match. Perform a find action to search.
                    targetEditor.findInEditor(target, true, caseSensitive)
                }
            }
            else -> {
                // Replace All matches.
                var target = sheet.searchInput.text?.toString()?.trim() ?: ""
                if (target.isEmpty()) {
                    sheet.searchInputLayout.error = sheet.getString(R.string.config_editor_search_empty)
                    sheet.searchInput.requestFocus()
                    return
                }
                sheet.searchInputLayout.error = null

                var replacement = sheet.replaceInput.text?.toString() ?: ""
                var caseSensitive = sheet.caseSensitiveChip.isChecked
                val targetEditor = sheet.listener?.activity ?: return

                if (!targetEditor.isContentLoaded) return

                val triple = targetEditor.snapshot()
                val contentText = triple.text

                // String.replace substitutes non-overlapping occurrences from left to right.
                // Comparing the result with the original detects the no-match case without
                // counting matches.
                val newText = if (caseSensitive) {
                    contentText.replace(target, replacement, ignoreCase = false)
                } else {
                    contentText.replace(target, replacement, ignoreCase = true)
                }

                if (newText == contentText) {
                    Toast.makeText(targetEditor, R.string.config_editor_search_not_found, Toast.LENGTH_SHORT).show()
                    return
                }

                targetEditor.editor.setText(newText)
                // Keep selection at start
                targetEditor.setSelectionIndex(ConfigEditorActivity.createSnapshot(newText), 0)
                targetEditor.editor.post(ConfigEditorRunnable(targetEditor, 2))
            }
        }
    }
}
