/*
 * One class backs the agent's general tools (the usage guide, config reading and validation,
 * profile management, proxy icon rules, settings, proxy queries and switching, traffic, health
 * check, mode and service control), picked by the integer given at construction: classId gives
 * the tool's name, description, parameter schema, confirmation policy and execute branch. For the
 * schema, each branch passes
 * JsonSchemaBuilder.buildObject a map from property names to PropertySchema entries and, in
 * some variants, a list of required names. Because parameters is a val initialised from the
 * constructor argument, the schema is fixed once the object exists. The Chinese field descriptions
 * are the only place that states which fields each action needs; the required lists hold only the
 * top-level mandatory fields.
 */
package com.belnovo.diodos.agent.tools.impl

import com.belnovo.diodos.agent.tools.JsonSchemaBuilder
import com.belnovo.diodos.agent.tools.ToolConfirmRequest
import com.belnovo.diodos.agent.tools.ToolDefinition
import com.belnovo.diodos.agent.tools.ToolExecutionContext
import com.belnovo.diodos.agent.tools.ToolResult
import com.belnovo.diodos.agent.tools.impl.service.ServiceControlTool
import com.belnovo.diodos.agent.tools.impl.service.ServiceResult.Failed
import com.belnovo.diodos.agent.tools.impl.service.ServiceResult.Started
import com.belnovo.diodos.core.Clash
import com.belnovo.diodos.core.model.ProxySort
import com.belnovo.diodos.core.model.TunnelState
import com.belnovo.diodos.manager.ProxyIconManager
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.model.ProfileManager
import com.belnovo.diodos.model.ProxyIconConfig
import com.belnovo.diodos.model.ProxyIconRule
import com.belnovo.diodos.remote.Remote
import com.belnovo.diodos.service.store.ServiceStore
import com.belnovo.diodos.store.UiStore
import com.belnovo.diodos.store.model.DarkMode
import com.belnovo.diodos.util.ConfigParser
import kotlin.io.startClashService
import kotlin.io.stopClashService
import java.util.UUID
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * For the parameter schema, any classId outside 1 to 12 falls through to the else branch. For
 * example, GuideTool(99).parameters is an object schema with no
 * properties and an empty required list, so callers get a tool that accepts no arguments.
 */
