/*
 * Runs proxy-control actions for an agent tool. Each private method reads string arguments from a
 * JSON object and gets the Clash manager from the remote service connection. It then calls one
 * manager operation and wraps the outcome in a ToolResult with a success flag and a Chinese
 * message. Every method returns a failure result early when the service is not connected, and
 * turns any exception from the manager into a failure message. A companion helper cuts one
 * top-level section out of YAML-like text.
 */
package com.belnovo.diodos.agent.tools.impl

import com.belnovo.diodos.agent.tools.ToolDefinition
import com.belnovo.diodos.agent.tools.ToolExecutionContext
import com.belnovo.diodos.agent.tools.ToolResult
import com.belnovo.diodos.core.Clash
import com.belnovo.diodos.core.model.TunnelState
import com.belnovo.diodos.remote.Remote
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class GuideTool : ToolDefinition() {

    private suspend fun executeTrafficQuery(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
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

    private suspend fun executeHealthCheck(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        val groupName = arguments["group_name"]?.jsonPrimitive?.content
        val proxyName = arguments["proxy_name"]?.jsonPrimitive?.content
        return try {
            val manager = Remote.service.remote.get()?.clash()
                ?: return ToolResult(false, "服务未连接，请先启动服务", null)

            // Both names test one proxy and a group name alone tests that whole group. A proxy
            // name without a group name falls through to testing every group, and the proxy name
            // is then ignored.
            when {
                groupName != null && proxyName != null -> {
                    manager.healthCheckProxy(groupName, proxyName)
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
                    groups.forEach { name ->
                        try { manager.healthCheck(name) } catch (_: Exception) {}
                    }
                    ToolResult(true, "已完成 ${groups.size} 个代理组的延迟测试", null)
                }
            }
        } catch (e: Exception) {
            ToolResult(false, "测速失败: ${e.message}", null)
        }
    }

    private suspend fun executeModeControl(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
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

    private suspend fun executeProxySwitch(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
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

    companion object {
        @JvmStatic
        fun extractSection(content: String, sectionName: String): String {
            val lines = content.lines()
            val startLine = lines.indexOfFirst { it.trim() == "$sectionName:" || it.trim().startsWith("$sectionName:") }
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
