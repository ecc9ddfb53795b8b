/*
 * Result callback of the collection sheet's pickers, chosen by classId: 0 takes the picked output
 * format, any other id the edited operator chain. A null result (a cancelled editor) keeps the
 * sheet's current value.
 */
package com.belnovo.diodos.dialog

import android.widget.TextView
import com.belnovo.diodos.converter.OperatorChain
import com.belnovo.diodos.converter.OutputFormat

class CollectionPickerResultCallback(
    private val sheet: ProxySettingsSheet,
    private val summary: TextView,
    private val classId: Int,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        if (value == null) return
        when (classId) {
            0 -> CollectionEditFunction(sheet, summary).invoke(value as OutputFormat)
            else -> CollectionEditSortFunction(sheet, summary).invoke(value as OperatorChain)
        }
    }
}
