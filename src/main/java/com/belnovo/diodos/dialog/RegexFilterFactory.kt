/*
 * Builds a regex filter operator when invoked. Both variants get the same trimmed pattern, target
 * field and checkbox flag. classId 0 chooses RegexFilterOp, and any other value chooses
 * DiscardRegexFilterOp.
 */
package com.belnovo.diodos.dialog

import android.widget.CheckBox
import android.widget.EditText
import com.belnovo.diodos.converter.ProxyOperator

class RegexFilterFactory(private val firstEditText: EditText, private val fieldChoice: OperatorChoiceFactory, private val secondCheckbox: CheckBox, private val classId: Int) : Function0<Any> {
    override fun invoke(): Any {
        return when (this.classId) {
            // The cast holds when fieldChoice was made with class id 1, as addFieldRadio does,
            // because that factory returns a TargetField.
            0 -> ProxyOperator.RegexFilterOp(
                firstEditText.text.toString().trim(),
                fieldChoice.invoke() as ProxyOperator.TargetField,
                secondCheckbox.isChecked
            )

            else -> ProxyOperator.DiscardRegexFilterOp(
                firstEditText.text.toString().trim(),
                fieldChoice.invoke() as ProxyOperator.TargetField,
                secondCheckbox.isChecked
            )
        }
    }
}
