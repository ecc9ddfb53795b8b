/*
 * Turns tool calls that arrive as JSON argument objects into profile operations on a
 * ProfileManager: creating a URL subscription, deleting a profile by name, and duplicating one.
 * Each method first reads and checks its arguments, then calls the manager inside a try block.
 * Every outcome, including thrown exceptions, comes back as a ToolResult with a success flag, a
 * message and, on success, an optional JSON payload.
 */
package com.belnovo.diodos.agent.tools.impl

import com.belnovo.diodos.agent.tools.ToolDefinition
import com.belnovo.diodos.agent.tools.ToolResult
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.model.ProfileManager
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.content
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class GuideTool : ToolDefinition() {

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
            val profile = findProfileByName(profileManager, profileName)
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
}
