/*
 * Holds one complete tool call, with its arguments kept as a single raw string.
 */
package com.belnovo.diodos.agent.api

import kotlinx.serialization.Serializable

@Serializable
data class AiToolCall(
    val id: String,
    val name: String,
    val arguments: String
)
