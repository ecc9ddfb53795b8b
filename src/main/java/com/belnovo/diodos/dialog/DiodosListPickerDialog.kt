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
    ) {
        /**
         * Form the callers use: mask has a bit set for each of tag (2), checked (4) and destructive
         * (8) that takes its default instead of the given value.
         */
        constructor(mask: Int, title: String, tag: String?, checked: Boolean) : this(
            title,
            if (mask and 2 != 0) null else tag,
            if (mask and 4 != 0) false else checked,
            false,
        )
    }
}
