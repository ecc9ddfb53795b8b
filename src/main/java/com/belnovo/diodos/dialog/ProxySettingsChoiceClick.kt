/*
 * Click handler for a mode or display-mode row: it first calls dismiss() on the dialog, then
 * passes the row's key to onDisplayMode (classId 0) or onMode (otherwise), but only when the key
 * differs from the current value. Reselecting the active option therefore just closes the sheet.
 */
package com.belnovo.diodos.dialog

import com.belnovo.diodos.model.ProxyDisplayMode

class ProxySettingsChoiceClick(
    private val dialog: GroupedSheetDialog,
    private val sheet: ProxySettingsSheet,
    private val triple: Triple<*, *, *>,
    private val classId: Int,
) : () -> Unit {

    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (classId) {
            0 -> {
                dialog.dismiss()
                val first = triple.first
                if ((sheet.displayMode as ProxyDisplayMode?) != first) {
                    (sheet.onDisplayMode as (Any?) -> Any?).invoke(first)
                }
            }
            else -> {
                dialog.dismiss()
                val mode = sheet.mode as String
                if (mode != triple.first) {
                    (sheet.onMode as (Any?) -> Any?).invoke(triple.first)
                }
            }
        }
    }
}
