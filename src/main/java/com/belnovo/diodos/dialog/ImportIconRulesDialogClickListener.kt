/*
 * Handles the JSON import dialog's buttons. Id 0 dismisses the dialog. Any other id decodes the
 * EditText text as IconRulesExportData and passes the URL-typed rules to the
 * import callback held in onImportSuccess, then dismisses. Empty input, no URL rules,
 * or any exception during decoding or the callback shows a short toast and leaves the dialog open.
 */
package com.belnovo.diodos.dialog

import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.belnovo.diodos.model.ProxyIconRule
import com.belnovo.diodos.model.IconRulesExportData
import com.belnovo.diodos.model.ProxyIconRule.IconType
import kotlinx.serialization.json.Json

class ImportIconRulesDialogClickListener(
    private val dialog: ImportIconRulesDialog,
    private val id: Int,
) : View.OnClickListener {
    public override fun onClick(view: View) {
        when (id) {
            0 -> dialog.dismiss()
            else -> {
                val editJsonInput = dialog.editJsonInput
                // Trimmed first, so input made only of whitespace counts as empty.
                val jsonStr = (editJsonInput as EditText).getText().toString().trim()
                if (jsonStr.length == 0) {
                    Toast.makeText(dialog.getContext(), "请输入JSON内容", 0).show()
                } else {
                    try {
                        // ignoreUnknownKeys lets exports with extra fields decode; missing
                        // required fields still throw and end in the catch.
                        val json = Json {
                            ignoreUnknownKeys = true
                        }
                        val decoded = json.decodeFromString(IconRulesExportData.serializer(), jsonStr)
                        // Only URL-based icon rules are accepted for import.
                        val iconRules = decoded.rules.filter({ it.iconType == IconType.URL })
                        if (iconRules.isEmpty()) {
                            Toast.makeText(dialog.getContext(), "未找到有效的URL类型图标规则", 0).show()
                        } else {
                            @Suppress("UNCHECKED_CAST")
                            (dialog.onImportSuccess as (List<ProxyIconRule>) -> Unit).invoke(iconRules)
                            dialog.dismiss()
                        }
                    } catch (e: Exception) {
                        Toast.makeText(dialog.getContext(), "JSON解析失败: " + e.message, 0).show()
                    }
                }
            }
        }
    }
}
