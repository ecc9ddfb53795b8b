/*
 * Carries a miss count for one rule, identified by its index, type, payload and proxy.
 */
package com.belnovo.diodos.model

import kotlinx.serialization.Serializable

@Serializable
data class RuleMissStat(
    val index: Int,
    val type: String,
    val payload: String,
    val proxy: String,
    val missCount: Long,
)
