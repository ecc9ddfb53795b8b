/*
 * A serializable icon rule set; missing fields decode as no rules, enabled.
 */
package com.belnovo.diodos.model

import kotlinx.serialization.Serializable

@Serializable
data class ProxyIconConfig(
    val rules: List<ProxyIconRule> = emptyList(),
    val enabled: Boolean = true
)
