/*
 * An agent tool that changes a stored override script's text, saves it, and then reapplies
 * overrides when it is enabled or linked. execute reads the arguments and finds the script through
 * resolveScript. It loads the current text and builds new text in one of two ways: a single
 * exact-substring replacement, or a whole-content swap. The result is saved through
 * JsScriptManager before anything is reapplied. Every failure returns a ToolResult with false, a
 * message and no JSON payload, so nothing is saved unless all checks pass.
 */
package com.belnovo.diodos.agent.tools.impl.manage

import com.belnovo.diodos.agent.tools.JsonSchemaBuilder
import com.belnovo.diodos.agent.tools.ToolDefinition
import com.belnovo.diodos.agent.tools.ToolExecutionContext
import com.belnovo.diodos.agent.tools.ToolResult
import com.belnovo.diodos.model.JsScript
import com.belnovo.diodos.util.JsOverrideManager
import com.belnovo.diodos.util.JsScriptManager

import java.util.UUID

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class JsScriptEditTool : ToolDefinition() {

    override val name: String = "edit_js_script"

    override val description: String = """编辑覆写脚本（JAVASCRIPT 或 YAML_OVERRIDE 类型）。

## 普通 YAML 覆写语法
覆写是增量合并。特殊语法：
- +rules: [...] → 前置追加列表
- rules+: [...] → 后置追加列表
- rules: [...] → 完全替换列表
- key!: {...} → 强制替换Map
- key: {__delete__: true} → 删除字段

## 关联覆写语法（来自可视化编辑器）
按 name 智能合并，默认不支持 +key/key+ 语法（仅有一个例外）：
- 列表项按 name 匹配并合并
- 写 proxy-groups 时只需写要改的组
- 【新增】proxy-groups[].proxies 支持 proxies+: [...]（追加节点且去重）
- {name: "xxx", __delete__: true} → 删除指定项

## 编辑模式
- replace（默认）：old_string/new_string 精确替换
- full：full_content 全量替换"""

    /**
     * The required list is empty, so the schema enforces no parameter. execute checks per mode
     * whether old_string, new_string or full_content is present.
     */
    override val parameters: JsonObject = JsonSchemaBuilder.buildObject(
        properties = mapOf(
            "script_name" to JsonSchemaBuilder.PropertySchema(
                type = "string",
                description = "脚本名称（与 script_id 二选一）"
            ),
            "script_id" to JsonSchemaBuilder.PropertySchema(
                type = "string",
                description = "脚本 ID（与 script_name 二选一）"
            ),
            "mode" to JsonSchemaBuilder.PropertySchema(
                type = "string",
                description = "编辑模式：replace（精确替换，默认）、full（全量替换）",
                enumValues = listOf("replace", "full")
            ),
            "old_string" to JsonSchemaBuilder.PropertySchema(
                type = "string",
                description = "要替换的原文本（replace 模式必填），必须与脚本中的内容完全一致"
            ),
            "new_string" to JsonSchemaBuilder.PropertySchema(
                type = "string",
                description = "替换后的新文本（replace 模式必填），可以为空字符串（表示删除）"
            ),
            "full_content" to JsonSchemaBuilder.PropertySchema(
                type = "string",
                description = "完整的新脚本内容（full 模式必填）"
            )
        ),
        emptyList()
    )

    override suspend fun execute(
        arguments: JsonObject,
        context: ToolExecutionContext
    ): ToolResult {
        // A missing key and a JSON null both give null here. A non-primitive value, such as an
        // object or array, makes jsonPrimitive throw instead.
        val scriptName = arguments["script_name"]?.jsonPrimitive?.contentOrNull
        val scriptId = arguments["script_id"]?.jsonPrimitive?.contentOrNull
        // Mode falls back to replace when it is absent or null. Any other unrecognised value is
        // rejected further down.
        val mode = arguments["mode"]?.jsonPrimitive?.contentOrNull ?: "replace"
        val oldString = arguments["old_string"]?.jsonPrimitive?.contentOrNull
        val newString = arguments["new_string"]?.jsonPrimitive?.contentOrNull
        val fullContent = arguments["full_content"]?.jsonPrimitive?.contentOrNull

        val jsManager = JsScriptManager.getInstance(context.appContext)

        val script = resolveScript(jsManager, scriptId, scriptName)
            ?: return ToolResult(false, "找不到脚本（请提供 script_name 或 script_id）", null)

        // The text is read by the resolved id, and a null read aborts before any edit is
        // attempted.
        val originalContent = jsManager.getScriptContent(script.id)
            ?: return ToolResult(false, "无法读取脚本内容", null)

        val newScriptContent = when (mode) {
            "replace" -> {
                if (oldString == null) {
                    return ToolResult(false, "replace 模式需要提供 old_string 参数", null)
                }
                if (newString == null) {
                    return ToolResult(false, "replace 模式需要提供 new_string 参数", null)
                }

                // This containment check runs before the occurrence count so that a miss can
                // return a location hint instead of a bare count of zero.
                if (!originalContent.contains(oldString)) {
                    // Show the lines around the first match of old_string's first line, if any
                    val firstLine = oldString.lines().firstOrNull()
                    val contextHint = if (firstLine != null) {
                        val trimmed = firstLine.trim()
                        if (trimmed.isNotEmpty()) {
                            val lines = originalContent.lines()
                            var hint = ""
                            for (i in lines.indices) {
                                if (lines[i].contains(trimmed)) {
                                    val start = maxOf(0, i - 2)
                                    val end = minOf(lines.size, i + 5)
                                    val snippet = lines.subList(start, end).joinToString("\n")
                                    hint = "找到包含 \"${trimmed.take(30)}...\" 的位置（第 ${i + 1} 行附近）：\n\n```\n$snippet\n```"
                                    break
                                }
                            }
                            hint
                        } else ""
                    } else ""

                    return ToolResult(
                        false,
                        """
old_string 在脚本中不存在。

请确保 old_string 与脚本内容完全一致（包括缩进和换行）。

$contextHint

提示：使用 manage_js_scripts action=list 查看脚本列表，再用 read_js_script 读取具体脚本内容。
                    """.trimIndent(),
                        null
                    )
                }

                // Number of non-overlapping occurrences of old_string
                val count = run {
                    // Occurrences are counted without overlap because each search restarts after
                    // the whole match. For "aaa" and old_string "aa", the first hit is at 0, the
                    // next search starts at 2 and finds nothing, so the count is 1. maxOf(1, …)
                    // keeps the index moving when old_string is empty.
                    var c = 0; var idx = 0
                    while (true) {
                        idx = originalContent.indexOf(oldString, idx)
                        if (idx < 0) break
                        c++; idx += maxOf(1, oldString.length)
                    }
                    c
                }
                // More than one match is rejected because the replace call below substitutes every
                // occurrence. Requiring exactly one keeps the edit to a single spot.
                if (count > 1) {
                    return ToolResult(
                        false,
                        """
old_string 在脚本中匹配到 $count 处，无法确定要修改哪一处。

请提供更多上下文（包含前后几行）使 old_string 唯一。
                    """.trimIndent(),
                        null
                    )
                }

                // With the count proven to be 1, this replaces exactly one occurrence, and case
                // must match.
                originalContent.replace(oldString, newString, ignoreCase = false)
            }
            "full" -> {
                if (fullContent == null) {
                    return ToolResult(false, "full 模式需要提供 full_content 参数", null)
                }
                fullContent
            }
            else -> {
                return ToolResult(false, "未知的编辑模式: $mode（支持 replace 或 full）", null)
            }
        }

        // copy keeps the id, name and flags, so only the content differs from the stored script.
        val updatedScript = script.copy(content = newScriptContent)
        val success = jsManager.saveScript(updatedScript)

        if (!success) {
            return ToolResult(false, "保存脚本失败", null)
        }

        // Enabled or linked scripts trigger a reapply of all active overrides. A disabled script
        // stays disabled, and nothing is reported as reapplied.
        val needsReapply = script.enabled || script.isLinkedOverride
        val reapplyResult = if (needsReapply) {
            val overrideManager = JsOverrideManager.getInstance(context.appContext)
            overrideManager.reapplyAllOverridesForActive()
        } else {
            false
        }

        val resultJson = buildJsonObject {
            put("success", true)
            put("scriptName", script.name)
            put("scriptId", script.id.toString())
            put("mode", mode)
            put("oldLength", originalContent.length)
            put("newLength", newScriptContent.length)
            put("reapplied", reapplyResult)
            // The replacement lengths are added only in replace mode, where both strings were
            // already required to be non-null.
            if (mode == "replace" && oldString != null && newString != null) {
                put("replacedChars", oldString.length)
                put("newChars", newString.length)
            }
        }

        return ToolResult(
            true,
            if (reapplyResult) "脚本已更新并重新应用：${script.name}" else "脚本已更新：${script.name}",
            resultJson
        )
    }

    /**
     * Lookup tries the id first, then an exact name, then the first name containing scriptName
     * without regard to case, all in the order getAllScripts returns. An id that is not a valid
     * UUID or matches no script falls through to the name checks. If nothing matches, the result
     * is null.
     */
    suspend fun resolveScript(
        jsManager: JsScriptManager,
        scriptId: String?,
        scriptName: String?
    ): JsScript? {
        val all = jsManager.getAllScripts()
        if (!scriptId.isNullOrBlank()) {
            // runCatching turns a malformed UUID string into null instead of an exception.
            val uuid = runCatching { UUID.fromString(scriptId) }.getOrNull()
            if (uuid != null) {
                all.find { it.id == uuid }?.let { return it }
            }
        }
        if (!scriptName.isNullOrBlank()) {
            val exact = all.find { it.name == scriptName }
            if (exact != null) return exact
            // Only the first substring match is taken. A short name such as "a" can match several
            // scripts, and the earliest one in the list wins.
            val fuzzy = all.find { it.name.contains(scriptName, ignoreCase = true) }
            if (fuzzy != null) return fuzzy
        }
        return null
    }
}
