/*
 * Click listener whose behaviour is chosen by classId: 0 closes the activity, 1 resets the spec to
 * its default, and any other value starts adding rules.
 */
package com.belnovo.diodos.activity

import android.view.HapticFeedbackConstants
import android.view.View

import com.belnovo.diodos.converter.CustomRoutingSpec

class CustomRoutingClickListener(
    private val activity: CustomRoutingActivity,
    private val classId: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (classId) {
            0 -> activity.finish()
            1 -> {
                view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                // Haptic feedback runs first, so it fires even while the reset is being applied.
                activity.updateSpec(CustomRoutingSpec.DEFAULT, true)
            }
            else -> activity.addRules()
        }
    }
}
