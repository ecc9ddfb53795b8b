/*
 * Edits the YAML text of a stored profile by replacing one exact, unique piece of text, and writes
 * the result back only if it still parses. execute first turns the arguments into an (oldText,
 * newText) pair: old_string, anchor used in its place, or anchor plus insert. It then picks the
 * named or active profile, reads its content, and checks that oldText occurs exactly once. Next it
 * replaces the text and may shift column-0 list items under an anchor key. It validates the result
 * with ConfigParser, then SnakeYAML as a fallback, and only then calls
 * writeImportedProfileContent. Every failure returns before the write, so the stored profile is
 * left unchanged.
 */
package com.belnovo.diodos.agent.tools.impl.config

import com.belnovo.diodos.agent.tools.JsonSchemaBuilder
import com.belnovo.diodos.agent.tools.ToolDefinition
import com.belnovo.diodos.agent.tools.ToolExecutionContext
import com.belnovo.diodos.agent.tools.ToolResult
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.model.ProfileManager
import com.belnovo.diodos.util.ConfigParser
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.util.regex.Pattern

/**
 * 编辑配置文件
 *
 * 使用精确字符串替换 + 兼容插入模式，支持复杂编辑（添加规则、节点、组等）
 */
class ConfigEditTool : ToolDefinition() {

    override val name = "edit_config"

    override val description = """编辑配置文件，使用精确字符串替换。

使用方法：
1. 先用 read_config 读取配置文件内容
2. 找到要修改的部分，复制原文本作为 old_string
3. 编写修改后的文本作为 new_string
4. old_string 必须在配置中唯一存在

兼容模式（更容易成功）：
- 如果模型容易遗漏 old_string，可以用 anchor 代替 old_string（anchor 也必须在配置中唯一匹配）
- 或者用 mode=insert_before/insert_after + anchor + insert，在锚点前/后插入内容

注意事项：
- old_string 必须与配置文件中的内容完全一致（包括缩进和换行）
- 如果 old_string 匹配到多处，编辑会失败，需要提供更多上下文使其唯一
- 编辑后会自动验证 YAML 格式，格式错误会回滚

示例 - 修改端口：
old_string: "mixed-port: 7890"
new_string: "mixed-port: 7891"

示例 - 用 anchor 替代 old_string（常用于空列表锚点）：
anchor: "proxy-groups: []"
new_string: "proxy-groups:\n  - name: Gemini\n    type: select\n    proxies: []"

示例 - 在锚点后插入一段文本：
mode: "insert_after"
anchor: "rules:"
insert: "\n  - DOMAIN-SUFFIX,github.com,PROXY"

示例 - 添加规则（在已有规则前插入）：
old_string: "rules:\n  - DOMAIN-SUFFIX,google.com,PROXY"
new_string: "rules:\n  - DOMAIN-SUFFIX,github.com,PROXY\n  - DOMAIN-SUFFIX,google.com,PROXY"

示例 - 删除节点：
old_string: "  - name: 旧节点\n    type: ss\n    server: 1.2.3.4\n    port: 443"
new_string: """""

