/*
 * Immutable record of one chat row: its message plus streaming, stop and thinking state, and any
 * tool results shown with it.
 */
package com.belnovo.diodos.agent.ui

import com.belnovo.diodos.agent.api.AiMessage

data class ChatMessage(
    @JvmField val id: String,
    @JvmField val message: AiMessage,
    @JvmField val timestamp: Long = System.currentTimeMillis(),
    @JvmField val toolExecutions: List<ToolExecution> = emptyList(),
    @JvmField val thinking: String? = null,
    @JvmField val isStreaming: Boolean = false,
    @JvmField val isStopped: Boolean = false,
    @JvmField val thinkingStartTime: Long = 0
)
