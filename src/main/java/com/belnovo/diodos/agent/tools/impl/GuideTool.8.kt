/*
 * Exposes one agent tool whose identity is picked by an integer id, and carries the profile and
 * service helpers those tools use. name and description read the same id, so both tables must keep
 * the same order. The profile helpers read every profile from ProfileManager and either match one
 * by name or report them all as JSON. startService reads the shared Remote.broadcasts.clashRunning
 * flag both before and after waiting for the service, and waits at most 30 seconds for a start
 * result.
 */
package com.belnovo.diodos.agent.tools.impl

import com.belnovo.diodos.agent.tools.ToolDefinition
import com.belnovo.diodos.agent.tools.ToolExecutionContext
import com.belnovo.diodos.agent.tools.ToolResult
import com.belnovo.diodos.agent.tools.impl.service.ServiceControlTool.ServiceResult.Failed
import com.belnovo.diodos.agent.tools.impl.service.ServiceControlTool.ServiceResult.Started
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.model.ProfileManager
import com.belnovo.diodos.remote.Remote
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class GuideTool(
    // Selects which tool this instance stands for (name, description, behaviour).
    val definitionId: Int,
    override val parameters: JsonObject
) : ToolDefinition() {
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
    override val name: String get() = when (definitionId) {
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
    override val description: String get() = when (definitionId) {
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
            
            val intent = startClashService(context.appContext)
            // A non-null intent is reported as a need for VPN authorization, so the tool does not
            // wait for a result.
            if (intent != null) {
                return ToolResult(false, "需要 VPN 权限授权，请在应用中手动启动服务")
            }
            
            // Yields null if no start result arrives within 30,000 ms.
            val result = withTimeoutOrNull(30_000) {
                Broadcasts.startServiceResult(context)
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

}
