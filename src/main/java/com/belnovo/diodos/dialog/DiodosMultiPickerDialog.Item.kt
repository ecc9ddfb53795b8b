/*
 * Holds the Item type for one multi-picker option: a value and an optional tag.
 */
package com.belnovo.diodos.dialog

class DiodosMultiPickerDialog {
    data class Item(val value: String, val tag: String?)
}
