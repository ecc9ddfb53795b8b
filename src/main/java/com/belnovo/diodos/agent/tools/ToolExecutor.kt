/*
 * Runs a tool call by name: looks the tool up in the registry, asks the user through confirm when
 * the tool wants consent for these arguments, then executes it with the app context. Every failure
 * comes back as a failed ToolResult.
 */
package com.belnovo.diodos.agent.tools

import android.content.Context
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class ToolExecutor(
    val registry: ToolRegistry,
    val appContext: Context,
    val confirm: suspend (ToolConfirmRequest) -> Boolean,
    val json: Json,
) {
    suspend fun execute(name: String, arguments: JsonObject): ToolResult {
        val tool = registry.getTool(name) ?: return ToolResult(false, "未知工具: $name")
        val request = tool.confirmation(arguments)
        if (request != null && !confirm(request)) {
            return ToolResult(false, "用户拒绝执行: ${request.action}")
        }
        return try {
            tool.execute(arguments, ToolExecutionContext(appContext.applicationContext))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ToolResult(false, "工具执行失败: ${e.message}")
        }
    }
}
