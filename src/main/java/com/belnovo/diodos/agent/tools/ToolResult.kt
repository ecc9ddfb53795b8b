/*
 * Outcome of one tool call: a success flag, a readable message and optional JSON data. content is
 * the text handed back to the model: the message, followed by the data when there is any.
 */
package com.belnovo.diodos.agent.tools

import kotlinx.serialization.json.JsonElement

data class ToolResult(
    val success: Boolean,
    val message: String,
    val data: JsonElement? = null,
) {
    val content: String
        get() = if (data == null) message else "$message\n$data"
}
