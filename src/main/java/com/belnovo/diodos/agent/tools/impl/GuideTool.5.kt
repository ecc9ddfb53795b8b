/*
 * Implements an agent tool for proxy profiles. It decides from classId which actions need user
 * confirmation. It reads string parameters from a JSON input, drives ProfileManager calls and
 * wraps each outcome in a ToolResult holding a success flag, a message and optional JSON data.
 * Exceptions raised inside the try blocks come back as failed results instead of propagating.
 * Companion helpers look up icon rules, format byte counts and turn raw error text into a
 * categorized hint.
 */
package com.belnovo.diodos.agent.tools.impl

import com.belnovo.diodos.agent.tools.ToolConfirmRequest
import com.belnovo.diodos.agent.tools.ToolDefinition
import com.belnovo.diodos.agent.tools.ToolResult
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.model.ProfileManager
import com.belnovo.diodos.model.ProxyIconConfig
import com.belnovo.diodos.model.ProxyIconRule
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * classId picks which confirmation policy confirmation() applies; only 3 and 12 have their own
 * branches.
 */
class GuideTool(@JvmField val classId: Int) : ToolDefinition() {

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
    }
}
