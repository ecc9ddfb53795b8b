/*
 * Exposes one agent tool that dispatches on an "action" argument to list, create, delete, enable
 * or disable override scripts and to create or toggle linked overrides tied to a profile. Storage
 * goes through JsScriptManager and profile lookup through ProfileManager, both obtained from the
 * app context on each call. Every branch checks its own arguments and returns a ToolResult
 * carrying a success flag, a message and optional JSON data. The helpers resolveScript and
 * findProfileByName both try an exact match first, then fall back to the first case-insensitive
 * substring match. parseScope turns scope_type and a separated list of profile names into an
 * OverrideScope.
 */
package com.belnovo.diodos.agent.tools.impl.manage

import com.belnovo.diodos.agent.tools.JsonSchemaBuilder
import com.belnovo.diodos.agent.tools.ToolDefinition
import com.belnovo.diodos.agent.tools.ToolExecutionContext
import com.belnovo.diodos.agent.tools.ToolResult
import com.belnovo.diodos.model.JsScript
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.model.ProfileManager
import com.belnovo.diodos.util.JsScriptManager
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * 脚本列表/创建/删除/启用禁用/关联覆写管理
 *
 * 注意：读取和编辑脚本内容请使用 read_js_script / edit_js_script
 */
class JsScriptManageTool : ToolDefinition() {

    override val name = "manage_js_scripts"
    override val description =
        """
        |管理覆写脚本：列出、创建、删除、启用/禁用、关联覆写管理。
        |
        |【重要】读取脚本内容请用 read_js_script；编辑脚本内容请用 edit_js_script（支持diff预览）。
        |manage_js_scripts 不支持修改脚本内容（包括 upsert_linked_override）。
        |
        |普通 YAML 覆写语法：+rules:[...] 前置追加、rules+:[...] 后置追加、rules:[...] 替换列表、key!:{} 强制替换Map
        |
        |关联覆写语法（按name智能合并）：直接写要改的项，系统按name匹配合并。
        |【新增】仅对 proxy-groups[].proxies 支持 proxies+:[...]（追加节点且去重）；其余字段不支持 +key/key+ 语法。
    """.trimMargin()

