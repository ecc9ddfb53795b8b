/*
 * Holds the Item type describing one row of the list picker.
 */
package com.belnovo.diodos.dialog

class DiodosListPickerDialog {
    data class Item(
        val title: String,
        val tag: String? = null,
        val checked: Boolean = false,
        val destructive: Boolean = false,
    )
}
