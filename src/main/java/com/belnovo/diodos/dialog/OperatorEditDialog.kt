/*
 * Edits the parameters of one proxy operator. show() builds the operator's form through
 * OperatorParamEditor and opens it; saving hands the rebuilt operator to onSave.
 */
package com.belnovo.diodos.dialog

import android.content.Context
import com.belnovo.diodos.converter.ProxyOperator

class OperatorEditDialog(
    private val context: Context,
    private val operator: ProxyOperator,
    private val onSave: (ProxyOperator) -> Unit,
) {
    fun show() {
        OperatorParamEditor(context).edit(operator, onSave)
    }
}