    /**
     * Only action is required by the schema, so every other argument is validated inside the
     * matching branch of execute.
     */
    override val parameters = JsonSchemaBuilder.buildObject(
        mapOf(
            "action" to JsonSchemaBuilder.PropertySchema(
                type = "string",
                description = "操作类型：list（列出脚本）、create（创建脚本）、delete（删除脚本）、enable（启用脚本）、disable（禁用脚本）、upsert_linked_override（为某配置创建/更新关联覆写）、toggle_linked_override（启用/禁用关联覆写）",
                enumValues = listOf("list", "create", "delete", "enable", "disable", "upsert_linked_override", "toggle_linked_override")
            ),
            "id" to JsonSchemaBuilder.PropertySchema(
                type = "string",
                description = "脚本 id（delete/enable/toggle_linked_override 时可用）"
            ),
            "name" to JsonSchemaBuilder.PropertySchema(
                type = "string",
                description = "脚本名称（create 必填；delete/enable 可用做匹配）"
            ),
            "content" to JsonSchemaBuilder.PropertySchema(
                type = "string",
                description = "脚本内容（仅 create 使用；upsert_linked_override 不允许修改内容）"
            ),
            "script_type" to JsonSchemaBuilder.PropertySchema(
                type = "string",
                description = "脚本类型：JAVASCRIPT 或 YAML_OVERRIDE（create/upsert_linked_override 可用）",
                enumValues = listOf("JAVASCRIPT", "YAML_OVERRIDE")
            ),
            "scope_type" to JsonSchemaBuilder.PropertySchema(
                type = "string",
                description = "覆写范围：CURRENT_ONLY / GLOBAL / SELECTED（create 可用）",
                enumValues = listOf("CURRENT_ONLY", "GLOBAL", "SELECTED")
            ),
            "profile_name" to JsonSchemaBuilder.PropertySchema(
                type = "string",
                description = "配置名称（upsert_linked_override 时需要；scope_type=SELECTED 时可填写一个或多个名称，逗号分隔）"
            ),
            "enabled" to JsonSchemaBuilder.PropertySchema(
                type = "string",
                description = "是否启用：true/false（toggle_linked_override 时使用）"
            )
        ),
        required = listOf("action")
    )

    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        val action = arguments["action"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult(false, "缺少 action 参数", null)
        // Read before dispatch so that upsert_linked_override can reject any supplied content,
        // even an empty string, because the check there is only for non-null.
        val contentArg = arguments["content"]?.jsonPrimitive?.contentOrNull

        val scriptManager = JsScriptManager.getInstance(context.appContext)
        val profileManager = ProfileManager.getInstance(context.appContext)

        return when (action) {
            "list" -> {
                // Linked overrides come first, then enabled scripts, then the most recently
                // updated, because descending order on a Boolean puts true before false.
                val scripts = scriptManager.getAllScripts()
                    .sortedWith(
                        compareByDescending<JsScript> { it.isLinkedOverride }
                            .thenByDescending { it.enabled }
                            .thenByDescending { it.updatedAt }
                    )
                ToolResult(
                    success = true,
                    message = "共有 ${scripts.size} 条覆写脚本",
                    data = buildJsonObject {
                        put("count", scripts.size)
                        put("scripts", JsonArray(scripts.map { s ->
                            buildJsonObject {
                                put("id", s.id.toString())
                                put("name", s.name)
                                put("type", s.type.name)
                                put("enabled", s.enabled)
                                put("isLinkedOverride", s.isLinkedOverride)
                                // Missing links are written as empty strings, so every entry
                                // carries the same keys.
                                put("linkedProfileUuid", s.linkedProfileUuid?.toString() ?: "")
                                put("linkedProfileName", s.linkedProfileName ?: "")
                                put("scopeType", s.overrideScope.type.name)
                                put("updatedAt", s.updatedAt)
                            }
                        }))
                    }
                )
            }
            "create" -> {
                val name = arguments["name"]?.jsonPrimitive?.contentOrNull
                if (name.isNullOrBlank()) return ToolResult(false, "缺少 name 参数", null)
                val content = arguments["content"]?.jsonPrimitive?.contentOrNull
                    ?: return ToolResult(false, "缺少 content 参数", null)
                val typeStr = arguments["script_type"]?.jsonPrimitive?.contentOrNull
                // valueOf is case-sensitive and failures are swallowed, so a misspelled or
                // lowercase type such as "yaml_override" silently becomes JAVASCRIPT.
                val type = typeStr?.let { runCatching { JsScript.ScriptType.valueOf(it) }.getOrNull() }
                    ?: JsScript.ScriptType.JAVASCRIPT

                // A blank scope_type returns the default OverrideScope() unchanged. Null comes
                // back only for SELECTED when no profile name resolves.
                val scopeType = parseScope(
                    scopeTypeName = arguments["scope_type"]?.jsonPrimitive?.contentOrNull,
                    profileNames = arguments["profile_name"]?.jsonPrimitive?.contentOrNull,
                    manager = profileManager,
                    base = JsScript.OverrideScope()
                ) ?: return ToolResult(false, "scope_type=SELECTED 时，profile_name 至少要匹配一个配置名称", null)

                // The script is built disabled and enabled only after a successful save. If saving
                // fails, the branch returns before any enable is attempted.
                val script = JsScript(
                    name = name,
                    type = type,
                    content = content,
                    enabled = false,
                    overrideScope = scopeType
                )
                val saved = scriptManager.saveScript(script)
                if (!saved) return ToolResult(false, "创建脚本失败", null)
                // Creation goes through the same setEnabledScript path as the enable action. If
                // this step fails, the call still reports success, with enabled set to false in
                // the data.
                val enabled = scriptManager.setEnabledScript(script.id)
                ToolResult(
                    success = true,
                    message = if (enabled) "已创建并启用脚本：$name" else "已创建脚本：$name（自动启用失败，请手动启用）",
                    data = buildJsonObject {
                        put("id", script.id.toString())
                        put("enabled", enabled)
                    }
                )
            }
            "delete" -> {
                // resolveScript may fall back to a substring match on name, so a partial name
                // deletes the first script that contains it.
                val script = resolveScript(arguments, scriptManager) ?: return ToolResult(false, "找不到要删除的脚本（请提供 id 或 name）", null)
                val deleted = scriptManager.deleteScript(script.id)
                if (!deleted) return ToolResult(false, "删除脚本失败", null)
                ToolResult(true, "已删除脚本：${script.name}", null)
            }
            "enable" -> {
                val script = resolveScript(arguments, scriptManager) ?: return ToolResult(false, "找不到要启用的脚本（请提供 id 或 name）", null)
                // Linked overrides keep their own enabled flag, set through
                // setLinkedOverrideEnabled. Ordinary scripts go through setEnabledScript, which
                // takes a single id.
                return if (script.isLinkedOverride) {
                    val ok = scriptManager.setLinkedOverrideEnabled(script.id, true)
                    if (ok) ToolResult(true, "已启用关联覆写：${script.name}", null) else ToolResult(false, "启用关联覆写失败（可能脚本不存在）", null)
                } else {
                    val ok = scriptManager.setEnabledScript(script.id)
                    if (ok) ToolResult(true, "已启用脚本：${script.name}（注意：普通脚本同一时间只能启用一条）", null) else ToolResult(false, "启用脚本失败", null)
                }
            }
            "disable" -> {
                // No id or name is read here. Passing null to setEnabledScript targets ordinary
                // scripts as a group, and linked overrides are left alone.
                val ok = scriptManager.setEnabledScript(null)
                if (ok) ToolResult(true, "已禁用所有普通脚本（关联覆写不受影响）", null) else ToolResult(false, "禁用脚本失败", null)
            }
            "upsert_linked_override" -> {
                // 禁止在工具层修改脚本内容，必须指向 edit_js_script
                if (contentArg != null) {
                    return ToolResult(false, "manage_js_scripts 的 upsert_linked_override 不支持修改内容，请使用 edit_js_script", null)
                }
                val profileName = arguments["profile_name"]?.jsonPrimitive?.contentOrNull
                if (profileName.isNullOrBlank()) return ToolResult(false, "缺少 profile_name 参数", null)
                val typeStr = arguments["script_type"]?.jsonPrimitive?.contentOrNull
                // The default here is YAML_OVERRIDE, unlike create, which defaults to JAVASCRIPT.
                val type = typeStr?.let { runCatching { JsScript.ScriptType.valueOf(it) }.getOrNull() }
                    ?: JsScript.ScriptType.YAML_OVERRIDE

                // The profile may be matched by substring, so the override can attach to a
                // different profile than the exact name given.
                val profile = findProfileByName(profileManager, profileName) ?: return ToolResult(false, "找不到配置：$profileName", null)

                // 搜索已存在的关联覆写脚本
                val existing = scriptManager.getAllScripts()
                    .firstOrNull { it.isLinkedOverride && it.linkedProfileUuid == profile.uuid }
                // An existing linked override for this profile UUID keeps its content: stored
                // content from getScriptContent is preferred, with the in-memory field as
                // fallback. A template chosen by type is used only when none exists. The passed
                // type still goes to upsertLinkedOverride either way.
                val contentToUse = existing?.let { scriptManager.getScriptContent(it.id) ?: it.content } ?: when (type) {
                    JsScript.ScriptType.JAVASCRIPT -> "function main(config) {\n  return config;\n}"
                    JsScript.ScriptType.YAML_OVERRIDE -> "# 关联覆写模板\n# 请使用 edit_js_script 修改具体内容\n"
                }
                // A null return means the manager could not save, and the branch reports failure
                // without any data.
                val saved = scriptManager.upsertLinkedOverride(profile.uuid, profile.name, contentToUse, type)
                    ?: return ToolResult(false, "创建/更新关联覆写失败", null)
                ToolResult(true, "已创建/更新关联覆写：${saved.name}（内容请使用 edit_js_script 修改）", buildJsonObject {
                    put("id", saved.id.toString())
                    put("linkedProfileUuid", profile.uuid.toString())
                    put("linkedProfileName", profile.name)
                })
            }
            "toggle_linked_override" -> {
                val script = resolveScript(arguments, scriptManager) ?: return ToolResult(false, "找不到要切换的脚本（请提供 id 或 name）", null)
                // Ordinary scripts are refused here, so this action can never touch the single
                // ordinary enabled script.
                if (!script.isLinkedOverride) return ToolResult(false, "该脚本不是关联覆写，不能用 toggle_linked_override", null)
                val enableStr = arguments["enabled"]?.jsonPrimitive?.contentOrNull
                // toBooleanStrictOrNull accepts only exactly "true" or "false". Values such as
                // "TRUE", "1" or "yes" produce the error result.
                val enabled = enableStr?.toBooleanStrictOrNull() ?: return ToolResult(false, "enabled 必须是 true/false", null)
                val ok = scriptManager.setLinkedOverrideEnabled(script.id, enabled)
                if (ok) ToolResult(true, "关联覆写已${if (enabled) "启用" else "禁用"}：${script.name}", null) else ToolResult(false, "切换关联覆写失败", null)
            }
            else -> ToolResult(false, "未知操作: $action", null)
        }
    }

