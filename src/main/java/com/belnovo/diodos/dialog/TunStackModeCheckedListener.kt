package com.belnovo.diodos.dialog

import android.widget.RadioGroup
import com.belnovo.diodos.meta.R

/*
 * Radio-group listener chosen by classId. ClassId 6 serves the TUN stack mode picker: the checked
 * radio maps to its mode name, which goes to the dialog's callback before the dialog closes.
 */
class TunStackModeCheckedListener(private val classId: Int, private val target: Any) : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        when (classId) {
            6 -> {
                val dialog = target as TunStackModeDialog
                // Any id other than the three named stacks is the system stack.
                val mode = when (checkedId) {
                    R.id.radio_gvisor -> "gvisor"
                    R.id.radio_mixed -> "mixed"
                    R.id.radio_mips -> "mips"
                    else -> "system"
                }
                @Suppress("UNCHECKED_CAST")
                (dialog.onModeSelected as (String) -> Unit).invoke(mode)
                dialog.dismiss()
            }
        }
    }
}
