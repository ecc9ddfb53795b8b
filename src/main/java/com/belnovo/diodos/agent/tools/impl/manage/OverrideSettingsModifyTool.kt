/*
 * Exposes the persisted configuration override as an agent tool with three actions: read it back
 * as JSON, change one setting, or clear it. execute checks the arguments and dispatches on action.
 * Every path reaches the core through withClash against OverrideSlot.Persist. A modify is a
 * read-modify-write: the whole override object is fetched, one field is set from a parsed string,
 * and the same object is patched back. The parse helpers turn the agent's text into nullable
 * values, where null leaves the setting to the profile, and messages report null as 不修改.
 */
package com.belnovo.diodos.agent.tools.impl.manage

import com.belnovo.diodos.agent.tools.JsonSchemaBuilder
import com.belnovo.diodos.agent.tools.ToolDefinition
import com.belnovo.diodos.agent.tools.ToolExecutionContext
import com.belnovo.diodos.agent.tools.ToolResult
import com.belnovo.diodos.core.Clash.OverrideSlot
import com.belnovo.diodos.core.model.ConfigurationOverride
import com.belnovo.diodos.core.model.LogMessage
import com.belnovo.diodos.core.model.TunnelState
import kotlin.io.withClash
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * 修改或查询配置的覆写设置，不是覆写脚本
 * 支持查询当前覆写配置，修改各个设置项，以及重置所有覆写
 */
class OverrideSettingsModifyTool : ToolDefinition() {
    override val name: String = "modify_override_settings"

    /**
     * The keys listed here should match the branches in modifyOverrideSetting, because any other
     * key returns 未知设置项. That method also accepts sniffer.overrideDestination.
     */
    override val description: String = """修改设置中的覆写配置（不是脚本覆写）。这些设置会覆盖配置文件中的对应项。

可修改的设置项：
- 端口：httpPort, socksPort, mixedPort, redirectPort, tproxyPort (数字，0表示禁用，null表示不修改)
- 通用：allowLan, ipv6 (true/false/null)
- 模式：mode (rule/global/direct/null)
- 日志：logLevel (info/warning/error/debug/silent/null)
- Meta特性：unifiedDelay, geodataMode, tcpConcurrent (true/false/null)
- findProcessMode (off/strict/always/null)
- DNS：dns.enable, dns.ipv6, dns.preferH3, dns.useHosts (true/false/null)
- DNS增强：dns.enhancedMode (normal/fakeip/mapping/null)
- Sniffer：sniffer.enable, sniffer.forceDnsMapping, sniffer.parsePureIp (true/false/null)

action=query 查询当前覆写设置，action=modify 修改设置，action=reset 重置所有覆写"""

    /**
     * Only action is required by the schema; execute checks key and value for modify. value is
     * typed as a string even for numbers and booleans, so every value arrives as text and is
     * parsed by the helpers below.
     */
    override val parameters = JsonSchemaBuilder.buildObject(
        properties = mapOf(
            "action" to JsonSchemaBuilder.PropertySchema(
                type = "string",
                description = "操作类型：query（查询）、modify（修改）、reset（重置）",
                enumValues = listOf("query", "modify", "reset")
            ),
            "key" to JsonSchemaBuilder.PropertySchema(
                type = "string",
                description = "设置项名称，支持点号分隔的嵌套路径如 dns.enable"
            ),
            "value" to JsonSchemaBuilder.PropertySchema(
                type = "string",
                description = "设置值。布尔用 true/false/null，数字直接填写，null 表示不修改（恢复默认）"
            )
        ),
        required = listOf("action")
    )

