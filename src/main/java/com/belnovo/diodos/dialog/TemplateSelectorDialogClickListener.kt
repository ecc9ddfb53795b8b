/*
 * Handles a click for a dialog, with classId choosing the behaviour. Zero only dismisses. Any
 * other value reads the checked radio's tag as a string id and finds the ConfigTemplate with that
 * id in the list held by radioEnglish. It passes that template to the callback held by
 * radioChinese, then dismisses.
 */
package com.belnovo.diodos.dialog

import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup

import com.belnovo.diodos.converter.ConfigTemplate

class TemplateSelectorDialogClickListener(
    private val dialog: LanguageDialog,
    private val classId: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (classId) {
            0 -> dialog.dismiss()
            else -> {
                val dialog = this.dialog
                val selectedId = (dialog.radioGroup as RadioGroup).checkedRadioButtonId
                // With no radio checked (-1), or no template matching the tag, nothing happens and
                // the dialog stays open.
                if (selectedId != -1) {
                    val idString = (dialog.radioGroup as RadioGroup).findViewById<RadioButton>(selectedId).tag as? String
                    @Suppress("UNCHECKED_CAST")
                    val template = (dialog.radioEnglish as List<ConfigTemplate>).find { it.id == idString }
                    if (template != null) {
                        @Suppress("UNCHECKED_CAST")
                        (dialog.radioChinese as (ConfigTemplate) -> Unit).invoke(template)
                        dialog.dismiss()
                    }
                }
            }
        }
    }
}
