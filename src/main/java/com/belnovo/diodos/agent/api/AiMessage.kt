/*
 * Models chat messages as a serializable sealed class, where each of the four variants fixes its
 * own role string alongside its payload.
 */
package com.belnovo.diodos.agent.api

import kotlinx.serialization.Serializable

@Serializable
public sealed class AiMessage {
    /**
     * Each subclass overrides this with a constant, so callers can read the role without checking
     * the concrete type.
     */
    public abstract val role: String

    @Serializable
    public data class System(
        public val content: String,
    ) : AiMessage() {
        override val role: String = "system"
    }

    @Serializable
    public data class User(
        @JvmField public val content: String,
    ) : AiMessage() {
        override val role: String = "user"
    }

    @Serializable
    public data class Assistant(
        @JvmField public val content: String? = null,
        public val toolCalls: List<AiToolCall>? = null,
        /** Thinking blocks of the response, if any. */
        public val thinkingBlocks: List<ThinkingBlock>? = null,
    ) : AiMessage() {
        override val role: String = "assistant"
    }

    @Serializable
    public data class ToolResult(
        public val toolCallId: String,
        public val toolName: String,
        public val content: String,
        public val isError: Boolean = false,
    ) : AiMessage() {
        override val role: String = "tool"
    }
}