    override val parameters = JsonSchemaBuilder.buildObject(
        properties = mapOf(
            "mode" to JsonSchemaBuilder.PropertySchema(
                type = "string",
                description = "编辑模式：replace（默认，字符串替换）、insert_before（在 anchor 前插入）、insert_after（在 anchor 后插入）",
                enumValues = listOf("replace", "insert_before", "insert_after")
            ),
            "old_string" to JsonSchemaBuilder.PropertySchema(
                type = "string",
                description = "要替换的原文本，必须与配置文件中的内容完全一致"
            ),
            "new_string" to JsonSchemaBuilder.PropertySchema(
                type = "string",
                description = "替换后的新文本，可以为空字符串（表示删除）"
            ),
            "anchor" to JsonSchemaBuilder.PropertySchema(
                type = "string",
                description = "锚点文本（当 old_string 缺失时，可用 anchor 代替 old_string；或配合 insert_* 模式在锚点前后插入）"
            ),
            "insert" to JsonSchemaBuilder.PropertySchema(
                type = "string",
                description = "要插入的文本（配合 insert_before/insert_after 使用）"
            ),
            "profile_name" to JsonSchemaBuilder.PropertySchema(
                type = "string",
                description = "配置文件名称，不指定则使用当前激活的配置"
            )
        ),
        required = listOf("old_string", "new_string")
    )

    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        // Defaults to "replace". Any value other than the two insert modes acts as replace, except
        // in the anchor+insert branch, where it is rejected.
        val mode = arguments["mode"]?.jsonPrimitive?.contentOrNull ?: "replace"
        val oldString = arguments["old_string"]?.jsonPrimitive?.contentOrNull
        val newStringRaw = arguments["new_string"]?.jsonPrimitive?.contentOrNull
        val anchor = arguments["anchor"]?.jsonPrimitive?.contentOrNull
        val insert = arguments["insert"]?.jsonPrimitive?.contentOrNull

        // 兼容模式：
        // 1) 使用 anchor 代替 old_string（old_string 缺失时）
        // 2) 使用 mode=insert_before/insert_after + anchor + insert 在锚点前后插入内容
        val (oldText, newText) = when {
            // old_string always wins over anchor and insert. A missing new_string becomes "", so
            // the matched text is deleted.
            oldString != null -> oldString to (newStringRaw ?: "")
            // anchor replaces old_string only when new_string is also given. With an insert mode
            // and an insert argument, the insert branch below is used instead.
            anchor != null && newStringRaw != null &&
                !(insert != null && (mode == "insert_before" || mode == "insert_after")) -> anchor to newStringRaw
            (anchor != null && insert != null) -> {
                // The anchor is kept in the replacement text. For example, anchor "rules:" with
                // insert "\n  - X" gives "rules:\n  - X" for insert_after and "\n  - Xrules:" for
                // insert_before.
                when (mode) {
                    "insert_before" -> anchor to (insert + anchor)
                    "insert_after" -> anchor to (anchor + insert)
                    else -> return ToolResult(
                        success = false,
                        message = "缺少 old_string 参数；若使用 anchor+insert，请设置 mode 为 insert_before 或 insert_after"
                    )
                }
            }
            else -> return ToolResult(
                success = false,
                message = "缺少 old_string 参数（可用 anchor 代替 old_string，或使用 anchor+insert 进行插入）"
            )
        }
        val profileName = arguments["profile_name"]?.jsonPrimitive?.contentOrNull

        val profileManager = ProfileManager.getInstance(context.appContext)

        // 获取目标配置
        val targetProfile = if (profileName != null) {
            // Exact name first, then a case-insensitive substring match (see findProfileByName).
            findProfileByName(profileManager, profileName)
                ?: return ToolResult(
                    success = false,
                    message = "找不到配置文件: $profileName"
                )
        } else {
            profileManager.getActiveProfile()
                ?: return ToolResult(
                    success = false,
                    message = "没有激活的配置文件"
                )
        }

        // 读取当前内容
        val content = profileManager.readProfileContent(targetProfile.uuid)
            ?: return ToolResult(
                success = false,
                message = "无法读取配置文件"
            )

        // 检查 old_string 是否存在
        if (!content.contains(oldText)) {
            // 提供更有用的诊断：找到相似位置
            val lines = oldText.lines()
            // Only the first line of oldText is searched, trimmed, so a mismatch in indentation or
            // in later lines still locates the spot. If that line is blank, no hint is given.
            val firstLine = lines.firstOrNull()?.trim()
            var hint = ""
            if (!firstLine.isNullOrEmpty()) {
                val contentLines = content.lines()
                for ((idx, line) in contentLines.withIndex()) {
                    if (line.contains(firstLine)) {
                        val startIdx = maxOf(0, idx - 2)
                        val endIdx = minOf(contentLines.size, idx + 5)
                        val nearby = contentLines.subList(startIdx, endIdx).joinToString("\n")
                        hint = """
找到包含 "${firstLine.take(30)}..." 的位置（第 ${idx + 1} 行附近）：

```
$nearby
```
                """.trimIndent()
                        break
                    }
                }
            }

            return ToolResult(
                success = false,
                message = """
old_string 在配置文件中不存在。

请确保 old_string 与配置文件内容完全一致（包括缩进和换行）。

$hint

提示：使用 read_config 工具查看配置文件的确切内容。
            """.trimIndent()
            )
        }

