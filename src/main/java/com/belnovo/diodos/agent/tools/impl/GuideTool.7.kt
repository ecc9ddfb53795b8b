/*
 * Runs one agent tool call chosen by the integer classId, so a single class backs many tools. Some
 * branches are written inline: the usage guide text, paged config reading, config validation,
 * profile actions, the settings query, and service start, stop and status. The other branches hand
 * the same arguments and context to helper functions. Each branch reads its inputs from the JSON
 * arguments and returns a ToolResult made of a success flag, a readable message and sometimes a
 * JSON payload. Apart from classId, nothing is kept between calls, because stores and managers are
 * fetched again on every call.
 */
package com.belnovo.diodos.agent.tools.impl

import com.belnovo.diodos.agent.tools.ToolDefinition
import com.belnovo.diodos.agent.tools.ToolExecutionContext
import com.belnovo.diodos.agent.tools.ToolResult
import com.belnovo.diodos.model.ProfileManager
import com.belnovo.diodos.remote.Remote
import com.belnovo.diodos.service.store.ServiceStore
import com.belnovo.diodos.store.UiStore
import com.belnovo.diodos.util.ConfigParser
import kotlin.io.stopClashService
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * classId is fixed when the tool is constructed, and it is the only thing that sets one instance's
 * behaviour apart from another's.
 */
class GuideTool(
    @JvmField val classId: Int
) : ToolDefinition() {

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
                        content = content,
                        onError = { error -> errors.add(error) },
                        normalizeKeys = true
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
                        stopClashService(context.appContext)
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

}
