/*
 * Reads and edits one Clash rule line such as "DOMAIN-SUFFIX,example.com,Proxy,no-resolve". Parts
 * are split at commas outside parentheses, so the bracketed conditions of AND/OR/NOT rules stay one
 * part. The target is the third part, or the second for MATCH; SUB-RULE names a sub-rule set, not a
 * policy, so it has no target here.
 */
package com.belnovo.diodos.util

import java.util.Locale

object RuleText {

    /** Rule types whose value is a bracketed list of conditions. */
    @JvmField
    val LOGICAL_TYPES: Set<String> = setOf("AND", "OR", "NOT")

    /** Top-level comma-separated parts, each trimmed; empty parts are kept. */
    @JvmStatic
    fun split(rule: String): List<String> {
        val parts = mutableListOf<String>()
        var depth = 0
        val current = StringBuilder()
        for (ch in rule) {
            when (ch) {
                '(' -> depth++
                ')' -> if (depth > 0) depth--
            }
            if (ch == ',' && depth == 0) {
                parts.add(current.toString().trim())
                current.setLength(0)
            } else {
                current.append(ch)
            }
        }
        parts.add(current.toString().trim())
        return parts
    }

    private fun targetIndex(parts: List<String>): Int? {
        val type = parts.firstOrNull()?.uppercase(Locale.ROOT) ?: return null
        val index = when (type) {
            "SUB-RULE" -> return null
            "MATCH", "FINAL" -> 1
            else -> 2
        }
        return index.takeIf { it < parts.size && parts[it].isNotEmpty() }
    }

    /** The policy the rule sends traffic to, or null when the rule names none. */
    @JvmStatic
    fun target(rule: String): String? {
        val parts = split(rule)
        return targetIndex(parts)?.let { parts[it] }
    }

    /** The rule with its target replaced by [newTarget]; a rule without a target is returned as is. */
    @JvmStatic
    fun replaceTarget(rule: String, newTarget: String): String {
        val parts = split(rule).toMutableList()
        val index = targetIndex(parts) ?: return rule
        parts[index] = newTarget
        return parts.joinToString(",")
    }
}
