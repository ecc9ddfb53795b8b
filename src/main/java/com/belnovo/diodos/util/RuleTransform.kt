/*
 * Rule transforms handed to ConfigAst.editRules, chosen by classId. 5: a rule-provider named
 * [name] is gone, so RULE-SET rules that read it are dropped and every other rule is kept.
 */
package com.belnovo.diodos.util

import java.util.Locale

class RuleTransform(
    private val name: String,
    private val classId: Int,
) : (String) -> String? {
    override fun invoke(rule: String): String? = when (classId) {
        5 -> {
            val parts = RuleText.split(rule)
            if (parts.size >= 2 && parts[0].uppercase(Locale.ROOT) == "RULE-SET" && parts[1] == name) null else rule
        }
        else -> throw IllegalArgumentException("Unknown rule transform $classId")
    }
}
