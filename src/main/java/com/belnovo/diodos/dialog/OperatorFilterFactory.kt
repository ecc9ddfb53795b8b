/*
 * Turns the EditText's text into an operator when invoked. Class id 0 splits comma-separated text
 * into a trimmed, non-empty list for a UselessFilterOp. Any other id parses key=value lines into a
 * SetPropertyOp map.
 */
package com.belnovo.diodos.dialog

import android.widget.EditText
import com.belnovo.diodos.converter.ProxyOperator
import java.util.LinkedHashMap

class OperatorFilterFactory(private val firstEditText: EditText, private val classId: Int) : Function0<Any> {
    override fun invoke(): Any {
        return when (this.classId) {
            0 -> ProxyOperator.UselessFilterOp(
                firstEditText.text.toString().split(",").map { it.trim() }
                    .filter { it.isNotEmpty() })

            else -> {
                val map = LinkedHashMap<String, Any?>()
                for (line in firstEditText.text.toString().lines()) {
                    // Splits only at the first '=', so 'a=b=c' gives key 'a' and value 'b=c'.
                    // Lines without '=' and lines with a blank key are skipped.
                    val parts = line.split("=", limit = 2)
                    if (parts.size == 2) {
                        val key = parts[0].trim()
                        val strVal = parts[1].trim()
                        if (key.isNotEmpty()) {
                            // Values are matched case-insensitively: 'TRUE' becomes true, 'null'
                            // becomes null, and '42' becomes the Int 42. '4.5' and other text stay
                            // strings. A repeated key keeps its last value but its first position
                            // in the LinkedHashMap.
                            map[key] = when (strVal.lowercase()) {
                                "true" -> true; "false" -> false; "null" -> null
                                else -> strVal.toIntOrNull() ?: strVal
                            }
                        }
                    }
                }
                ProxyOperator.SetPropertyOp(map)
            }
        }
    }
}
