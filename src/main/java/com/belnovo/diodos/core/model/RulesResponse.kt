/*
 * Serializable payload pairing a reported total with a list of rule entries.
 */
package com.belnovo.diodos.core.model

import kotlinx.serialization.Serializable

@Serializable
data class RulesResponse(
    val total: Int,
    val rules: List<RuleInfo>
)