        // 检查唯一性
        var occurrences = 0
        // Counts matches that do not overlap, because each search resumes after the whole match:
        // "aa" in "aaa" counts once. An empty oldText passes the contains check and matches at
        // every position. So "ab" counts 3 and is rejected, while empty content counts 1.
        var searchFrom = 0
        while (true) {
            val found = content.indexOf(oldText, searchFrom)
            if (found < 0) break
            occurrences++
            // 空文本至少前进一位，越过末尾即停止
            searchFrom = found + maxOf(oldText.length, 1)
            // indexOf still finds an empty string at content.length, so this break is what ends
            // the empty-text case.
            if (searchFrom > content.length) break
        }
        if (occurrences > 1) {
            return ToolResult(
                success = false,
                message = """
old_string 在配置文件中匹配到 $occurrences 处，无法确定要修改哪一处。

请提供更多上下文（包含前后几行）使 old_string 唯一。
            """.trimIndent()
            )
        }

        // 执行替换
        var newContent = content.replace(oldText, newText)

        /**
         * YAML 对缩进非常敏感。
         *
         * 当用户用 anchor 代替 old_string 或在 anchor 前后插入时，很多模型会把列表项写成与 key 同缩进（YAML 无效），导致解析失败。
         *
         * 策略：
         * - 如果是 insert_before/insert_after 场景，或用 anchor 代替 old_string 的场景，且 anchor 以 ':' 结尾（通常指向一个 key）
         * - 对该 key 之后那一段列 0 的序列项（-）做整体右移（+2 列）
         */
        val effectiveAnchor = when {
            (mode == "insert_before" || mode == "insert_after") && anchor != null -> anchor
            // Covers anchor used as old_string. When old_string is supplied, no anchor is set, so
            // indentation is never adjusted.
            oldString == null && anchor != null -> anchor
            else -> null
        }
        // Only anchors that end in ':' are treated as a key. "proxy-groups: []" is therefore left
        // alone, while "rules:  " is trimmed to "rules:".
        if (effectiveAnchor != null && effectiveAnchor.trimEnd().endsWith(":")) {
            newContent = normalizeSequenceIndentUnderKey(newContent, effectiveAnchor.trimEnd())
        }

        /**
         * 校验（宽容）：
         * - Clash 配置里常见 YAML anchors/aliases（如 &rules / <<: *rules / *gemini）。
         * - 这里使用 ConfigParser（包含 anchors 支持）来判断“是否为有效 YAML”，
         *   避免因解析器类型差异导致误判 invalid。
         */
        val validation = runCatching { ConfigParser.parseFullConfig(newContent) }
            .fold(
                onSuccess = { true to "OK" },
                onFailure = { e ->
                    // 兜底：再用 SnakeYAML 试一次
                    val alt = runCatching {
                        // This is reached only when ConfigParser throws. A SnakeYAML load with
                        // SafeConstructor that succeeds makes the edit count as valid. Otherwise
                        // the ConfigParser message is reported first.
                        org.yaml.snakeyaml.Yaml(
                            org.yaml.snakeyaml.constructor.SafeConstructor(org.yaml.snakeyaml.LoaderOptions())
                        ).load<Any>(newContent)
                    }
                    if (alt.isSuccess) true to "OK (SnakeYAML)" else false to (e.message ?: alt.exceptionOrNull()?.message ?: "未知错误")
                }
            )
        val (isValidYaml, errorMessage) = validation