class GuideTool(
    @JvmField val classId: Int,
) : ToolDefinition() {
    // Parameter schema for each variant of the tool, chosen by classId.
    override val parameters: JsonObject =
        when (classId) {
            // Variant 1 passes no required list, so all four fields are optional. Per the
            // descriptions, leaving out profile_name reads the active profile, and section is
            // limited by enumValues to all, proxies, proxy-groups, rules or dns. offset is
            // zero-based and limit counts lines, so a large file can be read in batches: offset 0
            // with limit 100, then offset 100 with limit 100, and so on. Leaving out limit reads
            // everything from offset onward.
            1 ->
                JsonSchemaBuilder.buildObject(
                    properties =
                        mapOf(
                            "profile_name" to
                                JsonSchemaBuilder.PropertySchema(
                                    type = "string",
                                    description = "配置文件名称。不指定则读取当前激活的配置",
                                ),
                            "section" to
                                JsonSchemaBuilder.PropertySchema(
                                    type = "string",
                                    description = "要读取的部分：all（全部）、proxies、proxy-groups、rules、dns",
                                    enumValues = listOf("all", "proxies", "proxy-groups", "rules", "dns"),
                                ),
                            "offset" to
                                JsonSchemaBuilder.PropertySchema(
                                    type = "integer",
                                    description = "从第几行开始读取（从 0 开始）。用于分批读取大文件",
                                ),
                            "limit" to
                                JsonSchemaBuilder.PropertySchema(
                                    type = "integer",
                                    description = "读取多少行。不指定则读取全部",
                                ),
                        ),
                )

            // Variant 2 declares a single property, content, which holds YAML text to validate. It
            // is also the only required name, so a call needs nothing else.
            2 ->
                JsonSchemaBuilder.buildObject(
                    properties =
                        mapOf(
                            "content" to
                                JsonSchemaBuilder.PropertySchema(
                                    type = "string",
                                    description = "要验证的配置文件内容（YAML 格式）",
                                ),
                        ),
                    required = listOf("content"),
                )

            // Variant 3 requires only action at the schema level. Which other fields matter
            // depends on the action, and this appears only in the descriptions. create_file needs
            // new_profile_name and content, create_url needs new_profile_name and url, and
            // activate, delete and duplicate use profile_name. A call to create_file without
            // content still satisfies this schema, so these per-action rules are not enforced by
            // it. activate_after is declared as a string and carries the text true or false,
            // defaulting to false per its description.
            3 ->
                JsonSchemaBuilder.buildObject(
                    properties =
                        mapOf(
                            "action" to
                                JsonSchemaBuilder.PropertySchema(
                                    type = "string",
                                    description = "操作类型：list（列出所有配置）、activate（激活配置）、delete（删除配置）、create_file（用 YAML 创建配置）、create_url（用订阅 URL 创建配置）、duplicate（复制配置）",
                                    enumValues =
                                        listOf(
                                            "list",
                                            "activate",
                                            "delete",
                                            "create_file",
                                            "create_url",
                                            "duplicate",
                                        ),
                                ),
                            "profile_name" to
                                JsonSchemaBuilder.PropertySchema(
                                    type = "string",
                                    description = "配置文件名称（activate/delete/duplicate 时需要）",
                                ),
                            "new_profile_name" to
                                JsonSchemaBuilder.PropertySchema(
                                    type = "string",
                                    description = "新配置名称（create_* 时必填；duplicate 时可选）",
                                ),
                            "content" to
                                JsonSchemaBuilder.PropertySchema(
                                    type = "string",
                                    description = "配置内容（YAML，create_file 时必填）",
                                ),
                            "url" to
                                JsonSchemaBuilder.PropertySchema(
                                    type = "string",
                                    description = "订阅 URL（create_url 时必填）",
                                ),
                            "activate_after" to
                                JsonSchemaBuilder.PropertySchema(
                                    type = "string",
                                    description = "创建/复制后是否激活：true/false（可选，默认 false）",
                                ),
                        ),
                    required = listOf("action"),
                )

            // Variant 4 manages icon rules whose regex is matched against proxy group names to
            // decide whether an icon is shown. update, delete and toggle find a rule by id or by
            // name, and the description says name matching is fuzzy; add needs name, though only
            // action is in the required list. enabled and priority are declared as strings, so
            // booleans and numbers arrive as text. For example, priority "10" outranks "5", since
            // larger means higher priority. icon_type is limited to URL or BASE64, and icon_data
            // holds the matching payload.
            4 ->
                JsonSchemaBuilder.buildObject(
                    properties =
                        mapOf(
                            "action" to
                                JsonSchemaBuilder.PropertySchema(
                                    type = "string",
                                    description = "操作类型：list（列出规则）、add（添加规则）、update（更新规则）、delete（删除规则）、toggle（启用/禁用规则）、set_global_enabled（全局启用/禁用图标规则）",
                                    enumValues =
                                        listOf(
                                            "list",
                                            "add",
                                            "update",
                                            "delete",
                                            "toggle",
                                            "set_global_enabled",
                                        ),
                                ),
                            "id" to
                                JsonSchemaBuilder.PropertySchema(
                                    type = "string",
                                    description = "规则 id（update/delete/toggle 时可用，也可以用 name 来定位规则）",
                                ),
                            "name" to
                                JsonSchemaBuilder.PropertySchema(
                                    type = "string",
                                    description = "规则名称（add 时必需；update/delete/toggle 时可用来定位规则，支持模糊匹配）",
                                ),
                            "regex" to
                                JsonSchemaBuilder.PropertySchema(
                                    type = "string",
                                    description = "匹配代理组名的正则表达式（add/update 可用），匹配成功则显示图标",
                                ),
                            "icon_type" to
                                JsonSchemaBuilder.PropertySchema(
                                    type = "string",
                                    description = "图标类型：URL 或 BASE64（add/update 可用）",
                                    enumValues = listOf("URL", "BASE64"),
                                ),
                            "icon_data" to
                                JsonSchemaBuilder.PropertySchema(
                                    type = "string",
                                    description = "图标数据：URL 或 Base64（add/update 可用）",
                                ),
                            "enabled" to
                                JsonSchemaBuilder.PropertySchema(
                                    type = "string",
                                    description = "是否启用：true/false（toggle 或 set_global_enabled 时使用）",
                                ),
                            "priority" to
                                JsonSchemaBuilder.PropertySchema(
                                    type = "string",
                                    description = "优先级（数字，越大越优先）（add/update 可用）",
                                ),
                        ),
                    required = listOf("action"),
                )

            // Variant 5 requires both key and value, and both are strings. The allowed keys appear
            // only in the description text, not as enumValues, so the schema itself accepts any
            // key string. value carries true or false for booleans, plain digits for numbers, or
            // an enum name for the settings that take one.
            5 ->
                JsonSchemaBuilder.buildObject(
                    properties =
                        mapOf(
                            "key" to
                                JsonSchemaBuilder.PropertySchema(
                                    type = "string",
                                    description = "设置项名称（白名单）：bypassPrivateNetwork, dnsHijacking, systemProxy, allowBypass, allowIpv6, dynamicNotification, autoControlOnWifi, autoControlOnMobile, hideFromRecents, lightweightMode, tunStackMode, enableVpn, darkMode, dashboardSimpleThemeEnabled, hideAppIcon, proxyExcludeNotSelectable, proxyLine",
                                ),
                            "value" to
                                JsonSchemaBuilder.PropertySchema(
                                    type = "string",
                                    description = "设置值。布尔值使用 true/false，数字直接填写，枚举值参考具体设置项",
                                ),
                        ),
                    required = listOf("key", "value"),
                )

            // Variant 6 has no required fields, and leaving out group_name asks for an overview of
            // every group. include_nodes is declared with type boolean, defaulting to false per
            // its description. This differs from the string-typed flags in variants 3 and 4, so
            // callers send a JSON boolean here rather than text.
            6 ->
                JsonSchemaBuilder.buildObject(
                    properties =
                        mapOf(
                            "group_name" to
                                JsonSchemaBuilder.PropertySchema(
                                    type = "string",
                                    description = "代理组名称。不指定则返回所有组的概览",
                                ),
                            "include_nodes" to
                                JsonSchemaBuilder.PropertySchema(
                                    type = "boolean",
                                    description = "是否包含节点详情（延迟等信息）。默认 false",
                                ),
                        ),
                )

            // Variant 7 has a single optional category, limited to service, ui or all. It selects
            // which group of settings is returned.
            7 ->
                JsonSchemaBuilder.buildObject(
                    properties =
                        mapOf(
                            "category" to
                                JsonSchemaBuilder.PropertySchema(
                                    type = "string",
                                    description = "设置分类：service（服务设置）、ui（界面设置）、all（全部）",
                                    enumValues = listOf("service", "ui", "all"),
                                ),
                        ),
                )

            // Variant 8 has a single optional type, limited to now for current speed, total for
            // accumulated traffic, or all for both.
            8 ->
                JsonSchemaBuilder.buildObject(
                    properties =
                        mapOf(
                            "type" to
                                JsonSchemaBuilder.PropertySchema(
                                    type = "string",
                                    description = "查询类型：now（实时速度）、total（累计流量）、all（全部）",
                                    enumValues = listOf("now", "total", "all"),
                                ),
                        ),
                )

            // Variant 9 has two optional fields that narrow the scope. With neither given, every
            // group is tested. With only group_name, that group is tested. With proxy_name given,
            // only that node is tested.
            9 ->
                JsonSchemaBuilder.buildObject(
                    properties =
                        mapOf(
                            "group_name" to
                                JsonSchemaBuilder.PropertySchema(
                                    type = "string",
                                    description = "代理组名称。如果不指定，则测试所有组",
                                ),
                            "proxy_name" to
                                JsonSchemaBuilder.PropertySchema(
                                    type = "string",
                                    description = "代理节点名称。如果指定，则只测试该节点",
                                ),
                        ),
                )

            // Variant 10 requires mode, which must be one of rule, global or direct. Per the
            // description, rule routes traffic by rules, global sends all traffic through the
            // proxy, and direct uses no proxy.
            10 ->
                JsonSchemaBuilder.buildObject(
                    properties =
                        mapOf(
                            "mode" to
                                JsonSchemaBuilder.PropertySchema(
                                    type = "string",
                                    description = "代理模式：rule（规则模式，根据规则分流）、global（全局模式，所有流量走代理）、direct（直连模式，不使用代理）",
                                    enumValues = listOf("rule", "global", "direct"),
                                ),
                        ),
                    required = listOf("mode"),
                )

            // Variant 11 requires both group_name and proxy_name, because switching needs the
            // group to change and the node to select in it. Neither value is constrained by
            // enumValues, so the schema accepts any names.
            11 ->
                JsonSchemaBuilder.buildObject(
                    properties =
                        mapOf(
                            "group_name" to
                                JsonSchemaBuilder.PropertySchema(
                                    type = "string",
                                    description = "代理组名称",
                                ),
                            "proxy_name" to
                                JsonSchemaBuilder.PropertySchema(
                                    type = "string",
                                    description = "要切换到的代理节点名称",
                                ),
                        ),
                    required = listOf("group_name", "proxy_name"),
                )

            // Variant 12 requires action, which is limited to start, stop or status for
            // controlling or querying the service.
            12 ->
                JsonSchemaBuilder.buildObject(
                    properties =
                        mapOf(
                            "action" to
                                JsonSchemaBuilder.PropertySchema(
                                    type = "string",
                                    description = "要执行的操作：start（启动服务）、stop（停止服务）、status（查询状态）",
                                    enumValues = listOf("start", "stop", "status"),
                                ),
                        ),
                    required = listOf("action"),
                )

            else ->
                JsonSchemaBuilder.buildObject(
                    properties = emptyMap(),
                    required = emptyList(),
                )
        }

    /**
     * An exact name match wins; only if none exists does it take the first profile whose name
     * contains the query, ignoring case. For example, query "home" against "Home Lab" and "home"
     * returns "home"; against "Home Lab" alone it returns "Home Lab".
     */
    suspend fun findProfileByName(manager: ProfileManager, query: String): Profile? {
        val profiles = manager.getAllProfiles()
        return profiles.firstOrNull { it.name == query }
            ?: profiles.firstOrNull { it.name.contains(query, ignoreCase = true) }
    }

    suspend fun findManagedProfileByName(manager: ProfileManager, query: String): Profile? {
        val profiles = manager.getAllProfiles()
        return profiles.firstOrNull { it.name == query }
            ?: profiles.firstOrNull { it.name.contains(query, ignoreCase = true) }
    }
    
    /**
     * Ids 0 to 11 map to fixed names; any other id, including negatives, becomes control_service.
     */
    override val name: String get() = when (classId) {
        0 -> "diodos_guide"
        1 -> "read_config"
        2 -> "validate_config"
        3 -> "manage_profiles"
        4 -> "manage_proxy_icon_rules"
        5 -> "modify_settings"
        6 -> "query_proxies"
        7 -> "query_settings"
        8 -> "query_traffic"
        9 -> "health_check"
        10 -> "switch_mode"
        11 -> "switch_proxy"
        else -> "control_service"
    }
    /**
     * Uses the same id order as name, so a tool's description always matches its name.
     */
    override val description: String get() = when (classId) {
        0 -> "Diodos 的使用说明、工具地图和安全规则。开始操作前先调用一次。"
        1 -> "读取配置文件的 YAML 内容。可以指定行范围分批读取大文件"
        2 -> "验证配置文件的 YAML 格式是否正确"
        3 -> "管理配置文件，包括查看列表、创建、激活、复制、删除配置"
        4 -> "管理代理组图标规则（列出/添加/更新/删除/启用/禁用），用于给代理组或标签匹配显示图标"
        5 -> "修改应用设置，包括服务设置和界面设置"
        6 -> "查询代理组和节点信息。可以查询所有代理组，或指定组名查询详细节点列表"
        7 -> "查询应用的各项设置，包括服务设置和界面设置"
        8 -> "查询流量统计信息，包括实时速度和累计流量"
        9 -> "对代理组或单个节点进行延迟测试（测速）"
        10 -> "切换代理模式。可选模式：rule（规则模式）、global（全局模式）、direct（直连模式）"
        11 -> "切换代理组中的代理节点。需要指定代理组名称和要切换到的节点名称"
        else -> "控制 Clash 代理服务的启动、停止，或查询当前运行状态"
    }
    
    /**
     * An exception from either manager call becomes a failed result carrying its message. With no
     * active profile, activeId is JSON null and every entry has active set to false.
     */
    suspend fun listProfiles(manager: ProfileManager): ToolResult {
        return try {
            val profiles = manager.getAllProfiles()
            val activeProfile = manager.getActiveProfile()
            
            ToolResult(
                success = true,
                message = "共有 ${profiles.size} 个配置文件" + if (activeProfile != null) "，当前激活: ${activeProfile.name}" else "",
                data = JsonObject(mapOf(
                    "count" to JsonPrimitive(profiles.size),
                    "activeId" to JsonPrimitive(activeProfile?.uuid?.toString()),
                    "profiles" to JsonArray(profiles.map { profile ->
                        JsonObject(mapOf(
                            "id" to JsonPrimitive(profile.uuid.toString()),
                            "name" to JsonPrimitive(profile.name),
                            "type" to JsonPrimitive(profile.type.name),
                            "active" to JsonPrimitive(profile.uuid == activeProfile?.uuid)
                        ))
                    })
                ))
            )
        } catch (e: Exception) {
            ToolResult(false, "获取配置列表失败: ${e.message}")
        }
    }
    
    /**
     * If the flag says the service is already running, it reports success without starting it
     * again.
     */
    suspend fun startService(context: ToolExecutionContext): ToolResult {
        return try {
            if (Remote.broadcasts.clashRunning) {
                return ToolResult(true, "服务已在运行中")
            }
            
            val intent = context.appContext.startClashService()
            // A non-null intent is reported as a need for VPN authorization, so the tool does not
            // wait for a result.
            if (intent != null) {
                return ToolResult(false, "需要 VPN 权限授权，请在应用中手动启动服务")
            }
            
            // Yields null if no start result arrives within 30,000 ms.
            val result = withTimeoutOrNull(30_000) {
                ServiceControlTool.startServiceResult()
            }
            
            when (result) {
                is Started -> ToolResult(true, "服务启动成功")
                is Failed -> ToolResult(false, "服务启动失败\n\n${parseErrorDetails(result.reason)}")
                // On timeout, the running flag is checked again, because the service may have
                // started even though no result was received.
                null -> {
                    if (Remote.broadcasts.clashRunning) {
                        ToolResult(true, "服务启动成功")
                    } else {
                        ToolResult(false, "服务启动超时，请检查配置文件是否正确")
                    }
                }
            }
        } catch (e: Exception) {
            ToolResult(false, "启动服务失败: ${e.message}")
        }
    }

    /**
     * For classIds 3 and 12 a request is returned only for one specific action value, and every
     * other action runs without a prompt; for example action "stop" under classId 12 prompts,
     * while "start" returns null.
     */
    override fun confirmation(input: JsonObject): ToolConfirmRequest? = when (classId) {
        3 -> {  // 删除需确认；其余 action 免确认
            // contentOrNull yields null for a missing or JSON-null action, so those inputs never
            // require confirmation.
            if (input["action"]?.jsonPrimitive?.contentOrNull == "delete")
                ToolConfirmRequest("manage_profiles", "删除配置", input["profile_name"]?.jsonPrimitive?.contentOrNull)
            else null
        }
        12 -> {  // 仅停止代理服务需确认
            if (input["action"]?.jsonPrimitive?.content == "stop")
                ToolConfirmRequest("control_service", "停止代理服务", "停止后所有流量不再经过代理")
            else null
        }
        else -> super.confirmation(input)
    }

    suspend fun activateProfile(
        input: JsonObject,
        manager: ProfileManager
    ): ToolResult {
        // A missing profile_name returns a failure before any manager call is made.
        val profileName = input["profile_name"]?.jsonPrimitive?.content
            ?: return ToolResult(false, "缺少 profile_name 参数", null)

        return try {
            // The lookup sits inside the try, so an exception during the search is reported as an
            // activation failure instead of escaping.
            val profile = findProfileByName(manager, profileName)
                ?: return ToolResult(false, "找不到配置: $profileName", null)

            // Activation goes by uuid, and the success message shows the stored profile name
            // rather than the raw input.
            manager.activateProfile(profile.uuid)
            ToolResult(true, "已激活配置: ${profile.name}", null)
        } catch (e: Exception) {
            ToolResult(false, "激活配置失败: ${e.message}", null)
        }
    }

    suspend fun createFileProfile(
        input: JsonObject,
        manager: ProfileManager
    ): ToolResult {
        // A blank name is rejected exactly like a missing one.
        val newProfileName = input["new_profile_name"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
            ?: return ToolResult(false, "缺少 new_profile_name 参数", null)
        val content = input["content"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult(false, "缺少 content 参数", null)
        // Only the exact strings "true" and "false" parse; "True", "yes" or an absent key all
        // default to false.
        val activateAfter = input["activate_after"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() ?: false

        return try {
            // Steps run in the order create, write, commit, then optionally activate; each failure
            // returns at once, and earlier steps are not undone, so a created profile remains
            // after a later failure.
            val profileId = manager.createProfile(Profile.Type.FILE, newProfileName, "")
            if (!manager.writeProfileContent(profileId, content)) {
                return ToolResult(false, "写入配置内容失败", null)
            }
            if (!manager.commitProfile(profileId)) {
                return ToolResult(false, "提交配置失败", null)
            }
            // Activation is attempted only when requested, because the && short-circuits.
            if (activateAfter && !manager.activateProfile(profileId)) {
                return ToolResult(false, "创建成功但激活失败：$newProfileName", null)
            }
            ToolResult(
                true, "已创建配置：$newProfileName${if (activateAfter) "（并已激活）" else ""}",
                buildJsonObject {
                    // The id is returned as a string so callers get a JSON string regardless of
                    // its type.
                    put("id", profileId.toString())
                    put("name", newProfileName)
                    put("activated", activateAfter)
                },
            )
        } catch (e: Exception) {
            ToolResult(false, "创建配置失败: ${e.message}", null)
        }
    }

    /**
     * Each branch returns a ToolResult. Early `return` statements inside the branches leave
     * execute itself, not just the branch.
     */
    override suspend fun execute(
        arguments: JsonObject,
        context: ToolExecutionContext
    ): ToolResult {
        // classId selects which of the tools sharing this class is run
        return when (classId) {
            // Branch 0 builds the guide from the full text and then removes parts of it before
            // returning it.
            0 -> {
                var SECTION_GUIDE = """
                    # Diodos 使用说明

                    Diodos 是基于 mihomo 内核的 Android 代理客户端。你可以通过下面的工具查看和修改它的状态。

                    ## 工具地图
                    - 状态与连接：query_settings、query_proxies、query_connections、query_traffic、health_check
                    - 代理服务：control_service（start / stop / status）、switch_mode、switch_proxy
                    - 配置文件：read_config、edit_config、validate_config、manage_profiles；应用设置：modify_settings
                    - 覆写：manage_js_scripts、read_js_script、edit_js_script、modify_override_settings；节点图标：manage_proxy_icon_rules
                    - HTTPS 解密：manage_https_decryption（开关、解密名单、证书）、manage_mitm_modules（模块）、manage_mitm_scripts（模块脚本）、query_http_capture（抓包、重放、curl、HAR）

                    ## 模块要点
                    - 模块的 [Rule] 分流规则不需要开启 HTTPS 解密，模块启用就对所有应用生效，没有 root 也能用。能按域名解决的屏蔽、分流，优先写成 [Rule]。
                    - 重写、头部、内容改写、Map Local、请求脚本只对已解密的连接生效；明文 HTTP（80 端口）不需要证书也会生效。
                    - 没有 root 的手机上，大多数应用不信任用户证书，基本只有浏览器能被解密；抓包里 state=rejected 表示应用不信任证书、已直接转发。
                    - 定时脚本（cron）不需要解密：代理开着时准时运行，没开时大约每 15 分钟补跑一次。

                    ## 工作规则
                    1. 先用 query / read 类工具了解当前状态，不要凭猜测修改。
                    2. 修改配置前先读取；写入前先校验，校验不通过不要写入。模块写完先 validate。
                    3. 高风险操作会在用户手机上弹出确认框（开启解密、重新生成证书、从链接导入模块、删除配置、停止代理、运行脚本、重放请求、导出 HAR 等）。被拒绝时不要换别的工具或方式绕过，先询问用户。
                    4. 订阅链接、节点密码、Cookie、令牌等敏感信息默认打码。不要把它们输出到对话以外的地方，也不要发送给第三方。
                    5. 每完成一步，告诉用户改了什么、怎么撤回。
                    6. 工具返回"代理服务未连接"时，告诉用户先在手机上启动 Diodos 的代理服务。
                """.trimIndent()
                // The first filter removes only the single map line that starts with "- HTTPS 解密".
                // The other lines in the tool map are kept.
                SECTION_GUIDE = SECTION_GUIDE.lines().filter {
                    !it.startsWith("- HTTPS 解密")
                }.let { lines ->
                    val out = ArrayList<String>()
                    // drop is recomputed at every "## " heading, so it turns on at the module
                    // heading and off again at the next heading. The module notes section is
                    // removed and the work rules section is kept.
                    var drop = false
                    for (line in lines) {
                        // drop is set before the add check, so the "## 模块要点" heading line is
                        // removed along with its body.
                        if (line.startsWith("## ")) drop = (line.startsWith("## 模块要点"))
                        if (!drop) out.add(line)
                    }
                    out
                }.joinToString("\n")
                ToolResult(true, SECTION_GUIDE)
            }

            1 -> {
                // Every argument is optional. A missing profile_name means the active profile, a
                // missing section means "all", offset defaults to 0, and a missing limit means
                // read to the end.
                val profileName = arguments["profile_name"]?.jsonPrimitive?.contentOrNull
                val section = arguments["section"]?.jsonPrimitive?.contentOrNull ?: "all"
                val offset = arguments["offset"]?.jsonPrimitive?.intOrNull ?: 0
                val limit = arguments["limit"]?.jsonPrimitive?.intOrNull

                try {
                    val profileManager = ProfileManager.getInstance(context.appContext)

                    // A name that matches no profile, or no active profile at all, returns a
                    // failure immediately without reading any content.
                    val profile = if (profileName != null) {
                        findProfileByName(profileManager, profileName)
                            ?: return ToolResult(false, "找不到名为 \"$profileName\" 的配置文件")
                    } else {
                        profileManager.getActiveProfile()
                            ?: return ToolResult(false, "没有激活的配置文件")
                    }

                    // Content is read by the profile's uuid, not by its name. A null result means
                    // the file could not be read.
                    val content = profileManager.readProfileContent(profile.uuid)
                        ?: return ToolResult(false, "无法读取配置文件内容")

                    // Paging is applied to the selected section, not to the whole file. totalLines
                    // and totalChars therefore describe only the section.
                    val selectedContent = if (section != "all") extractSection(content, section) else content
                    val lines = selectedContent.lines()
                    val totalLines = lines.size
                    val totalChars = selectedContent.length
                    // For example, with 100 lines, offset 90 and limit 20, drop leaves 10 lines
                    // and take keeps all 10, so endLine is 100. A negative offset or limit makes
                    // drop or take throw, which the catch below reports as a failure.
                    val slicedLines = if (limit != null) lines.drop(offset).take(limit) else lines.drop(offset)
                    val resultContent = slicedLines.joinToString("\n")
                    val returnedLines = slicedLines.size
                    // endLine is offset plus the number of lines actually returned, so it never
                    // goes past totalLines.
                    val endLine = offset + returnedLines

                    val resultText = buildString {
                        appendLine("📄 配置文件: ${profile.name}")
                        appendLine("📊 总计: $totalLines 行, $totalChars 字符")
                        // The range line appears only when the caller asked for paging, meaning a
                        // non-zero offset or any limit.
                        if (offset > 0 || limit != null) {
                            appendLine("📍 当前范围: 第 $offset - $endLine 行 (共 $returnedLines 行)")
                        }
                        appendLine("")
                        appendLine("```yaml")
                        appendLine(resultContent)
                        appendLine("```")
                    }

                    val resultData = buildJsonObject {
                        put("profileId", profile.uuid.toString())
                        put("profileName", profile.name)
                        put("section", section)
                        put("totalLines", totalLines)
                        put("totalChars", totalChars)
                        put("offset", offset)
                        put("returnedLines", returnedLines)
                        put("content", resultContent)
                    }

                    // trim removes the trailing newline left by the last appendLine. resultData
                    // carries the same content in raw form.
                    ToolResult(true, resultText.trim(), resultData)
                } catch (e: Exception) {
                    ToolResult(false, "读取配置失败: ${e.message}")
                }
            }

            2 -> {
                // content is required. Without it the call fails before any parsing takes place.
                val content = arguments["content"]?.jsonPrimitive?.content
                    ?: return ToolResult(false, "缺少 content 参数")

                try {
                    // 使用真正的 YAML 解析验证格式
                    val errors = mutableListOf<String>()

                    // 使用 ConfigParser 进行完整的配置验证
                    val result = ConfigParser.parseFullConfig(
                        yamlContent = content,
                        errorHandler = { error -> errors.add(error.message ?: error.toString()) }
                    )

                    // 如果没有错误，验证成功
                    if (errors.isEmpty()) {
                        // Parse problems are gathered through the onError callback rather than
                        // thrown. The config counts as valid only when no callback fired.
                        val resultData = buildJsonObject {
                            put("valid", true)
                            put("proxyCount", result.proxies.size)
                            put("groupCount", result.proxyGroups.size)
                            put("proxyProviderCount", result.proxyProviders.size)
                            put("ruleProviderCount", result.ruleProviders.size)
                        }
                        ToolResult(true, "配置格式验证通过", resultData)
                    } else {
                        val resultData = buildJsonObject {
                            put("valid", false)
                            put("errors", kotlinx.serialization.json.JsonArray(errors.map { kotlinx.serialization.json.JsonPrimitive(it) }))
                        }
                        // Invalid content still returns a success flag of true. The verdict is in
                        // the "valid" field, and the message shows only the first of the listed
                        // errors.
                        ToolResult(true, "配置格式验证失败: ${errors.first()}", resultData)
                    }
                } catch (e: Exception) {
                    // An exception from the parser is reported in the same shape as collected
                    // errors. Its message becomes the single entry, with "未知错误" used when the
                    // message is null.
                    val resultData = buildJsonObject {
                        put("valid", false)
                        put("errors", kotlinx.serialization.json.JsonArray(listOf(kotlinx.serialization.json.JsonPrimitive(e.message ?: "未知错误"))))
                    }
                    ToolResult(true, "配置格式验证失败: ${e.message}", resultData)
                }
            }

            3 -> {
                val action = arguments["action"]?.jsonPrimitive?.content
                    ?: return ToolResult(false, "缺少 action 参数")

                // Each action string is passed to a helper with the raw arguments, so each helper
                // reads its own extra fields. An unknown action returns a failure.
                val profileManager = ProfileManager.getInstance(context.appContext)

                when (action) {
                    "list" -> listProfiles(profileManager)
                    "activate" -> activateProfile(arguments, profileManager)
                    "create_file" -> createFileProfile(arguments, profileManager)
                    "create_url" -> createUrlProfile(arguments, profileManager)
                    "delete" -> deleteProfile(arguments, profileManager)
                    "duplicate" -> duplicateProfile(arguments, profileManager)
                    else -> ToolResult(false, "未知操作: $action")
                }
            }

            // Branches 4, 5, 6 and 8 to 11 only delegate, passing the whole argument object and
            // the context on unchanged.
            4 -> executeProxyIconRulesTool(arguments, context)
            5 -> executeSettingsModifyTool(arguments, context)
            6 -> executeProxyQueryTool(arguments, context)
            7 -> {
                val appContext = context.appContext
                // Only "service", "ui" or "all" add blocks to the payload. Any other value
                // produces an empty data object.
                val category = arguments["category"]?.jsonPrimitive?.contentOrNull ?: "all"
                try {
                    // Both stores are created from the app context on each call, and the values
                    // they return are what goes into the payload.
                    val serviceStore = ServiceStore(appContext)
                    val uiStore = UiStore(appContext)

                    val resultData = buildJsonObject {
                        if (category == "service" || category == "all") {
                            put("service", buildJsonObject {
                                put("bypassPrivateNetwork", serviceStore.bypassPrivateNetwork)
                                put("dnsHijacking", serviceStore.dnsHijacking)
                                put("systemProxy", serviceStore.systemProxy)
                                put("allowBypass", serviceStore.allowBypass)
                                put("allowIpv6", serviceStore.allowIpv6)
                                put("dynamicNotification", serviceStore.dynamicNotification)
                            })
                        }
                        if (category == "ui" || category == "all") {
                            put("ui", buildJsonObject {
                                put("enableVpn", uiStore.enableVpn)
                                // Enum settings such as darkMode and proxySort are written by
                                // their constant name instead of as an object.
                                put("darkMode", uiStore.darkMode.name)
                                put("proxyExcludeNotSelectable", uiStore.proxyExcludeNotSelectable)
                                put("proxyLine", uiStore.proxyLine)
                                put("proxySort", uiStore.proxySort.name)
                            })
                        }
                    }

                    // The else label covers both "all" and unrecognised categories.
                    val categoryName = when (category) {
                        "service" -> "服务"
                        "ui" -> "界面"
                        else -> "全部"
                    }
                    ToolResult(true, "已获取${categoryName}设置", resultData)
                } catch (e: Exception) {
                    ToolResult(false, "查询设置失败: ${e.message}")
                }
            }

            8 -> executeTrafficQueryTool(arguments, context)
            9 -> executeHealthCheckTool(arguments, context)
            10 -> executeModeControlTool(arguments, context)
            11 -> executeProxySwitchTool(arguments, context)
            else -> {
                // The else branch handles every classId not listed above, negative values
                // included. It needs an action argument.
                val action = arguments["action"]?.jsonPrimitive?.content
                    ?: return ToolResult(false, "缺少 action 参数")

                when (action) {
                    "start" -> {
                        // Starting the service is left entirely to startService, which produces
                        // its own ToolResult.
                        startService(context)
                    }

                    "stop" -> try {
                        // Stop failures are caught and returned as a failed ToolResult, so they
                        // never propagate out of execute.
                        context.appContext.stopClashService()
                        ToolResult(true, "服务已停止")
                    } catch (e: Exception) {
                        ToolResult(false, "停止服务失败: ${e.message}")
                    }

                    "status" -> {
                        // Status comes only from the clashRunning flag on Remote.broadcasts, with
                        // no call to the service. It is reported both as a boolean and as the
                        // string "running" or "stopped".
                        val running = Remote.broadcasts.clashRunning
                        val status = if (running) "服务运行中" else "服务未运行"
                        ToolResult(
                            true,
                            status,
                            buildJsonObject {
                                put("running", running)
                                put("status", if (running) "running" else "stopped")
                            }
                        )
                    }

                    else -> ToolResult(false, "未知操作: $action")
                }
            }
        }
    }

    /**
     * Dispatches on the "action" parameter. Each branch starts from the config snapshot read once
     * from the manager, builds a new immutable config with copy, and saves it whole. Failures come
     * back as ToolResult(false, message) instead of exceptions, except for the parse errors caught
     * locally.
     */
    private suspend fun executeProxyIconRulesTool(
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
                        groups.filterNotNull().forEach { g ->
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

    private suspend fun executeTrafficQueryTool(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        // A missing or JSON-null type falls back to "all", and any value other than "now" or
        // "total" also reports both readings.
        val type = arguments["type"]?.jsonPrimitive?.contentOrNull ?: "all"
        return try {
            // The elvis return leaves the whole function from inside the try, so the not-connected
            // result is returned directly rather than passing through the catch.
            val manager = Remote.service.remote.get()?.clash()
                ?: return ToolResult(false, "服务未连接，请先启动服务", null)

            val msg = when (type) {
                "now" -> {
                    val now = manager.queryTrafficNow()
                    "实时速度: ${formatBytes(now)}/s"
                }
                "total" -> {
                    val total = manager.queryTrafficTotal()
                    "累计流量: ${formatBytes(total)}"
                }
                else -> {
                    // The combined case makes two separate queries, so the speed and the total are
                    // read at slightly different moments.
                    val now = manager.queryTrafficNow()
                    val total = manager.queryTrafficTotal()
                    "实时: ${formatBytes(now)}/s | 累计: ${formatBytes(total)}"
                }
            }
            ToolResult(true, msg, null)
        } catch (e: Exception) {
            ToolResult(false, "查询流量信息失败: ${e.message}", null)
        }
    }

    private suspend fun executeHealthCheckTool(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        val groupName = arguments["group_name"]?.jsonPrimitive?.content
        val proxyName = arguments["proxy_name"]?.jsonPrimitive?.content
        return try {
            val manager = Remote.service.remote.get()?.clash()
                ?: return ToolResult(false, "服务未连接，请先启动服务", null)

            // Both names test one proxy and a group name alone tests that whole group. A proxy
            // name without a group name is tested in the first group that contains it.
            when {
                groupName != null && proxyName != null -> {
                    manager.healthCheckProxy(groupName, proxyName)
                    ToolResult(true, "已完成节点 $proxyName 的延迟测试", null)
                }
                proxyName != null && groupName == null -> {
                    val owner = manager.queryProxyGroupNames(false).filterNotNull().firstOrNull { g ->
                        manager.queryProxyGroup(g, ProxySort.Default).proxies.any { it.name == proxyName }
                    } ?: return ToolResult(false, "找不到节点: $proxyName", null)
                    manager.healthCheckProxy(owner, proxyName)
                    ToolResult(true, "已完成节点 $proxyName 的延迟测试", null)
                }
                groupName != null -> {
                    manager.healthCheck(groupName)
                    ToolResult(true, "已完成代理组 $groupName 的延迟测试", null)
                }
                else -> {
                    val groups = manager.queryProxyGroupNames(true)
                    // Each group's failure is swallowed so one bad group cannot stop the rest, and
                    // the reported count includes groups whose test threw.
                    groups.filterNotNull().forEach { name ->
                        try { manager.healthCheck(name) } catch (_: Exception) {}
                    }
                    ToolResult(true, "已完成 ${groups.size} 个代理组的延迟测试", null)
                }
            }
        } catch (e: Exception) {
            ToolResult(false, "测速失败: ${e.message}", null)
        }
    }

    private suspend fun executeModeControlTool(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        val modeStr = arguments["mode"]?.jsonPrimitive?.content
            ?: return ToolResult(false, "缺少 mode 参数", null)

        return try {
            val manager = Remote.service.remote.get()?.clash()
                ?: return ToolResult(false, "服务未连接，请先启动服务", null)

            // Matching ignores case, so "Global" or "RULE" are accepted, while anything else
            // returns the list of valid values.
            val mode = when (modeStr.lowercase()) {
                "direct" -> TunnelState.Mode.Direct
                "global" -> TunnelState.Mode.Global
                "rule" -> TunnelState.Mode.Rule
                else -> return ToolResult(false, "未知模式: $modeStr，可选值: rule, global, direct", null)
            }

            // The Session and Persist overrides are written only after the runtime accepts the
            // mode, so a rejected switch leaves the stored settings unchanged. Session is patched
            // before Persist, so an exception while patching Persist leaves Session already
            // updated.
            val applied = manager.setMode(mode)
            if (applied) {
                // 同步更新 Session 和 Persist 存储
                val session = manager.queryOverride(Clash.OverrideSlot.Session)
                session.mode = mode
                manager.patchOverride(Clash.OverrideSlot.Session, session)
                val persist = manager.queryOverride(Clash.OverrideSlot.Persist)
                persist.mode = mode
                manager.patchOverride(Clash.OverrideSlot.Persist, persist)

                // The else branch returns the user's raw input text for any enum value other than
                // the three listed.
                val modeName = when (mode) {
                    TunnelState.Mode.Direct -> "直连模式"
                    TunnelState.Mode.Global -> "全局模式"
                    TunnelState.Mode.Rule -> "规则模式"
                    else -> modeStr
                }
                ToolResult(true, "已切换到$modeName", null)
            } else {
                ToolResult(false, "切换模式失败: 运行时模式未生效", null)
            }
        } catch (e: Exception) {
            ToolResult(false, "切换模式失败: ${e.message}", null)
        }
    }

    private suspend fun executeProxySwitchTool(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        val groupName = arguments["group_name"]?.jsonPrimitive?.content
            ?: return ToolResult(false, "缺少 group_name 参数", null)
        val proxyName = arguments["proxy_name"]?.jsonPrimitive?.content
            ?: return ToolResult(false, "缺少 proxy_name 参数", null)

        return try {
            val manager = Remote.service.remote.get()?.clash()
                ?: return ToolResult(false, "服务未连接，请先启动服务", null)

            // A false return here is reported as a likely wrong group or proxy name, not as an
            // exception.
            val success = manager.patchSelector(groupName, proxyName)
            if (success) {
                ToolResult(true, "已切换到节点: $proxyName", null)
            } else {
                ToolResult(false, "切换失败，请检查组名和节点名是否正确", null)
            }
        } catch (e: Exception) {
            ToolResult(false, "切换代理失败: ${e.message}", null)
        }
    }

    suspend fun createUrlProfile(
        args: JsonObject,
        profileManager: ProfileManager,
    ): ToolResult {
        // A missing, JSON-null or blank name returns a failure before the manager is touched; url
        // below follows the same rule.
        val profileName = args["new_profile_name"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
            ?: return ToolResult(false, "缺少 new_profile_name 参数", null)

        val url = args["url"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
            ?: return ToolResult(false, "缺少 url 参数", null)

        // toBooleanStrictOrNull accepts only the exact text "true" or "false", so "yes" or "TRUE"
        // fall back to false instead of failing.
        val activateAfter = args["activate_after"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() ?: false

        return try {
            val uuid = profileManager.createProfile(Profile.Type.URL, profileName, url)

            // Activation happens only after a successful commit; a failed commit returns a failure
            // and skips activation.
            val committed = profileManager.commitProfile(uuid)
            if (!committed) {
                return ToolResult(false, "创建订阅配置失败（commit 失败）", null)
            }

            if (activateAfter) {
                val activated = profileManager.activateProfile(uuid)
                if (!activated) {
                    // The profile already exists and is committed here, so this failure result
                    // leaves the new profile in place.
                    return ToolResult(false, "创建成功但激活失败：$profileName", null)
                }
            }

            ToolResult(
                true,
                "已创建订阅配置：$profileName${if (activateAfter) "（并已激活）" else ""}",
                buildJsonObject {
                    put("id", uuid.toString())
                    put("name", profileName)
                    put("url", url)
                    put("activated", activateAfter)
                },
            )
        } catch (e: Exception) {
            ToolResult(false, "创建订阅配置失败: ${e.message}", null)
        }
    }

    suspend fun deleteProfile(
        args: JsonObject,
        profileManager: ProfileManager,
    ): ToolResult {
        val profileName = args["profile_name"]?.jsonPrimitive?.content
            ?: return ToolResult(false, "缺少 profile_name 参数", null)

        return try {
            // The lookup runs inside try, so exceptions from it or from the delete become a
            // failure result carrying the exception message.
            val profile = profileManager.getAllProfiles().firstOrNull { it.name == profileName }
                ?: return ToolResult(false, "找不到配置: $profileName", null)

            profileManager.deleteProfile(profile.uuid)
            ToolResult(true, "已删除配置: ${profile.name}", null)
        } catch (e: Exception) {
            ToolResult(false, "删除配置失败: ${e.message}", null)
        }
    }

    suspend fun duplicateProfile(
        args: JsonObject,
        profileManager: ProfileManager,
    ): ToolResult {
        val profileName = args["profile_name"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult(false, "缺少 profile_name 参数", null)
        val newName = args["new_profile_name"]?.jsonPrimitive?.contentOrNull
        val activateAfter = args["activate_after"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() ?: false

        return try {
            val source = findProfileByName(profileManager, profileName)
                ?: return ToolResult(false, "找不到配置: $profileName", null)

            // A null id means the manager could not copy; otherwise the copy keeps whatever name
            // the manager gave it.
            val newUuid = profileManager.duplicateProfile(source.uuid)
                ?: return ToolResult(false, "复制配置失败", null)

            // If a custom new name was provided, rename the copy
            if (!newName.isNullOrBlank()) {
                // The copy is read back so editProfile gets its existing source, interval and icon
                // and only the name changes; if the read returns null, the rename is skipped
                // without error.
                val copy = profileManager.getProfile(newUuid)
                if (copy != null) {
                    profileManager.editProfile(newUuid, newName, copy.source, copy.interval, copy.iconUrl)
                }
            }

            if (activateAfter) {
                val activated = profileManager.activateProfile(newUuid)
                if (!activated) {
                    return ToolResult(false, "复制成功但激活失败", null)
                }
            }

            ToolResult(
                true,
                "已复制配置：${source.name}${if (newName != null) " -> $newName" else ""}" +
                    "${if (activateAfter) "（并已激活）" else ""}",
                buildJsonObject {
                    put("id", newUuid.toString())
                    // Without a new name, the payload reports an empty string instead of the name
                    // the manager chose.
                    put("name", newName ?: "")
                    put("activated", activateAfter)
                },
            )
        } catch (e: Exception) {
            ToolResult(false, "复制配置失败: ${e.message}", null)
        }
    }

    companion object {
        /** 按 id 精确查找；无 id 时按 name 完全匹配优先，再按双向子串匹配。 */
        @JvmStatic
        fun findRule(input: JsonObject, config: ProxyIconConfig): ProxyIconRule? {
            // A blank id counts as absent, so the name search is used instead.
            val id = input["id"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
            val name = input["name"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
            return when {
                id != null -> config.rules.find { it.id == id }
                // Matching tries three passes in order: exact name, then rule name containing the
                // input, then input containing the rule name. For example, input "Fast" finds rule
                // "Fast Node" on the second pass, and input "Tokyo Fast" finds rule "tokyo" on the
                // third.
                name != null -> config.rules.find { it.name == name }
                    ?: config.rules.find { it.name.contains(name, ignoreCase = true) }
                    ?: config.rules.find { name.contains(it.name, ignoreCase = true) }
                else -> null
            }
        }

        /** 将字节数格式化为 B / KB / MB / GB。 */
        @JvmStatic
        fun formatBytes(bytes: Long): String = when {
            // Each step divides by the unit size; for example 1536 gives "1.5 KB", and 3 * 1024 *
            // 1024 gives "3.00 MB". Negative values fall into the first branch, and the decimal
            // separator follows the default locale.
            bytes < 1024 -> "$bytes B"
            bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
            bytes < 1024 * 1024 * 1024 -> "%.2f MB".format(bytes / (1024.0 * 1024))
            else -> "%.2f GB".format(bytes / (1024.0 * 1024 * 1024))
        }

        /**
         * 解析错误信息，判别错误类型并给出建议。
         */
        @JvmStatic
        fun parseErrorDetails(errorText: String): String {
            val hint = StringBuilder("错误原因分析：\n")

            // Only the first matching branch contributes, so branch order decides the category;
            // for example "proxy port not found" is reported as a missing proxy node rather than a
            // port error.
            when {
                errorText.contains("yaml", ignoreCase = true) ||
                errorText.contains("parse", ignoreCase = true) -> {
                    hint.append("- 配置文件格式错误（YAML 解析失败）\n")
                    hint.append("- 建议：检查配置文件的缩进、冒号、引号是否正确\n")
                }
                errorText.contains("proxy", ignoreCase = true) && errorText.contains("not found", ignoreCase = true) -> {
                    hint.append("- 代理节点未找到\n")
                    hint.append("- 建议：检查代理组中引用的节点名称是否存在\n")
                }
                errorText.contains("port", ignoreCase = true) -> {
                    hint.append("- 端口配置错误或端口被占用\n")
                    hint.append("- 建议：检查端口号是否有效（1-65535），或更换其他端口\n")
                }
                errorText.contains("dns", ignoreCase = true) -> {
                    hint.append("- DNS 配置错误\n")
                    hint.append("- 建议：检查 DNS 服务器地址格式是否正确\n")
                }
                errorText.contains("rule", ignoreCase = true) -> {
                    hint.append("- 规则配置错误\n")
                    hint.append("- 建议：检查规则格式是否正确，规则类型是否支持\n")
                }
                errorText.contains("group", ignoreCase = true) -> {
                    hint.append("- 代理组配置错误\n")
                    hint.append("- 建议：检查代理组类型和引用的节点是否正确\n")
                }
                errorText.contains("tun", ignoreCase = true) -> {
                    hint.append("- TUN 模式配置错误\n")
                    hint.append("- 建议：检查 TUN 相关配置是否正确\n")
                }
                errorText.contains("permission", ignoreCase = true) || errorText.contains("denied", ignoreCase = true) -> {
                    hint.append("- 权限不足\n")
                    hint.append("- 建议：检查应用是否有必要的权限\n")
                }
                else -> {
                    hint.append("- 未知错误类型\n")
                    hint.append("- 建议：仔细检查配置文件内容\n")
                }
            }

            // The original text is always appended after the hint, including in the unknown case.
            hint.append("\n原始错误信息：\n")
            hint.append(errorText)
            hint.append('\n')
            return hint.toString()
        }

        @JvmStatic
        fun extractSection(content: String, sectionName: String): String {
            val lines = content.lines()
            val startLine = lines.indexOfFirst { it.trimEnd() == "$sectionName:" || it.startsWith("$sectionName:") }
            if (startLine == -1) return "# $sectionName 部分不存在"

            val sb = StringBuilder()
            sb.append(lines[startLine]).append("\n")
            var i = startLine + 1
            while (i < lines.size) {
                val line = lines[i]
                // 遇到顶层 key（不以空格/tab开头，包含:，不是 -）则停止
                if (line.isNotEmpty()
                    && !line.startsWith(" ")
                    && !line.startsWith("\t")
                    && line.contains(":")
                    && !line.startsWith("-")
                ) break
                sb.append(line).append("\n")
                i++
            }
            // trimEnd drops the final newline and any trailing blank lines gathered before the
            // next key.
            return sb.toString().trimEnd()
        }
    }
}
