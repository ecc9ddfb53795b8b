/*
 * Works out which upstream server the proxy core is using right now. resolveCurrentEntry first
 * asks the core to resolve the entry host and IP of the first proxy group's chain. If the core
 * yields no host, it falls back to a second path: getCurrentProxyNodeName walks the selection
 * chain with findRealProxyNode, getCurrentProxyServer loads the active profile's config, and
 * findProxyNodeInConfig maps the node name to its server, which is then resolved to an IP. Only
 * results without a problem are written to the shared-preferences cache by remember.
 */
package com.belnovo.diodos.util

import android.content.Context
import android.util.Log

import androidx.transition.PathMotionMerged

import com.belnovo.diodos.model.ClashManager
import com.belnovo.diodos.model.Proxy
import com.belnovo.diodos.model.ProfileManager
import com.belnovo.diodos.util.RealIpResolver.Problem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * 提供在Clash models中查询代理节点名称的工具方法。
 */
object ProxyNodeUtil {
    /**
     * 获取当前代理节点名称。
     * 从第一个主代理组获取当前使用的代理节点。
     * 对于嵌套组，递归解析直到找到实际的代理节点（非自动选择组等）。
     *
     * @param clashManager Clash管理器实例
     * @return 当前代理节点名称，如果无法获取则返回null
     */
    private suspend fun getCurrentProxyNodeName(clashManager: ClashManager): String? {
        return try {
            // Passes excludeNotSelectable = true, while resolveCurrentEntry passes false, so the
            // two paths can start from different first groups.
            val groupNames = clashManager.queryProxyGroupNames(excludeNotSelectable = true)
            if (groupNames.isEmpty()) {
                return null
            }

            // 获取第一个主代理组
            val firstGroupName = groupNames.first()
            val firstGroup = clashManager.queryProxyGroup(firstGroupName)
            val selectedNodeName = firstGroup.now

            // 递归解析实际使用的代理节点（处理嵌套组和负载均衡组）
            findRealProxyNode(
                selectedNodeName,
                firstGroupName,
                clashManager,
                depth = 0,
                visited = mutableSetOf()
            ).first
        } catch (e: Exception) {
            Log.e("ProxyNodeUtil", "Failed to get current proxy node name", e)
            // Any failure in the manager queries becomes null, which getCurrentProxyServer handles
            // the same as having no current node.
            null
        }
    }