    /**
     * Example with SELECTED and profile_name "Home， Work;home": the name splits into Home, Work
     * and home. distinct is case-sensitive, so all three stay, and each is resolved through
     * findProfileByName. The UUID set then merges Home and home if they hit the same profile.
     * Names that match nothing are dropped silently, and null is returned only when no name
     * resolves.
     */
    suspend fun parseScope(
        scopeTypeName: String?,
        profileNames: String?,
        manager: ProfileManager,
        base: JsScript.OverrideScope
    ): JsScript.OverrideScope? {
        if (scopeTypeName.isNullOrBlank()) return base
        // An unrecognized scope name falls back to base's type instead of failing.
        val scopeType = runCatching { JsScript.OverrideScope.ScopeType.valueOf(scopeTypeName) }.getOrNull() ?: base.type
        return when (scopeType) {
            // CURRENT_ONLY and GLOBAL build a fresh scope, so any selectedProfiles carried by base
            // are discarded.
            JsScript.OverrideScope.ScopeType.CURRENT_ONLY -> JsScript.OverrideScope(type = scopeType)
            JsScript.OverrideScope.ScopeType.GLOBAL -> JsScript.OverrideScope(type = scopeType)
            JsScript.OverrideScope.ScopeType.SELECTED -> {
                val names = profileNames?.takeIf { it.isNotBlank() }
                    ?.split(',', '，', ';', '；', '\n')
                    ?.mapNotNull { it.trim().takeIf { s -> s.isNotEmpty() } }
                    ?.distinct()
                    ?: emptyList()
                if (names.isEmpty()) {
                    // When no names are given, base is kept only if it is already SELECTED with a
                    // non-empty selection. Otherwise null signals that SELECTED has nothing to
                    // target.
                    if (base.type == JsScript.OverrideScope.ScopeType.SELECTED && base.selectedProfiles.isNotEmpty()) {
                        base
                    } else {
                        null
                    }
                } else {
                    val uuids = names.mapNotNull { findProfileByName(manager, it)?.uuid }.toSet()
                    if (uuids.isEmpty()) null else JsScript.OverrideScope(type = scopeType, selectedProfiles = uuids)
                }
            }
        }
    }

