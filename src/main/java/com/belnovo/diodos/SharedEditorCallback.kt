/*
 * A callback shared by several editor screens: classId picks the body, captured is the object it
 * works on.
 * As a getter it answers whether an adapter is in sort mode or builds the flag operator from its
 * editor's action radio; as a confirm callback it closes an editor whose unsaved changes the user
 * chose to discard.
 */
package com.belnovo.diodos

import com.belnovo.diodos.adapter.ConfigRuleAdapter
import com.belnovo.diodos.converter.FlagAction
import com.belnovo.diodos.converter.ProxyOperator

class SharedEditorCallback(
    private val classId: Int,
    private val captured: Any?,
) : () -> Any? {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? = when (classId) {
        // The editors (ConfigEditorActivity, ConfigProxyEditActivity) close without saving.
        3, 6 -> (captured as android.app.Activity).finish()
        // The row holders show their drag handles only while their adapter is in sort mode.
        13, 14, 15, 16 -> (captured as ConfigRuleAdapter).sortMode
        // The flag operator's form: the first radio option adds flags, the second removes them.
        22 -> ProxyOperator.FlagOp(if ((captured as () -> Boolean)()) FlagAction.ADD else FlagAction.REMOVE)
        else -> throw IllegalStateException("no getter for kind $classId")
    }
}
