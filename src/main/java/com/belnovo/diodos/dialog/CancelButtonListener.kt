/*
 * Cancel button listener of the speed test URL dialog (classId 3) and the TUN stack mode dialog
 * (any other classId): it only closes the dialog it was given.
 */
package com.belnovo.diodos.dialog

import android.view.View

class CancelButtonListener(private val classId: Int, private val target: Any) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (classId) {
            3 -> (target as SpeedTestUrlOverrideDialog).dismiss()
            else -> (target as TunStackModeDialog).dismiss()
        }
    }
}
