/*
 * Click handler for the multi-picker's buttons: action 0 just dismisses the dialog, and any other
 * action builds the final ordered selection and hands it to the dialog's callback before
 * dismissing.
 */
package com.belnovo.diodos.dialog

import android.view.View

internal class DiodosMultiPickerClickListener(private val dialog: DiodosFormDialog, private val action: Int) : View.OnClickListener  {
    override fun onClick(v: View) {
        when (action) {
            0 -> {
                dialog.dismiss()
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val initial = dialog.negativeText as List<String>
                @Suppress("UNCHECKED_CAST")
                val selected = dialog.onPositiveClick as LinkedHashSet<String>
                // Values already in the initial list keep their order; newly selected ones follow.
                @Suppress("UNCHECKED_CAST")
                (initial.filter { it in selected } + selected.filter { it !in initial })
                    .let { list -> (dialog.buildContent as (List<String>) -> Unit)(list) }
                dialog.dismiss()
            }
        }
    }
}
