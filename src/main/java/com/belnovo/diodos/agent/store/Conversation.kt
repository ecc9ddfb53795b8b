/*
 * One stored chat: its id, title, times and the messages in order.
 */
package com.belnovo.diodos.agent.store

import kotlinx.serialization.Serializable

@Serializable
data class Conversation(
    val id: String,
    val title: String,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val messages: List<SerializableMessage> = emptyList(),
)
