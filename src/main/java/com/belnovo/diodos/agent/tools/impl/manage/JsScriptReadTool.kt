/*
 * Serves a paged, line-based view of a stored override script in response to an agent tool call.
 * execute parses the arguments and asks resolveScript to find the script through the shared
 * JsScriptManager. It then slices the script's lines by offset and limit. The same slice is
 * returned twice: as a readable header with a fenced code block, and as a JSON object with
 * metadata and counts.
 */
package com.belnovo.diodos.agent.tools.impl.manage

import com.belnovo.diodos.agent.tools.JsonSchemaBuilder
import com.belnovo.diodos.agent.tools.ToolDefinition
import com.belnovo.diodos.agent.tools.ToolExecutionContext
import com.belnovo.diodos.agent.tools.ToolResult
import com.belnovo.diodos.model.JsScript
import com.belnovo.diodos.util.JsScriptManager
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * 读取覆写脚本代码工具（JavaScript/YAML）
 *
 * 支持 offset/limit 分页读取大脚本。
 */
class JsScriptReadTool : ToolDefinition() {
    override val name = "read_js_script"

    override val description = "读取覆写脚本代码内容（JavaScript/YAML）。支持按行分页读取大脚本。"

    override val parameters = JsonSchemaBuilder.buildObject(
        properties = mapOf(
            "script_id" to JsonSchemaBuilder.PropertySchema(
                type = "string",
                description = "脚本 ID（与 script_name 二选一，优先使用）"
            ),
            "script_name" to JsonSchemaBuilder.PropertySchema(
                type = "string",
                description = "脚本名称（与 script_id 二选一）"
            ),
            "offset" to JsonSchemaBuilder.PropertySchema(
                type = "integer",
                description = "从第几行开始读取（从 0 开始）"
            ),
            "limit" to JsonSchemaBuilder.PropertySchema(
                type = "integer",
                description = "读取多少行。不填则读取到结尾"
            )
        )
    )

    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        val scriptIdStr = arguments["script_id"]?.jsonPrimitive?.contentOrNull
        val scriptName = arguments["script_name"]?.jsonPrimitive?.contentOrNull
        // A missing, non-integer or negative offset becomes 0, so -3 starts at the first line.
        val offset = (arguments["offset"]?.jsonPrimitive?.intOrNull ?: 0).coerceAtLeast(0)
        // A zero or negative limit counts as absent, and then the whole remainder from offset is
        // returned.
        val limit = arguments["limit"]?.jsonPrimitive?.intOrNull?.takeIf { it > 0 }

        val scriptManager = JsScriptManager.getInstance(context.appContext)

        val script = resolveScript(scriptManager, scriptIdStr, scriptName)
            ?: return ToolResult(false, "找不到脚本（请提供 script_id 或 script_name）", null)

        // Stored content from the manager wins, and the model's own content field is only the
        // fallback.
        val content = scriptManager.getScriptContent(script.id) ?: script.content
        // Splits on any line break; empty content yields one empty line, so totalLines is never 0.
        val lines = content.lines()
        val totalLines = lines.size

        // Dropping past the end yields an empty list rather than an error.
        val selected = if (limit != null) {
            lines.drop(offset).take(limit)
        } else {
            lines.drop(offset)
        }
        val selectedText = selected.joinToString("\n")
        // endLine is exclusive: with 12 lines, offset 10 and limit 5, two lines remain and endLine
        // is 12, while offset 20 gives an empty selection and endLine 20.
        val endLine = offset + selected.size

        // Only YAML_OVERRIDE gets the yaml fence tag, and every other type is labelled javascript.
        val typeStr = if (script.type == JsScript.ScriptType.YAML_OVERRIDE) "yaml" else "javascript"

        val output = buildString {
            appendLine("📜 覆写脚本: ${script.name}")
            appendLine("🆔 ID: ${script.id}")
            appendLine("📌 类型: ${script.type.name}")
            appendLine("📎 关联覆写: ${if (script.isLinkedOverride) "是" else "否"}")
            appendLine("✅ 启用状态: ${if (script.enabled) "启用" else "禁用"}")
            appendLine("📊 总计: $totalLines 行, ${content.length} 字符")
            appendLine("📍 当前范围: 第 $offset - ${endLine} 行 (共 ${selected.size} 行)")
            appendLine()
            appendLine("```$typeStr")
            append(selectedText)
            // The leading newline puts the closing fence on its own line even though selectedText
            // has no trailing newline.
            appendLine("\n```")
        }

        val data = buildJsonObject {
            put("scriptId", script.id.toString())
            put("scriptName", script.name)
            put("scriptType", script.type.name)
            put("enabled", script.enabled)
            put("isLinkedOverride", script.isLinkedOverride)
            // Null profile fields are written as empty strings, so these keys are always present.
            put("linkedProfileUuid", script.linkedProfileUuid?.toString() ?: "")
            put("linkedProfileName", script.linkedProfileName ?: "")
            put("scopeType", script.overrideScope.type.name)
            put("totalLines", totalLines)
            put("totalChars", content.length)
            put("offset", offset)
            put("returnedLines", selected.size)
            // Holds only the page; callers can request the next page at offset plus returnedLines
            // until totalLines is reached.
            put("content", selectedText)
        }

        // trim removes the trailing newline left by the last appendLine.
        return ToolResult(true, output.trim(), data)
    }

    /**
     * Lookup order is a valid UUID match, then an exact name, then a case-insensitive substring; a
     * malformed or unknown id falls through to name matching.
     */
    suspend fun resolveScript(
        manager: JsScriptManager,
        scriptIdStr: String?,
        scriptName: String?
    ): JsScript? {
        val all = manager.getAllScripts()

        if (!scriptIdStr.isNullOrBlank()) {
            // runCatching turns the exception from a malformed UUID string into null.
            val id = runCatching { UUID.fromString(scriptIdStr) }.getOrNull()
            if (id != null) {
                all.firstOrNull { it.id == id }?.let {
                    val content = manager.getScriptContent(it.id)
                    return it.copy(content = content ?: it.content)
                }
            }
        }

        if (!scriptName.isNullOrBlank()) {
            all.firstOrNull { it.name == scriptName }?.let {
                val content = manager.getScriptContent(it.id)
                return it.copy(content = content ?: it.content)
            }
            // Several scripts may contain the text; the first in getAllScripts order wins, so
            // "rule" matches "MyRules".
            all.firstOrNull { it.name.contains(scriptName, ignoreCase = true) }?.let {
                val content = manager.getScriptContent(it.id)
                return it.copy(content = content ?: it.content)
            }
        }

        return null
    }
}
