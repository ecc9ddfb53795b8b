/*
 * Acts as a no-argument function handed to ImportScriptDialog, so one class can stand for either
 * import action. classId picks the branch. 1 opens a URL input dialog prefilled with the last
 * imported URL, or empty, and its confirm action calls importFromUrl on the activity. Any other
 * value starts the system document picker through the activity's pickFileLauncher.
 * JsScriptEditCallbacks handles the picker's result.
 */
package com.belnovo.diodos.activity

import android.content.Intent
import android.text.InputType
import android.widget.Toast

import com.belnovo.diodos.meta.R

class JsScriptEditActions(
    private val activity: JsScriptEditActivity,
    private val classId: Int
) : () -> Unit {
    override fun invoke() {
        // Only 1 is matched; every other code, such as the 5 the activity passes, opens the file
        // picker.
        when (classId) {
            1 -> {
                com.belnovo.diodos.dialog.DiodosInputDialog(
                    activity,
                    activity.getString(R.string.import_script),
                    activity.getString(R.string.import_script_from_url),
                    activity.getString(R.string.enter_script_url),
                    activity.importedSourceUrl ?: "",
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI,
                    activity.getString(R.string.import_action),
                    activity.getString(R.string.cancel),
                    { url -> activity.importFromUrl(url) }
                ).show()
                return Unit
            }
            else -> {
                // 使用系统文件选择器选择本地文件
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"

                    val mimeTypes = arrayOf(
                        "text/*",
                        "application/javascript",
                        "application/json",
                        "application/x-yaml",
                        "application/yaml",
                        "application/octet-stream"
                    )
                    putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
                }

                try {
                    // If the launch fails, for example when no activity can handle
                    // ACTION_OPEN_DOCUMENT, an import-failed toast is shown instead.
                    activity.pickFileLauncher.launch(intent)
                } catch (_: Exception) {
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.import_failed_read_file),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                return Unit
            }
        }
    }
}
