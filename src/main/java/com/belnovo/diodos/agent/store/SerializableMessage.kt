/*
 * Turns the four AiMessage variants into one flat, serializable record, with a role string telling
 * the variants apart. Fields a variant does not fill keep their defaults.
 */
package com.belnovo.diodos.agent.store

import com.belnovo.diodos.agent.api.AiMessage
import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing when decoding, so only role and content must be present.
 */
@Serializable
data class SerializableMessage(
    val role: String,
    val content: String?,
    val messageId: String? = null,
    val timestamp: Long = 0L,
    val thinking: String? = null,
    val toolCalls: List<SerializableToolCall> = emptyList(),
    val toolExecutions: List<SerializableToolExecution> = emptyList(),
    val toolCallId: String? = null,
    val toolName: String? = null,
    val isError: Boolean = false,
    val isStopped: Boolean = false
) {
    companion object {
        /**
         * Never sets messageId, timestamp, thinking, toolExecutions or isStopped, so they stay
         * null, 0, empty or false. Only assistant messages carry tool calls, and a null list
         * becomes empty. Only tool results carry toolCallId, toolName and isError.
         */
        fun fromAiMessage(message: AiMessage): SerializableMessage {
            return when (message) {
                is AiMessage.User -> SerializableMessage(
                    role = "user",
                    content = message.content,
                    toolCalls = emptyList()
                )
                is AiMessage.Assistant -> SerializableMessage(
                    role = "assistant",
                    content = message.content,
                    toolCalls = message.toolCalls?.map { SerializableToolCall(it.id, it.name, it.arguments) } ?: emptyList()
                )
                is AiMessage.System -> SerializableMessage(
                    role = "system",
                    content = message.content,
                    toolCalls = emptyList()
                )
                is AiMessage.ToolResult -> SerializableMessage(
                    role = "tool",
                    content = message.content,
                    toolCalls = emptyList(),
                    toolCallId = message.toolCallId,
                    toolName = message.toolName,
                    isError = message.isError
                )
            }
        }
    }
}
