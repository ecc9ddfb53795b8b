/*
 * Parses a tool call's argument string into a JsonObject and runs the named tool through
 * toolExecutor.
 */
package com.belnovo.diodos.agent

import android.util.Log

import com.belnovo.diodos.agent.api.AiToolCall
import com.belnovo.diodos.agent.tools.ToolResult

import kotlinx.serialization.json.JsonObject

/**
 * 执行工具调用
 */
suspend fun AiAgentFragment.executeToolCall(toolCall: AiToolCall): ToolResult {
    // 参数不是 JSON 对象时使用空对象
    val arguments = try {
        // Valid JSON that is not an object, such as an array, also becomes an empty object.
        toolExecutor.json.parseToJsonElement(toolCall.arguments) as? JsonObject ?: JsonObject(emptyMap())
    } catch (e: Exception) {
        Log.w("ToolExecutor", "Arguments of ${toolCall.name} are not valid JSON")
        JsonObject(emptyMap())
    }

    return toolExecutor.execute(toolCall.name, arguments)
}
