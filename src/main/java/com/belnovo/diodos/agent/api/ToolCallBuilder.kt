/*
 * Collects one tool call's argument text in a buffer before building it.
 */
package com.belnovo.diodos.agent.api

data class ToolCallBuilder(
    val id: String,
    val name: String,
    val argumentsBuffer: StringBuilder = StringBuilder(),
) {
    /**
     * A buffer that is empty after trimming becomes "{}", so whitespace-only arguments still yield
     * an empty object.
     */
    fun build(): AiToolCall =
        AiToolCall(id, name, argumentsBuffer.toString().trim().ifEmpty { "{}" })
}