        if (!isValidYaml) {
            return ToolResult(
                success = false,
                message = """
编辑后的配置格式无效，已取消修改。

错误: $errorMessage

请检查 new_string 的格式是否正确（特别是缩进）。
            """.trimIndent()
            )
        }

        // 写入文件
        val success = profileManager.writeImportedProfileContent(targetProfile.uuid, newContent)

        // A failed write returns here, with the validated content discarded.
        if (!success) {
            return ToolResult(
                success = false,
                message = "写入配置文件失败"
            )
        }

        // oldLength and newLength measure the replaced text and its replacement, not the file. In
        // insert modes, newLength includes the anchor.
        val data = buildJsonObject {
            put("success", true)
            put("profileName", targetProfile.name)
            put("oldLength", oldText.length)
            put("newLength", newText.length)
            put("mode", mode)
        }

        return ToolResult(
            success = true,
            message = "✅ 配置已更新",
            data = data
        )
    }

    /**
     * Returns the first profile whose name matches exactly, else the first one whose name contains
     * the search text case-insensitively, in getAllProfiles order. Returns null if neither exists.
     */
    suspend fun findProfileByName(profileManager: ProfileManager, name: String): Profile? {
        val profiles = profileManager.getAllProfiles()
        // 先精确匹配
        profiles.find { it.name == name }?.let { return it }
        // 再模糊匹配
        return profiles.find { it.name.contains(name, ignoreCase = true) }
    }

    companion object {
        /**
         * 把 content 中紧跟在 key（例如 "proxy-groups:") 行下方的同缩进序列项向右缩进一格。
         *
         * 目的：兼容“column 0 的 '- xxx'”这种写法，避免因 '-' 与 key 同缩进导致 YAML 解析失败。
         *
         * 规则：
         * - 从目标 key 行开始，向下扫描直到遇到下一个顶级 key（形如 ^[A-Za-z0-9_-]+:）为止
         * - 仅对列 0 以 '-' 开头的行生效：左侧插入两个空格
         * - 只调整该 key 块内“同缩进”的列表项，停止扫描以避免误伤其它 section
         */
        @JvmStatic
        fun normalizeSequenceIndentUnderKey(content: String, key: String): String {
            // Splits on "\n" only. With "\r\n" files each line keeps its '\r', which trimEnd
            // removes when the key is matched.
            val lines = content.split("\n").toMutableList()

            // 找到 key 行（允许后面有空格或注释）
            val keyIndex = lines.indexOfFirst { line ->
                val t = line.trimEnd()
                // Matches the first line that is the key alone or the key followed by spaces and a
                // '#' comment. "rules: # x" matches, while "rules: []" and "rules:x" do not.
                t == key || (t.startsWith(key) && t.drop(key.length).trimStart().let { it.isEmpty() || it.startsWith("#") })
            }
            // Content without the key line comes back unchanged.
            if (keyIndex < 0) return content

            // 仅处理该 key 块内的列表项
            val topLevelKeyPattern = Pattern.compile("^[A-Za-z0-9_\\-]+:")
            for (i in keyIndex + 1 until lines.size) {
                val line = lines[i]
                // Blank, comment and indented lines neither end the block nor get changed. Only
                // column-0 text is inspected further.
                if (line.isEmpty() || line.startsWith("#") || line.startsWith(" ") || line.startsWith("\t")) continue

                // 顶层 key（列 0）出现，说明已离开该 key 块
                if (topLevelKeyPattern.matcher(line).find()) break

                // 兼容：把“列 0 的 - xxx”整体右移到 key 下面一格
                if (line.startsWith("-")) {
                    // Applies only to column-0 lines starting with '-'. Other column-0 lines that
                    // are not keys, such as "[a]", are kept as they are and scanning continues.
                    lines[i] = "  $line"
                }
            }

            // Rejoined with "\n", so only the shifted lines differ from the input.
            return lines.joinToString("\n")
        }
    }
}
