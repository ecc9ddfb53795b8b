package com.belnovo.diodos.agent.tools.impl

import com.belnovo.diodos.agent.tools.ToolDefinition
import com.belnovo.diodos.agent.tools.ToolExecutionContext
import com.belnovo.diodos.agent.tools.ToolResult
import com.belnovo.diodos.manager.ProxyIconManager
import com.belnovo.diodos.model.ProxyIconConfig
import com.belnovo.diodos.model.ProxyIconRule
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Tool whose shown work is managing proxy-group icon rules, selected by an action string in the
 * parameters.
 */
class GuideTool : ToolDefinition() {

    /**
     * Dispatches on the "action" parameter. Each branch starts from the config snapshot read once
     * from the manager, builds a new immutable config with copy, and saves it whole. Failures come
     * back as ToolResult(false, message) instead of exceptions, except for the parse errors caught
     * locally.
     */
    private suspend fun executeProxyIconRules(
        params: JsonObject,
        context: ToolExecutionContext
    ): ToolResult {
        // A missing or JSON-null action returns failure before the manager is touched.
        val action = params["action"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult(false, "缺少 action 参数")

        val mgr = ProxyIconManager.getInstance(context.appContext)
        val config: ProxyIconConfig = mgr.config

        return when (action) {
            "list" -> {
                // Output is ordered highest priority first, and the stable sort keeps rules with
                // equal priority in their stored order.
                val rules = config.rules.sortedByDescending { it.priority }
                ToolResult(
                    true,
                    "已加载 ${rules.size} 条代理组图标规则（全局：${if (config.enabled) "启用" else "禁用"}）",
                    JsonObject(mapOf(
                        "enabled" to JsonPrimitive(config.enabled),
                        "count" to JsonPrimitive(rules.size),
                        "rules" to JsonArray(rules.map { rule ->
                            buildJsonObject {
                                put("id", rule.id)
                                put("name", rule.name)
                                put("regex", rule.regex)
                                // The enum name is written out, so it round-trips with valueOf in
                                // add and update.
                                put("iconType", rule.iconType.name)
                                put("iconData", rule.iconData)
                                put("enabled", rule.enabled)
                                put("priority", rule.priority)
                            }
                        })
                    ))
                )
            }
            "add" -> {
                // name, regex and icon_data must be non-blank. icon_type only needs to be present,
                // because valueOf checks it below.
                val name = params["name"]?.jsonPrimitive?.contentOrNull
                    ?.takeIf { it.isNotBlank() } ?: return ToolResult(false, "缺少 name 参数")
                val regex = params["regex"]?.jsonPrimitive?.contentOrNull
                    ?.takeIf { it.isNotBlank() } ?: return ToolResult(false, "缺少 regex 参数")
                val iconTypeStr = params["icon_type"]?.jsonPrimitive?.contentOrNull
                    ?: return ToolResult(false, "缺少 icon_type 参数")
                val iconData = params["icon_data"]?.jsonPrimitive?.contentOrNull
                    ?.takeIf { it.isNotBlank() } ?: return ToolResult(false, "缺少 icon_data 参数")
                // A non-numeric priority such as "high" becomes 0. Any enabled value other than
                // exactly "true" or "false" becomes true.
                val priority = params["priority"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0
                val enabled = params["enabled"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() ?: true

                // valueOf matches the constant names exactly, so "url" fails here while "URL"
                // passes.
                val iconType = try {
                    ProxyIconRule.IconType.valueOf(iconTypeStr)
                } catch (e: Exception) {
                    return ToolResult(false, "icon_type 必须是 URL 或 BASE64")
                }

                // A random UUID gives each new rule its own id. Names may repeat, and later
                // lookups can still tell rules apart by id.
                val ruleId = UUID.randomUUID().toString()
                val newRule = ProxyIconRule(
                    id = ruleId, name = name, regex = regex,
                    iconType = iconType, iconData = iconData,
                    enabled = enabled, priority = priority
                )

                // The rule is appended and saved before any download, so it persists even when the
                // download fails.
                val newConfig = config.copy(rules = config.rules + newRule)
                mgr.saveConfig(newConfig)

                // 若为 URL 类型，尝试下载图标
                if (iconType == ProxyIconRule.IconType.URL) {
                    // The cache key ties the file to both the rule and its URL. For example, id
                    // "a1" and a URL whose hashCode is 42 give "a1_42", so a changed URL yields a
                    // new key.
                    val cacheKey = "${ruleId}_${iconData.hashCode()}"
                    val downloaded = mgr.downloadIcon(iconData, cacheKey, false)
                    val msg = if (downloaded) "已添加图标规则：$name，图标下载成功"
                             else "已添加图标规则：$name，但图标下载失败（可能是网络问题）"
                    // A download failure still reports success, because the rule was already
                    // saved.
                    return ToolResult(true, msg,
                        JsonObject(mapOf("id" to JsonPrimitive(newRule.id))))
                }

                ToolResult(true, "已添加图标规则：$name",
                    JsonObject(mapOf("id" to JsonPrimitive(ruleId))))
            }
            "update" -> {
                // After the lookup, the index is found again by id so the rule can be replaced in
                // place.
                val rule = findRule(params, config)
                    ?: return ToolResult(false, "找不到指定规则，请提供 id 或 name")
                val idx = config.rules.indexOfFirst { it.id == rule.id }
                if (idx < 0) return ToolResult(false, "找不到规则 id=${rule.id}")
                val current = config.rules[idx]

                // Fields absent from params keep their current values, while an explicit empty
                // string replaces them, unlike in add. enabled is not changed here; toggle handles
                // it.
                val name = params["name"]?.jsonPrimitive?.contentOrNull ?: current.name
                val regex = params["regex"]?.jsonPrimitive?.contentOrNull ?: current.regex
                val iconTypeStr = params["icon_type"]?.jsonPrimitive?.contentOrNull
                val iconType = iconTypeStr?.let {
                    // An unrecognised icon_type keeps the current type instead of failing.
                    try { ProxyIconRule.IconType.valueOf(it) } catch (_: Throwable) { current.iconType }
                } ?: current.iconType
                val iconData = params["icon_data"]?.jsonPrimitive?.contentOrNull ?: current.iconData
                val priority = params["priority"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: current.priority

                val updated = current.copy(
                    name = name, regex = regex, iconType = iconType,
                    iconData = iconData, priority = priority
                )
                // Setting at idx keeps the rule's position in the stored list.
                val newRules = config.rules.toMutableList().apply { set(idx, updated) }
                val newConfig = config.copy(rules = newRules)
                mgr.saveConfig(newConfig)

                // 如果图标变了且是 URL 类型，重新下载
                if (updated.iconType == ProxyIconRule.IconType.URL &&
                    updated.iconData != current.iconData) {
                    val cacheKey = "${updated.id}_${updated.iconData.hashCode()}"
                    val downloaded = mgr.downloadIcon(updated.iconData, cacheKey, false)
                    val msg = if (downloaded) "已更新图标规则：${updated.name}，图标下载成功"
                             else "已更新图标规则：${updated.name}，但图标下载失败（可能是网络问题）"
                    return ToolResult(true, msg)
                }

                ToolResult(true, "已更新图标规则：${updated.name}")
            }
            "delete" -> {
                val rule = findRule(params, config)
                    ?: return ToolResult(false, "找不到指定规则，请提供 id 或 name")
                // Filtering by id removes every rule carrying that id. An unchanged size means
                // nothing matched.
                val newRules = config.rules.filter { it.id != rule.id }
                if (newRules.size == config.rules.size) return ToolResult(false, "找不到规则 id=${rule.id}")
                val newConfig = config.copy(rules = newRules)
                mgr.saveConfig(newConfig)
                ToolResult(true, "已删除图标规则（id=${rule.id}）")
            }
            "toggle" -> {
                val rule = findRule(params, config)
                    ?: return ToolResult(false, "找不到指定规则，请提供 id 或 name")
                val enabledStr = params["enabled"]?.jsonPrimitive?.contentOrNull
                // Only the exact strings "true" or "false" are accepted, so "1" or "yes" returns
                // failure.
                val newEnabled = enabledStr?.toBooleanStrictOrNull()
                    ?: return ToolResult(false, "enabled 必须是 true/false")

                val idx = config.rules.indexOfFirst { it.id == rule.id }
                if (idx < 0) return ToolResult(false, "找不到规则 id=${rule.id}")

                val updated = config.rules[idx].copy(enabled = newEnabled)
                val newRules = config.rules.toMutableList().apply { set(idx, updated) }
                val newConfig = config.copy(rules = newRules)
                mgr.saveConfig(newConfig)
                ToolResult(true, "规则已${if (newEnabled) "启用" else "禁用"}：${updated.name}")
            }
            "set_global_enabled" -> {
                val enabledStr = params["enabled"]?.jsonPrimitive?.contentOrNull
                val newEnabled = enabledStr?.toBooleanStrictOrNull()
                    ?: return ToolResult(false, "enabled 必须是 true/false")
                // Only config.enabled changes. Each rule keeps its own enabled flag, and list
                // reports both.
                val newConfig = config.copy(enabled = newEnabled)
                mgr.saveConfig(newConfig)
                ToolResult(true, "代理组图标规则已${if (newEnabled) "启用" else "禁用"}")
            }
            else -> ToolResult(false, "未知操作: $action")
        }
    }
}
