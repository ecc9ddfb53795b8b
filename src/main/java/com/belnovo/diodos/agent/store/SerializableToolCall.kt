/*
 * Serializable record of one tool call: its id, name and arguments text.
 */
package com.belnovo.diodos.agent.store

import kotlinx.serialization.Serializable

@Serializable
data class SerializableToolCall(
    val id: String,
    val name: String,
    val arguments: String
)
