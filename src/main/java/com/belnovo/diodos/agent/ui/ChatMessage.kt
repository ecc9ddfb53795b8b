/*
 * Immutable record of one chat row: its message plus streaming, stop and thinking state, and any
 * tool results shown with it.
 */
package com.belnovo.diodos.agent.ui

import com.belnovo.diodos.agent.api.AiMessage

data class ChatMessage(
    val id: String,
    val message: AiMessage,
    val timestamp: Long = System.currentTimeMillis(),
    val toolExecutions: List<ToolExecution> = emptyList(),
    val thinking: String? = null,
    val isStreaming: Boolean = false,
    val isStopped: Boolean = false,
    val thinkingStartTime: Long = 0
)
