/*
 * Serializable record holding a block's type plus optional thinking, signature and data strings.
 */
package com.belnovo.diodos.agent.api

import kotlinx.serialization.Serializable

@Serializable
data class ThinkingBlock(
    val type: String,
    val thinking: String? = null,
    val signature: String? = null,
    val data: String? = null,
)
