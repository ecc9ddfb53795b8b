/*
 * Models the events of a streamed AI response: text and thinking fragments, tool calls reported
 * both in pieces and whole, and the stream's end or failure.
 */
package com.belnovo.diodos.agent.api

sealed class AiStreamEvent {
    data class ContentDelta(val content: String) : AiStreamEvent()
    data class ThinkingDelta(val thinking: String) : AiStreamEvent()
    data class ThinkingBlockComplete(val block: ThinkingBlock) : AiStreamEvent()
    data class ToolCallStart(val id: String, val name: String) : AiStreamEvent()
    /**
     * Holds one fragment of a call's arguments, matched to its ToolCallStart by the shared id.
     */
    data class ToolCallDelta(val id: String, val arguments: String) : AiStreamEvent()
    data class ToolCallEnd(val id: String) : AiStreamEvent()
    data class ToolCallComplete(val toolCall: AiToolCall) : AiStreamEvent()
    object Done : AiStreamEvent()
    data class Error(val error: Exception) : AiStreamEvent()
}
