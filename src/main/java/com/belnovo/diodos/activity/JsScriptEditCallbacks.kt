/*
 * Handles two callbacks for the script editor: the document picker's result and the scroll
 * container's window insets. A picked file is read whole on Dispatchers.IO inside the activity's
 * coroutine scope. Non-blank text replaces the editor content and clears the URL source. When no
 * script is being edited and the name is empty, the file's display name fills the name. The insets
 * handler gives the scroll container a bottom padding of the padding saved in onCreate plus either
 * the keyboard height or the system bar height.
 */
package com.belnovo.diodos.activity

import android.app.Activity
import android.view.View
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

import com.belnovo.diodos.meta.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class JsScriptEditCallbacks(
    private val activity: JsScriptEditActivity
) : OnApplyWindowInsetsListener, ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        // Cancelled picks and results without a data URI do nothing.
        if (result.resultCode != Activity.RESULT_OK) return
        val uri = result.data?.data ?: return

        // 读取文本内容并填充到编辑框
        activity.launch {
            try {
                val text = withContext(Dispatchers.IO) {
                    // A null stream from openInputStream gives a null reader and then "", which
                    // takes the empty-content branch.
                    activity.contentResolver.openInputStream(uri)?.bufferedReader().use { reader ->
                        reader?.readText() ?: ""
                    }
                }
                if (text.isNotBlank()) {
                    activity.contentEditText.setText(text)
                    // 由本地文件导入，清空 URL 来源
                    activity.importedSourceUrl = null

                    // 如名称为空，尝试用文件名补全
                    if (activity.editingScript == null && activity.nameEditText.text.isNullOrBlank()) {
                        // queryDisplayName drops the extension and returns null for blank names,
                        // so the name field stays empty in that case.
                        val suggestedName = activity.queryDisplayName(uri)
                        if (!suggestedName.isNullOrBlank()) {
                            activity.nameEditText.setText(suggestedName)
                        }
                    }
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.import_success),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.downloaded_content_empty),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (e: Exception) {
                Toast.makeText(
                    activity,
                    activity.getString(R.string.import_failed_with_error, e.message),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    override fun onApplyWindowInsets(
        view: View,
        insets: WindowInsetsCompat
    ): WindowInsetsCompat {
        val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
        // The keyboard inset already extends to the bottom of the screen, so when the keyboard is
        // visible it is used instead of the system bar inset, not added to it.
        val imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime())

        // 计算底部 inset：键盘显示时使用键盘高度，隐藏时使用系统栏高度
        val bottomInset = if (imeVisible) {
            ime.bottom
        } else {
            systemBars.bottom
        }

        // 应用底部 padding
        view.setPadding(
            view.paddingLeft,
            view.paddingTop,
            view.paddingRight,
            activity.scrollContainerBaseBottomPadding + bottomInset
        )

        // The insets are returned unconsumed, so child views still receive them.
        return insets
    }
}
