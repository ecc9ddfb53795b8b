/*
 * Stores two rule lists in a serializable value and exposes one of them as the active rules,
 * chosen by its type.
 */
package com.belnovo.diodos.model

import java.io.Serializable

import kotlinx.serialization.Serializable as KSerializable

@Suppress("unused")
@KSerializable
data class OverrideRule(
    val type: OverrideRuleType = OverrideRuleType.ADDED,
    val overrideRules: List<Rule> = emptyList(),
    val addedRules: List<Rule> = emptyList()
) : Serializable {
    /**
     * Recomputed on every read, and the unselected list is kept, so changing type brings it back.
     */
    val rules: List<Rule>
        get() = when (type) {
            OverrideRuleType.OVERRIDE -> overrideRules
            OverrideRuleType.ADDED -> addedRules
        }
}