    /**
     * 递归查找实际使用的代理节点。
     * 如果当前节点是组名（如自动选择、负载均衡等），递归继续获取该组的selected节点。
     * 对于负载均衡组，直接返回组名本身（因为负载均衡组没有固定的实际节点）。
     *
     * @param nodeName 当前节点或组名
     * @param containingGroupName 包含该节点的组名（用于跟踪来源，特别是负载均衡组）
     * @param clashManager Clash管理器实例
     * @param depth 当前递归深度（用于防止无限递归）
     * @param visited 已访问的节点/组名集合（用于检测循环引用）
     * @return Pair<实际使用的代理节点名称, 包含该节点的组名>，负载均衡组返回（组名, 组名）
     */
    suspend fun findRealProxyNode(
        nodeName: String,
        containingGroupName: String,
        clashManager: ClashManager,
        depth: Int,
        visited: MutableSet<String>
    ): Pair<String, String> {
        try {
            // 防止无限递归：深度超过10层即停止
            if (depth > 10) {
                // The first call uses depth 0, so names are resolved down to depth 10 and a call
                // at depth 11 returns its inputs unchanged.
                Log.w("ProxyNodeUtil", "Max recursion depth (${depth}) reached for node: $nodeName")
                return Pair(nodeName, containingGroupName)
            }

            // 防止循环引用：检查是否已访问过该节点
            if (visited.contains(nodeName)) {
                // visited is shared by the whole recursion. If group A selects B and B selects A,
                // the second visit to A stops here and returns (A, B).
                Log.w("ProxyNodeUtil", "Circular reference detected for node: $nodeName")
                return Pair(nodeName, containingGroupName)
            }

            // 处理空节点名称
            if (nodeName.isEmpty()) {
                // Empty names are checked after the visited test and are never added to visited.
                return Pair("", containingGroupName)
            }

            // 将当前节点加入访问集合
            visited.add(nodeName)

            // 获取节点信息
            val node = clashManager.queryProxyGroup(containingGroupName)

            // 优化：如果包含节点的组是负载均衡组，直接返回组名
            if (node.type == Proxy.Type.LOADBALANCE) {
                // This queries the containing group, not nodeName, so a load-balance parent wins
                // before nodeName itself is examined.
                return Pair(containingGroupName, containingGroupName)
            }

            // 根据节点类型判断
            when {
                // 实际代理节点：停止递归，返回该节点
                !clashManager.queryProxyGroupNames(excludeNotSelectable = false).contains(nodeName) -> {
                    // 枚举序号 26..31 的类型不算实际代理节点，其余类型均视为实际节点
                    val nodeInfo = node.proxies.find { it.name == nodeName }
                    // nodeName is looked up among the containing group's proxies; a missing entry
                    // counts as not an actual proxy.
                    val isActualProxyType = nodeInfo != null && nodeInfo.type.ordinal !in 26..31

                    // Both branches return (nodeName, containingGroupName); they differ only in
                    // whether a warning is logged.
                    if (isActualProxyType) {
                        return Pair(nodeName, containingGroupName)
                    } else {
                        Log.w("ProxyNodeUtil", "Unknown proxy node: $nodeName")
                        return Pair(nodeName, containingGroupName)
                    }
                }

                // 节点本身是代理组：查询该组
                else -> {
                    // Here nodeName is itself a group name, so it is queried as a group and
                    // becomes the containing group for the next step.
                    val group = clashManager.queryProxyGroup(nodeName)

                    // 负载均衡组：直接返回当前组名（无需递归）
                    if (group.type == Proxy.Type.LOADBALANCE) {
                        return Pair(nodeName, nodeName)
                    }

                    // 其他代理组：继续递归
                    if (group.now.isNotEmpty()) {
                        // Example: group PROXY selects Auto, and Auto's now is HK1. The call
                        // becomes findRealProxyNode("HK1", "Auto", depth 1), which returns ("HK1",
                        // "Auto") because HK1 is not a group name.
                        return findRealProxyNode(group.now, nodeName, clashManager, depth + 1, visited)
                    } else {
                        // A group with nothing selected yields an empty node name, paired with
                        // that group.
                        return Pair("", nodeName)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("ProxyNodeUtil", "Failed to find real proxy node for $nodeName", e)
            // On any error the inputs are returned unchanged, so callers still receive a non-null
            // pair.
            return Pair(nodeName, containingGroupName)
        }
    }

    /**
     * ip is filled only when no problem was found. entryNode and privateDns come only from the
     * core path; the config fallback leaves them at their defaults.
     */
    data class EntryAddress(
        val server: String?,
        val ip: String?,
        val entryNode: String? = null,
        val problem: RealIpResolver.Problem? = null,
        val privateDns: Boolean = false,
    )

    /**
     * 解析当前入口：先取第一个代理组交给核心解析真实链路的入口主机与 IP；
     * 核心没拿到时降级读配置得到节点服务器，再解析其 IP。
     * 解不出 entryNode/ip 时为 null。
     */
    suspend fun resolveCurrentEntry(context: Context): EntryAddress = withContext(Dispatchers.IO) {
        val clashManager = ClashManager.getInstance(context)
        // 由核心解析第一个代理组的真实链路入口
        val group = runCatching { clashManager.queryProxyGroupNames(excludeNotSelectable = false).firstOrNull() }.getOrNull()
        if (!group.isNullOrEmpty()) {
            // resolveProxyServer's result is parsed as JSON; if parsing fails, core is null and
            // the fallback path runs.
            val core = runCatching { JSONObject(clashManager.resolveProxyServer(group)) }
                .onFailure { Log.w("ProxyNodeUtil", "Core resolve failed for $group", it) }
                .getOrNull()
            // The core result counts only when "host" is non-blank. Otherwise entry, ip and
            // privateDns are ignored, and only an "error" field is logged.
            val coreServer = core?.optString("host")?.takeIf { it.isNotBlank() }
            if (core != null && coreServer != null) {
                val entryNode = core.optString("entry").takeIf { it.isNotBlank() }
                val coreIp = core.optString("ip").takeIf { it.isNotBlank() }
                // 无 IP → RESOLVE_FAILED；仅 IPv6 → IPV6_ONLY；假 IP 或不可路由 → UNROUTABLE
                val problem = when {
                    coreIp == null -> Problem.RESOLVE_FAILED
                    // The ipv6 flag is checked before routability. Example: ip "x" with ipv6 true
                    // gives IPV6_ONLY, so entryIp stays null even though an IP was returned.
                    core.optBoolean("ipv6") -> Problem.IPV6_ONLY
                    !RealIpResolver.isFakeIp(coreIp) && RealIpResolver.isRoutable(coreIp) -> null
                    else -> Problem.UNROUTABLE
                }
                // 仅在没有问题时才采纳 IP
                val entryIp = coreIp.takeIf { problem == null }
                val privateDns = core.optBoolean("privateDns")
                val address = EntryAddress(coreServer, entryIp, entryNode, problem, privateDns)
                // 仅成功才写缓存
                if (problem == null) {
                    remember(context, address)
                }
                return@withContext address
            }
            // 核心未解出入口时记录其错误
            core?.optString("error")?.takeIf { it.isNotBlank() }?.let {
                Log.w("ProxyNodeUtil", "Core could not find entry for $group: $it")
            }
        }

        /**
         * Runs when there is no group or the core gave no host. A null or blank server yields an
         * address with every field null.
         */
        val currentProxyServer = runCatching { getCurrentProxyServer(context) }.getOrNull()
        if (currentProxyServer.isNullOrBlank()) {
            return@withContext EntryAddress(null, null)
        }
        // 配置兜底：解析节点服务器的 IP
        val resolvedEntry: String? = RealIpResolver.resolve(currentProxyServer)
        /**
         * On this path only routability is checked before the resolved IP is accepted.
         */
        val ip = resolvedEntry?.takeIf { RealIpResolver.isRoutable(it) }
        val address = EntryAddress(
            currentProxyServer,
            ip,
            problem = if (ip != null) null else Problem.RESOLVE_FAILED,
        )
        if (ip != null) {
            remember(context, address)
        }
        address
    }

    /**
     * Chains node resolution, profile lookup and config parsing. Any missing step or exception
     * yields null, with a log entry.
     */
    private suspend fun getCurrentProxyServer(context: Context): String? = withContext(Dispatchers.IO) {
        try {
            val clashManager = ClashManager.getInstance(context)
            val profileManager = ProfileManager.getInstance(context)

            // Get current proxy node name
            val proxyNodeName = getCurrentProxyNodeName(clashManager)
            if (proxyNodeName.isNullOrEmpty()) {
                Log.w("ProxyNodeUtil", "No current proxy node found")
                return@withContext null
            }

            // Read current profile config
            val activeProfile = profileManager.getActiveProfile()
            if (activeProfile == null) {
                Log.w("ProxyNodeUtil", "No active profile found")
                return@withContext null
            }

            val profileUuid = activeProfile.uuid
            // A config.yaml in the profile directory takes precedence. If the directory is null or
            // the file is missing, the stored profile content is read instead.
            val runtimeConfig = PathMotionMerged.loadableProfileDir(context, profileUuid)?.resolve("config.yaml")
            val configContent = if (runtimeConfig?.exists() == true) {
                runtimeConfig.readText()
            } else {
                profileManager.readProfileContent(profileUuid)
            }

            if (configContent.isNullOrBlank()) {
                Log.w("ProxyNodeUtil", "Config content is empty")
                return@withContext null
            }

            // The lookup uses the leaf name from findRealProxyNode. When that chain ends on a
            // group name, such as a load-balance group, only a proxy entry with exactly that name
            // would match.
            val proxyNode = findProxyNodeInConfig(configContent, proxyNodeName)

            val proxyServer = proxyNode?.server
            if (proxyServer != null) {
                return@withContext proxyServer
            } else {
                Log.w("ProxyNodeUtil", "Proxy server not found for node: $proxyNodeName")
                null
            }
        } catch (e: Exception) {
            Log.e("ProxyNodeUtil", "Failed to get current proxy server", e)
            null
        }
    }

    // Resolve the active node from the config.
    private fun findProxyNodeInConfig(configContent: String, proxyNodeName: String): ProxyNodeInfo? {
        return try {
            val parsedConfig = ConfigParser.parseFullConfig(configContent, null, true)
            // The first proxy whose name matches exactly is taken; its type is kept as the raw
            // string from the config.
            parsedConfig.proxies.find { it.name == proxyNodeName }?.let {
                ProxyNodeInfo(it.name, it.type, it.server, it.port)
            }
        } catch (e: Exception) {
            Log.e("ProxyNodeUtil", "Failed to find proxy node in config", e)
            null
        }
    }

    // 缓存成功解析的入口地址
    private fun remember(context: Context, address: EntryAddress) {
        // Both server and ip must be present; otherwise nothing is stored.
        val server = address.server ?: return
        val ip = address.ip ?: return
        // Each successful call overwrites the single cached pair; apply() commits the write
        // asynchronously.
        context.getSharedPreferences("proxy_entry_cache", Context.MODE_PRIVATE).edit()
            .putString("server", server)
            .putString("ip", ip)
            .apply()
    }

    /**
     * Holds one proxy entry from the parsed config; server and port may be absent.
     */
    data class ProxyNodeInfo(
        val name: String,
        val type: String,
        val server: String?,
        val port: Int?
    )
}
