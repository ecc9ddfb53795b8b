/*
 * One rule text split into its kind, its content and target when present, and whether it carries
 * no-resolve.
 */
package com.belnovo.diodos.model

data class ParsedRule(
    val ruleAction: RuleAction,
    val content: String? = null,
    val ruleTarget: String? = null,
    val noResolve: Boolean = false
)
