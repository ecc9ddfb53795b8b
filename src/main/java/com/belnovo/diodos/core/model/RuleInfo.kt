/*
 * Holds one serializable rule entry; decoding without the optional fields leaves proxyChain empty,
 * size at -1, disabled false and hitCount 0.
 */
package com.belnovo.diodos.core.model

import kotlinx.serialization.Serializable

@Serializable
data class RuleInfo(
    val index: Int,
    val type: String,
    val payload: String,
    val proxy: String,
    val proxyChain: String = "",
    val size: Int = -1,
    val disabled: Boolean = false,
    val hitCount: Long = 0
)
