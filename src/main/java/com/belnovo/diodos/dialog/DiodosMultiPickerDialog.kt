/*
 * Holds the Item type for one multi-picker option: a value and an optional tag.
 */
package com.belnovo.diodos.dialog

import android.content.Context

class DiodosMultiPickerDialog {
    data class Item(val value: String, val tag: String?)

    companion object {
        /** Opens the searchable multi-select list; onConfirm gets the picked values in order. */
        @JvmStatic
        fun show(
            context: Context,
            title: String,
            items: List<Item>,
            preselected: List<String>,
            onConfirm: (List<String>) -> Unit,
        ) {
            DiodosFormDialog(context, title, items, preselected, onConfirm).show()
        }
    }
}
