/*
 * Click action of a row in a grouped sheet dialog: it closes the dialog first, then runs the row's
 * own action. The callers pass the R8 class id 12 (0xC), the only one they use.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.dialog.GroupedSheetDialog

class DispatchedAction(
    private val dialog: Any?,
    private val classId: Int,
    private val action: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        (dialog as GroupedSheetDialog).dismiss()
        action()
    }
}
