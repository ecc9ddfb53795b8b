/*
 * Builds the JSON parameter schema for one of several tool variants, picked by the integer given
 * at construction. The class extends ToolDefinition and overrides only parameters. Each branch
 * passes JsonSchemaBuilder.buildObject a map from property names to PropertySchema entries and, in
 * some variants, a list of required names. Because parameters is a val initialised from the
 * constructor argument, the schema is fixed once the object exists. The Chinese field descriptions
 * are the only place that states which fields each action needs; the required lists hold only the
 * top-level mandatory fields.
 */
package com.belnovo.diodos.agent.tools.impl

import com.belnovo.diodos.agent.tools.JsonSchemaBuilder
import com.belnovo.diodos.agent.tools.ToolDefinition
import kotlinx.serialization.json.JsonObject

/**
 * classId is read only while parameters is initialised, and any value outside 1 to 12 falls
 * through to the else branch. For example, GuideTool(99).parameters is an object schema with no
 * properties and an empty required list, so callers get a tool that accepts no arguments.
 */
class GuideTool(
    val classId: Int,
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
}
