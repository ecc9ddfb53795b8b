/*
 * R8 lambda holder shared by several screens (also named BaseActivityLambda, BaseActivityLambda0 and
 * BaseActivityCallback by its callers): classId picks the body, captured is the object it works on.
 * As a getter it answers whether an adapter is in sort mode; as a confirm callback it closes an
 * editor whose unsaved changes the user chose to discard; as the modern navigation's service
 * toggle it starts or stops the service from the main screen.
 */
package com.belnovo.diodos

import androidx.appcompat.widget.TooltipPopupMerged
import androidx.lifecycle.lifecycleScope
import com.belnovo.diodos.adapter.ConfigRuleAdapter
import kotlinx.coroutines.launch

class `BaseActivity$$ExternalSyntheticLambda0`(
    private val classId: Int,
    private val captured: Any?,
) : () -> Any?, (Boolean) -> Unit {

    override fun invoke(): Any? = when (classId) {
        // The editors (ConfigEditorActivity, ConfigProxyEditActivity) close without saving.
        3, 6 -> (captured as android.app.Activity).finish()
        // The row holders show their drag handles only while their adapter is in sort mode.
        13, 14, 15, 16 -> (captured as ConfigRuleAdapter).sortMode
        else -> throw IllegalStateException("no getter for kind $classId")
    }

    override fun invoke(running: Boolean) {
        when (classId) {
            20 -> {
                val activity = (captured as TooltipPopupMerged).mContext as MainActivity
                activity.lifecycleScope.launch { activity.handleServiceToggle() }
            }
            else -> invoke()
        }
    }
}