    override suspend fun execute(
        arguments: JsonObject,
        context: ToolExecutionContext
    ): ToolResult {
        // contentOrNull yields null both for an absent field and for a JSON null, so either gives
        // the missing-action failure without touching the core.
        val action = arguments["action"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult(false, "缺少 action 参数", null)

        return when (action) {
            "query" -> queryOverrideSettings()
            "modify" -> {
                // Both key and value must be present before any read happens. To clear a setting,
                // the caller must send the string "null" or other text the parser maps to null,
                // because a JSON null value is reported as a missing value.
                val key = arguments["key"]?.jsonPrimitive?.contentOrNull
                    ?: return ToolResult(false, "modify 操作需要 key 参数", null)
                val value = arguments["value"]?.jsonPrimitive?.contentOrNull
                    ?: return ToolResult(false, "modify 操作需要 value 参数", null)
                modifyOverrideSetting(key, value)
            }
            "reset" -> resetOverrideSettings()
            else -> ToolResult(false, "未知操作: $action", null)
        }
    }

    /**
     * 查询当前覆写设置
     */
    suspend fun queryOverrideSettings(): ToolResult {
        return try {
            // Reads the override stored in the Persist slot; modify and reset use the same slot,
            // so query shows what they write.
            val overrideSetting = withClash { queryOverride(OverrideSlot.Persist) }

            // Every value is written as a JSON string, with absent ones as the literal "null", so
            // consumers see "8080" and "true" rather than numbers and booleans. Enums use their
            // lowercased name, e.g. Mode.Rule becomes "rule", which parseMode accepts back.
            val result = buildJsonObject {
                put("httpPort", overrideSetting.httpPort?.toString() ?: "null")
                put("socksPort", overrideSetting.socksPort?.toString() ?: "null")
                put("mixedPort", overrideSetting.mixedPort?.toString() ?: "null")
                put("redirectPort", overrideSetting.redirectPort?.toString() ?: "null")
                put("tproxyPort", overrideSetting.tproxyPort?.toString() ?: "null")
                put("allowLan", overrideSetting.allowLan?.toString() ?: "null")
                put("ipv6", overrideSetting.ipv6?.toString() ?: "null")
                put("mode", overrideSetting.mode?.name?.lowercase() ?: "null")
                put("logLevel", overrideSetting.logLevel?.name?.lowercase() ?: "null")
                put("unifiedDelay", overrideSetting.unifiedDelay?.toString() ?: "null")
                put("geodataMode", overrideSetting.geodataMode?.toString() ?: "null")
                put("tcpConcurrent", overrideSetting.tcpConcurrent?.toString() ?: "null")
                put("findProcessMode", overrideSetting.findProcessMode?.name?.lowercase() ?: "null")
                // dns and sniffer are read without null checks: they are nested objects on the
                // override whose individual fields are nullable.
                putJsonObject("dns") {
                    val dns = overrideSetting.dns
                    put("enable", dns.enable?.toString() ?: "null")
                    put("ipv6", dns.ipv6?.toString() ?: "null")
                    put("preferH3", dns.preferH3?.toString() ?: "null")
                    put("useHosts", dns.useHosts?.toString() ?: "null")
                    put("enhancedMode", dns.enhancedMode?.name?.lowercase() ?: "null")
                }
                putJsonObject("sniffer") {
                    val sniffer = overrideSetting.sniffer
                    put("enable", sniffer.enable?.toString() ?: "null")
                    put("forceDnsMapping", sniffer.forceDnsMapping?.toString() ?: "null")
                    put("parsePureIp", sniffer.parsePureIp?.toString() ?: "null")
                    put("overrideDestination", sniffer.overrideDestination?.toString() ?: "null")
                }
            }

            ToolResult(true, "覆写设置查询成功", result)
        } catch (e: Exception) {
            // Any failure from the core call becomes a failed result carrying the exception
            // message instead of propagating to the caller.
            ToolResult(false, "查询覆写设置失败: ${e.message}", null)
        }
    }

    /**
     * 修改覆写设置
     */
    suspend fun modifyOverrideSetting(key: String, value: String): ToolResult {
        return try {
            // Fetches the current override first so that patching it back changes only the chosen
            // field and keeps every other stored setting.
            val config = withClash { queryOverride(OverrideSlot.Persist) }

            // Each branch assigns the parsed value and returns a (success, message) pair. The
            // message reads the field back after assignment, so it shows what was stored. For
            // example, key httpPort with value "7890" stores 7890 and reports 7890, while value
            // "null" stores null and reports 不修改.
            val (success, message) = when (key) {
                // 端口类设置
                "httpPort" -> {
                    // parsePort maps unparseable text such as "abc" to null, the same as "null",
                    // and this branch still reports success.
                    config.httpPort = parsePort(value)
                    true to "HTTP 端口已设置为 ${config.httpPort ?: "不修改"}"
                }

                "socksPort" -> {
                    config.socksPort = parsePort(value)
                    true to "SOCKS 端口已设置为 ${config.socksPort ?: "不修改"}"
                }

                "mixedPort" -> {
                    config.mixedPort = parsePort(value)
                    true to "Mixed 端口已设置为 ${config.mixedPort ?: "不修改"}"
                }

                "redirectPort" -> {
                    config.redirectPort = parsePort(value)
                    true to "Redirect 端口已设置为 ${config.redirectPort ?: "不修改"}"
                }

                "tproxyPort" -> {
                    config.tproxyPort = parsePort(value)
                    true to "TProxy 端口已设置为 ${config.tproxyPort ?: "不修改"}"
                }

                // 布尔类设置
                "allowLan" -> {
                    // Boolean keys share parseNullableBoolean, so "yes" and "1" store true, and
                    // text outside its lists stores null.
                    config.allowLan = parseNullableBoolean(value)
                    true to "允许局域网已设置为 ${config.allowLan ?: "不修改"}"
                }

                "ipv6" -> {
                    config.ipv6 = parseNullableBoolean(value)
                    true to "IPv6 已设置为 ${config.ipv6 ?: "不修改"}"
                }

                "tcpConcurrent" -> {
                    config.tcpConcurrent = parseNullableBoolean(value)
                    true to "TCP 并发已设置为 ${config.tcpConcurrent ?: "不修改"}"
                }

                "unifiedDelay" -> {
                    config.unifiedDelay = parseNullableBoolean(value)
                    true to "统一延迟已设置为 ${config.unifiedDelay ?: "不修改"}"
                }

                "geodataMode" -> {
                    config.geodataMode = parseNullableBoolean(value)
                    true to "Geodata 模式已设置为 ${config.geodataMode ?: "不修改"}"
                }

                // 模式类设置
                "mode" -> {
                    // Unrecognised mode text maps to null, which clears this override; the message
                    // then shows 不修改.
                    config.mode = parseMode(value)
                    val modeName = config.mode?.name?.lowercase() ?: "不修改"
                    true to "模式已设置为 $modeName"
                }

                "logLevel" -> {
                    config.logLevel = parseLogLevel(value)
                    val levelName = config.logLevel?.name?.lowercase() ?: "不修改"
                    true to "日志级别已设置为 $levelName"
                }

                "findProcessMode" -> {
                    config.findProcessMode = parseFindProcessMode(value)
                    val modeName = config.findProcessMode?.name?.lowercase() ?: "不修改"
                    true to "进程匹配模式已设置为 $modeName"
                }

                // DNS 设置
                "dns.enable" -> {
                    config.dns.enable = parseNullableBoolean(value)
                    true to "DNS 启用已设置为 ${config.dns.enable ?: "不修改"}"
                }

                "dns.ipv6" -> {
                    config.dns.ipv6 = parseNullableBoolean(value)
                    true to "DNS IPv6 已设置为 ${config.dns.ipv6 ?: "不修改"}"
                }

                "dns.preferH3" -> {
                    config.dns.preferH3 = parseNullableBoolean(value)
                    true to "DNS Prefer H3 已设置为 ${config.dns.preferH3 ?: "不修改"}"
                }

                "dns.useHosts" -> {
                    config.dns.useHosts = parseNullableBoolean(value)
                    true to "DNS Use Hosts 已设置为 ${config.dns.useHosts ?: "不修改"}"
                }

                "dns.enhancedMode" -> {
                    // Aliases are accepted here: "normal"/"none", "fakeip"/"fake-ip" and
                    // "mapping"/"redir-host". The message prints the lowercased enum name, so
                    // "fake-ip" is echoed as "fakeip" and "normal" as "none".
                    config.dns.enhancedMode = parseDnsEnhancedMode(value)
                    val modeName = config.dns.enhancedMode?.name?.lowercase() ?: "不修改"
                    true to "DNS 增强模式已设置为 $modeName"
                }

                // Sniffer 设置（嗅探器设置）
                "sniffer.enable" -> {
                    config.sniffer.enable = parseNullableBoolean(value)
                    true to "Sniffer 启用已设置为 ${config.sniffer.enable ?: "不修改"}"
                }

                "sniffer.forceDnsMapping" -> {
                    config.sniffer.forceDnsMapping = parseNullableBoolean(value)
                    true to "Sniffer 强制 DNS 映射已设置为 ${config.sniffer.forceDnsMapping ?: "不修改"}"
                }

                "sniffer.parsePureIp" -> {
                    config.sniffer.parsePureIp = parseNullableBoolean(value)
                    true to "Sniffer 解析纯 IP 已设置为 ${config.sniffer.parsePureIp ?: "不修改"}"
                }

                "sniffer.overrideDestination" -> {
                    config.sniffer.overrideDestination = parseNullableBoolean(value)
                    true to "Sniffer 覆盖目标已设置为 ${config.sniffer.overrideDestination ?: "不修改"}"
                }

                else -> false to "未知设置项: $key"
            }

            // An unknown key returns here, before patchOverride, so nothing is written back to the
            // slot.
            if (!success) {
                return ToolResult(false, message, null)
            }

            // The patch sends the whole mutated object, so it must be the one read above in this
            // same call, or other settings would be overwritten.
            withClash {
                patchOverride(OverrideSlot.Persist, config)
            }

            // The result echoes the raw value text as given, not the parsed value; the message
            // carries the stored value.
            val result = buildJsonObject {
                put("key", JsonPrimitive(key))
                put("value", JsonPrimitive(value))
                put("modified", JsonPrimitive(true))
            }

            ToolResult(true, message, result)
        } catch (e: Exception) {
            ToolResult(false, "修改覆写设置失败: ${e.message}", null)
        }
    }

    /**
     * 重置所有覆写设置
     */
    suspend fun resetOverrideSettings(): ToolResult {
        return try {
            withClash {
                // Clears the Persist slot as a whole. No per-key reset exists here; modify with
                // value "null" clears a single key.
                clearOverride(OverrideSlot.Persist)
            }
            ToolResult(true, "覆写设置已重置", null)
        } catch (e: Exception) {
            ToolResult(false, "重置覆写设置失败: ${e.message}", null)
        }
    }

    /**
     * Returns null for "null", for blank input and for any text toIntOrNull rejects. The text is
     * not trimmed, so " 80" also gives null. "0" passes through as 0, which the description uses
     * to mean disabled.
     */
    fun parsePort(value: String): Int? {
        return if (value == "null" || value.isBlank()) null else value.toIntOrNull()
    }

    /**
     * Input is trimmed and lowercased first, so " TRUE " gives true. The "null" and "" arm has the
     * same result as the fallback, so any unrecognised word also yields null.
     */
    fun parseNullableBoolean(value: String): Boolean? {
        return when (value.lowercase().trim()) {
            "true", "yes", "1" -> true
            "false", "no", "0" -> false
            "null", "" -> null
            else -> null
        }
    }

    fun parseMode(value: String): TunnelState.Mode? {
        return when (value.lowercase().trim()) {
            "rule" -> TunnelState.Mode.Rule
            "global" -> TunnelState.Mode.Global
            "direct" -> TunnelState.Mode.Direct
            else -> null
        }
    }

    /**
     * "warn" is an alias for Warning; the query output always shows "warning".
     */
    fun parseLogLevel(value: String): LogMessage.Level? {
        return when (value.lowercase().trim()) {
            "info" -> LogMessage.Level.Info
            "warning", "warn" -> LogMessage.Level.Warning
            "error" -> LogMessage.Level.Error
            "debug" -> LogMessage.Level.Debug
            "silent" -> LogMessage.Level.Silent
            else -> null
        }
    }

    /**
     * Matches case-insensitively after trimming; any other text, including "null", yields null.
     */
    fun parseFindProcessMode(value: String): ConfigurationOverride.FindProcessMode? {
        return when (value.lowercase().trim()) {
            "off" -> ConfigurationOverride.FindProcessMode.Off
            "strict" -> ConfigurationOverride.FindProcessMode.Strict
            "always" -> ConfigurationOverride.FindProcessMode.Always
            else -> null
        }
    }

    fun parseDnsEnhancedMode(value: String): ConfigurationOverride.DnsEnhancedMode? {
        return when (value.lowercase().trim()) {
            "normal", "none" -> ConfigurationOverride.DnsEnhancedMode.None
            "fakeip", "fake-ip" -> ConfigurationOverride.DnsEnhancedMode.FakeIp
            "mapping", "redir-host" -> ConfigurationOverride.DnsEnhancedMode.Mapping
            else -> null
        }
    }
}
