/*
 * Builds one of two operators from an EditText and a yes/no radio reader when invoked; classId 0
 * gives a RegexSortOp, and any other value gives a TypeFilterOp.
 */
package com.belnovo.diodos.dialog

import android.widget.EditText
import com.belnovo.diodos.converter.FilterMode
import com.belnovo.diodos.converter.ProxyOperator
import com.belnovo.diodos.converter.SortDirection

class OperatorOpFactory(private val firstEditText: EditText, private val binaryRadio: () -> Boolean, private val classId: Int) : Function0<Any> {
    override fun invoke(): Any {
        return when (this.classId) {
            // The first radio option maps to the first constant and the second to the second; the
            // sort text is passed as typed, without trimming.
            0 -> ProxyOperator.RegexSortOp(
                firstEditText.text.toString(),
                if (binaryRadio.invoke()) SortDirection.ASC else SortDirection.DESC
            )

            else -> ProxyOperator.TypeFilterOp(
                firstEditText.text.toString().split(",").map { it.trim() }.filter { it.isNotEmpty() },
                if (binaryRadio.invoke()) FilterMode.INCLUDE else FilterMode.EXCLUDE
            )
        }
    }
}