    /**
     * Looks up by id first, then by name, and returns a copy whose content is loaded through
     * getScriptContent, falling back to the stored field. Returns null when neither argument is
     * present or nothing matches.
     */
    suspend fun resolveScript(arguments: JsonObject, manager: JsScriptManager): JsScript? {
        val idRaw = arguments["id"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
        val name = arguments["name"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
        val scripts = manager.getAllScripts()

        // Used on every successful match, so callers always see the manager's current content
        // rather than only the list snapshot.
        suspend fun withContent(script: JsScript): JsScript = script.copy(content = manager.getScriptContent(script.id) ?: script.content)

        if (idRaw != null) {
            // An id that is not a valid UUID is ignored rather than reported, and lookup continues
            // with name.
            val uuid = runCatching { UUID.fromString(idRaw) }.getOrNull()
            if (uuid != null) {
                // A well-formed id that matches no script also falls through to the name lookup.
                scripts.firstOrNull { it.id == uuid }?.let { return withContent(it) }
            }
        }
        if (name != null) {
            scripts.firstOrNull { it.name == name }?.let { return withContent(it) }
            // The substring fallback takes the first hit in getAllScripts order. A short name such
            // as "a" can match an unrelated script.
            scripts.firstOrNull { it.name.contains(name, ignoreCase = true) }?.let { return withContent(it) }
        }
        return null
    }

    /**
     * The exact name wins. Otherwise the first profile whose name contains the query, ignoring
     * case, is returned in getAllProfiles order. For example, "work" matches "Work-2" if no
     * profile is named exactly "work".
     */
    suspend fun findProfileByName(manager: ProfileManager, name: String): Profile? {
        val profiles = manager.getAllProfiles()
        val exact = profiles.firstOrNull { it.name == name }
        if (exact != null) return exact
        return profiles.firstOrNull { it.name.contains(name, ignoreCase = true) }
    }
}
