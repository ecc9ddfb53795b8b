/*
 * Maps the checked radio index to the second element of the matching pair. Class id 0 wraps that
 * element in a DedupOp as a KeyMode; any other id returns it as a TargetField.
 */
package com.belnovo.diodos.dialog

import com.belnovo.diodos.converter.ProxyOperator

class OperatorChoiceFactory(private val operators: List<Pair<Int, Any>>, private val checkedIndex: () -> Int, private val classId: Int) : Function0<Any> {
    override fun invoke(): Any {
        return when (this.classId) {
            0 -> {
                // The index is read only here, so it reflects the choice at invocation time.
                val idx = checkedIndex.invoke()
                ProxyOperator.DedupOp(operators[idx].second as ProxyOperator.DedupOp.KeyMode)
            }

            else -> {
                val index = checkedIndex.invoke()
                operators[index].second as ProxyOperator.TargetField
            }
        }
    }
}
