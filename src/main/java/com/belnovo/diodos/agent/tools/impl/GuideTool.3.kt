/*
 * Lets an agent change app settings and inspect proxy groups, with each private suspend method
 * turning a JSON argument object into a ToolResult of success flag, message and optional JSON
 * data. The settings path maps a key onto one property of either ServiceStore or UiStore and
 * parses the value as needed. The query path reads from the running clash service through Remote.
 * Both methods catch exceptions and return them as failure results rather than throwing.
 */
package com.belnovo.diodos.agent.tools.impl

import com.belnovo.diodos.agent.tools.ToolDefinition
import com.belnovo.diodos.agent.tools.ToolExecutionContext
import com.belnovo.diodos.agent.tools.ToolResult
import com.belnovo.diodos.core.model.ProxySort
import com.belnovo.diodos.remote.Remote
import com.belnovo.diodos.service.store.ServiceStore
import com.belnovo.diodos.store.UiStore
import com.belnovo.diodos.store.model.DarkMode
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class GuideTool : ToolDefinition() {
    /**
     * Both "key" and "value" are read as primitive content. If either is missing, a failure is
     * returned before any store is created.
     */
    private suspend fun executeSettingsModifyTool(
        arguments: JsonObject,
        context: ToolExecutionContext
    ): ToolResult {
        val appContext = context.appContext
        val key = arguments["key"]?.jsonPrimitive?.content
            ?: return ToolResult(false, "缺少 key 参数", null)
        val value = arguments["value"]?.jsonPrimitive?.content
            ?: return ToolResult(false, "缺少 value 参数", null)

        return try {
            // Fresh store instances are built from the app context on every call. Each change is
            // made by assigning a single property.
            val serviceStore = ServiceStore(appContext)
            val uiStore = UiStore(appContext)

            // Each branch yields a (success, message) pair for the shared result building below,
            // and an unknown key yields a false pair. Branches that return early for invalid input
            // leave the function directly, skip that building, and write nothing.
            val (success, message) = when (key) {
                "dnsHijacking" -> {
                    // Kotlin's String.toBoolean is true only for "true" in any case. Values such
                    // as "yes", "1" or "on" become false and are still reported as a successful
                    // change to disabled.
                    serviceStore.dnsHijacking = value.toBoolean()
                    true to "DNS 劫持已${if (value.toBoolean()) "启用" else "禁用"}"
                }
                "systemProxy" -> {
                    serviceStore.systemProxy = value.toBoolean()
                    true to "系统代理已${if (value.toBoolean()) "启用" else "禁用"}"
                }
                "autoControlOnMobile" -> {
                    serviceStore.autoControlOnMobile = value.toBoolean()
                    true to "蜂窝网络自动启停已${if (value.toBoolean()) "启用" else "禁用"}"
                }
                "autoControlOnWifi" -> {
                    serviceStore.autoControlOnWifi = value.toBoolean()
                    true to "Wi‑Fi 自动启停已${if (value.toBoolean()) "启用" else "禁用"}"
                }
                "dynamicNotification" -> {
                    serviceStore.dynamicNotification = value.toBoolean()
                    true to "动态通知已${if (value.toBoolean()) "启用" else "禁用"}"
                }
                "lightweightMode" -> {
                    serviceStore.lightweightMode = value.toBoolean()
                    true to "轻量模式已${if (value.toBoolean()) "启用" else "禁用"}"
                }
                "hideAppIcon" -> {
                    uiStore.hideAppIcon = value.toBoolean()
                    true to "应用图标隐藏已${if (value.toBoolean()) "启用" else "禁用"}"
                }
                "enableVpn" -> {
                    uiStore.enableVpn = value.toBoolean()
                    true to "VPN 模式已${if (value.toBoolean()) "启用" else "禁用"}"
                }
                "proxyLine" -> {
                    // Values such as "3" parse to 3, while "3.5", "" or "three" return a failure.
                    // Any Int, including zero or negatives, is stored exactly as given.
                    val lines = value.toIntOrNull()
                        ?: return ToolResult(false, "proxyLine 必须是数字", null)
                    uiStore.proxyLine = lines
                    true to "代理显示行数已设置为 $lines"
                }
                "dashboardSimpleThemeEnabled" -> {
                    uiStore.dashboardSimpleThemeEnabled = value.toBoolean()
                    true to "仪表盘简洁主题已${if (value.toBoolean()) "启用" else "禁用"}"
                }
                "proxyExcludeNotSelectable" -> {
                    uiStore.proxyExcludeNotSelectable = value.toBoolean()
                    true to "排除不可选代理已${if (value.toBoolean()) "启用" else "禁用"}"
                }
                "hideFromRecents" -> {
                    serviceStore.hideFromRecents = value.toBoolean()
                    true to "最近任务隐藏已${if (value.toBoolean()) "启用" else "禁用"}"
                }
                "allowIpv6" -> {
                    serviceStore.allowIpv6 = value.toBoolean()
                    true to "IPv6 已${if (value.toBoolean()) "启用" else "禁用"}"
                }
                "allowBypass" -> {
                    serviceStore.allowBypass = value.toBoolean()
                    true to "允许绕过已${if (value.toBoolean()) "启用" else "禁用"}"
                }
                "bypassPrivateNetwork" -> {
                    serviceStore.bypassPrivateNetwork = value.toBoolean()
                    true to "绕过私有网络已${if (value.toBoolean()) "启用" else "禁用"}"
                }
                "tunStackMode" -> {
                    // The value is stored after trimming only, and no check is made here against
                    // any set of stack modes.
                    serviceStore.tunStackMode = value.trim()
                    true to "TUN 栈模式已设置为 ${value.trim()}"
                }
                "darkMode" -> {
                    // Aliases are matched case-insensitively first, so " Dark " becomes "dark" and
                    // maps to ForceDark. Anything else falls back to DarkMode.valueOf on the
                    // trimmed original text, which is case-sensitive. runCatching turns its
                    // exception for an unknown name into null.
                    val normalized = value.trim().lowercase()
                    val dm = when (normalized) {
                        "auto" -> DarkMode.Auto
                        "light", "forcelight" -> DarkMode.ForceLight
                        "dark", "forcedark" -> DarkMode.ForceDark
                        else -> runCatching { DarkMode.valueOf(value.trim()) }.getOrNull()
                    }
                    // A value that maps to no mode returns a failure that lists the accepted
                    // spellings, and uiStore is left unchanged.
                    if (dm == null) {
                        return ToolResult(false, "darkMode 可选值：Auto/ForceLight/ForceDark（也可用 auto/light/dark）", null)
                    }
                    uiStore.darkMode = dm
                    true to "深色模式已设置为 ${dm.name}"
                }
                else -> false to "未知设置项: $key"
            }

            // The data echoes the raw input value, not the parsed one. For example, value "dark"
            // is echoed as "dark" even though ForceDark was stored.
            if (success) {
                val data = buildJsonObject {
                    put("key", key)
                    put("value", value)
                    put("modified", true)
                }
                ToolResult(true, message, data)
            } else {
                ToolResult(false, message, null)
            }
        } catch (e: Exception) {
            // Failures from store construction or any setter end up here. A null exception message
            // is rendered as the text "null".
            ToolResult(false, "修改设置失败: ${e.message}", null)
        }
    }

    /**
     * "group_name" is optional, and JSON null counts as absent. "include_nodes" defaults to false
     * when it is missing or not a boolean.
     */
    private suspend fun executeProxyQueryTool(
        arguments: JsonObject,
        context: ToolExecutionContext
    ): ToolResult {
        val groupName = arguments["group_name"]?.jsonPrimitive?.contentOrNull
        val includeNodes = arguments["include_nodes"]?.jsonPrimitive?.booleanOrNull ?: false

        return try {
            // A missing remote service or a null clash() result both give the same "not connected"
            // failure.
            val service = Remote.service.remote.get()
            val clash = service?.clash()
                ?: return ToolResult(false, "服务未连接，请先启动服务", null)

            // Every group lookup in this method uses the default proxy ordering.
            val sort = ProxySort.Default
            if (groupName == null) {
                // 查询所有代理组
                val groups = clash.queryProxyGroupNames(excludeNotSelectable = false)
                val groupInfo = buildJsonObject {
                    put("groupCount", groups.size)
                    put("groups", buildJsonArray {
                        // Each group is queried inside its own try, so one failing group becomes
                        // an entry with just name and error while the rest are still listed.
                        // groupCount counts all names, including failed ones.
                        groups.forEach { g ->
                            try {
                                val proxyGroup = clash.queryProxyGroup(g, sort)
                                add(buildJsonObject {
                                    put("name", g)
                                    put("type", proxyGroup.type.name)
                                    put("current", proxyGroup.now)
                                    put("nodeCount", proxyGroup.proxies.size)
                                })
                            } catch (e: Exception) {
                                add(buildJsonObject {
                                    put("name", g)
                                    put("error", e.message)
                                })
                            }
                        }
                    })
                }
                ToolResult(true, "共有 ${groups.size} 个代理组", groupInfo)
            } else {
                // 查询指定代理组
                val proxyGroup = clash.queryProxyGroup(groupName, sort)
                // An exception from querying the named group, such as an unknown name, falls
                // through to the outer catch below.
                val groupInfo = buildJsonObject {
                    put("name", groupName)
                    put("type", proxyGroup.type.name)
                    put("current", proxyGroup.now)
                    put("nodeCount", proxyGroup.proxies.size)
                    // With include_nodes, each node carries its name, type and delay. Otherwise
                    // only a flat array of node names is returned.
                    if (includeNodes) {
                        put("nodes", buildJsonArray {
                            proxyGroup.proxies.forEach { p ->
                                add(buildJsonObject {
                                    put("name", p.name)
                                    put("type", p.type.name)
                                    put("delay", p.delay)
                                })
                            }
                        })
                    } else {
                        put("nodeNames", buildJsonArray {
                            proxyGroup.proxies.forEach { add(it.name) }
                        })
                    }
                }
                // The summary message repeats the node count and the group's current selection.
                ToolResult(true, "代理组 $groupName 包含 ${proxyGroup.proxies.size} 个节点，当前选择: ${proxyGroup.now}", groupInfo)
            }
        } catch (e: Exception) {
            // This catches errors from listing group names or querying a named group. Per-group
            // errors in the list path were already handled inside the loop.
            ToolResult(false, "查询代理信息失败: ${e.message}", null)
        }
    }
}
