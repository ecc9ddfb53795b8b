/*
 * Runs an embedded NanoHTTPD server that keeps subscription configurations in memory and as JSON
 * files, and on each /sub/{id} request fetches their sources, transforms the nodes and renders
 * them in the configured output format. The constructor creates the storage directory and loads
 * every saved file into the concurrent subscriptions map; createSubscription and serveSubscription
 * later update the map and rewrite the matching file through saveSubscription. A /sub/{id} request
 * flows serve → serveSubscription → collectSources (recursive for collections) →
 * PathMotionMerged.mergeWithChain → ConfigGenerator or URIProducer, followed by optional DNS
 * patching and response headers. SubscriptionConfig.resolveTemplate builds the custom-routing
 * template in code and looks any other template up by id. The companion keeps one instance per
 * process and replaces it when the port changes.
 */
package com.belnovo.diodos.converter

import android.content.Context
import android.util.Log
import androidx.transition.PathMotionMerged
import com.belnovo.diodos.converter.SubscriptionConverter.ConversionOptions
import com.belnovo.diodos.store.UiStore
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.util.LinkedHashSet
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Binds NanoHTTPD to configuredPort, but constructing it does not start listening; startServer
 * does that.
 */
class SubscriptionServer(
    private val context: Context,
    internal val configuredPort: Int
) : NanoHTTPD(configuredPort) {

    // 502 响应状态
    val BAD_GATEWAY = object : NanoHTTPD.Response.IStatus {
        // Status text and code used by serveSubscription when sources were configured but no
        // download succeeded.
        override fun getDescription(): String = "502 Bad Gateway"
        override fun getRequestStatus(): Int = 502
    }

    /**
     * Holds one <id>.json file per subscription. It is created in init if absent, read by
     * loadSavedSubscriptions and written by saveSubscription.
     */
    internal val configDir = File(context.filesDir, "subscriptions")

    /**
     * In-memory store keyed by subscription id. Request handling may replace entries while other
     * callers read the map or add to it, so a concurrent map is used.
     */
    internal val subscriptions = java.util.concurrent.ConcurrentHashMap<String, SubscriptionConfig>()


    // 转换器设置（下载 User-Agent 等）
    private val converterPrefs = context.getSharedPreferences("converter_settings", android.content.Context.MODE_PRIVATE)

    /**
     * Must stay after configDir, subscriptions and converterPrefs. Kotlin runs property
     * initialisers and init blocks in declaration order, so moving this block above them would
     * leave subscriptions uninitialised when loadSavedSubscriptions writes into it.
     */
    init {
        // The mkdirs result is not checked; if the directory still cannot be listed,
        // loadSavedSubscriptions simply loads nothing.
        if (!configDir.exists()) configDir.mkdirs()
        loadSavedSubscriptions()
    }

    companion object {
        @JvmStatic
        var instance: SubscriptionServer? = null
        /**
         * Guards both reading and replacing instance inside getInstance.
         */
        internal val instanceLock = Any()

        /**
         * The one server of the process: the current instance when it listens on that port,
         * otherwise a new one for the port (a running old one is stopped first).
         */
        @JvmStatic
        fun getInstance(context: Context, port: Int): SubscriptionServer = synchronized(instanceLock) {
            val current = instance
            // A matching port returns the existing object even if it was stopped; the caller still
            // has to call startServer.
            if (current != null && current.configuredPort == port) return current
            // On a port change the old server is stopped before its replacement is created. The
            // new instance is returned without being started.
            if (current != null && current.isAlive) current.stop()
            // The stored instance holds the application context rather than the context passed by
            // the caller.
            SubscriptionServer(context.applicationContext, port).also { instance = it }
        }
    }

    /** 实体类型：单订阅源 vs 组合聚合。 */
    enum class EntityType { SINGLE, COLLECTION }

    /**
     * Immutable description of one subscription. Changes are made with copy and then written back
     * to the map and to disk. The defaulted fields are also optional in the saved JSON, which is
     * why older files still load.
     */
    data class SubscriptionConfig(
        val id: String,
        val name: String,
        val sourceUrl: String?,
        val sourceContent: String?,
        val targetFormat: OutputFormat,
        val filterRegex: String?,
        val templateId: String?,
        val options: ConversionOptions,
        val updateInterval: Long,
        val lastUpdate: Long,
        /**
         * 上游订阅响应中的 `Subscription-Userinfo` 头；多源时为聚合结果。
         */
        val subscriptionUserinfo: String? = null,
        /** 上游订阅 `Profile-Update-Interval` 刷新周期（小时）。 */
        val profileUpdateInterval: String? = null,
        /** 实体类型：单订阅或组合(collection)。老配置文件缺省为 SINGLE。 */
        val entityType: EntityType = EntityType.SINGLE,
        /** Collection：引用的子订阅 id 列表。单订阅为空。 */
        val subscriptionRefs: List<String> = emptyList(),
        /**
         * 操作符链。为空时表示"经典模式"：按 [options]+[filterRegex]
         * 组装一条链；非空则覆盖经典选项（两套模式互斥）。
         */
        val operators: OperatorChain = OperatorChain.EMPTY,
        /** 自定义分流的运行时选择（仅 `clash_meta_custom_routing` 模板使用）。 */
        val customRouting: CustomRoutingSpec? = null
    ) {
        /** 有效操作符链：显式链优先，否则由经典选项合成（兼容新旧两套模式）。 */
        fun effectiveOperatorChain(): OperatorChain =
            if (operators.operators.isEmpty()) OperatorChain.fromLegacyOptions(options, filterRegex) else operators

        /** 解析模板：自定义路由模板按本订阅的 [customRouting] 运行时生成（含 LOGICAL 规则）。 */
        fun resolveTemplate(): ConfigTemplate? {
            // Only this template id is built in code, and each call assembles a fresh
            // ConfigTemplate from the spec. Any other id is looked up at the end of the method,
            // and a null id yields null.
            if (templateId == "clash_meta_custom_routing") {
                // Without a stored spec the DEFAULT selection is used, so a subscription that
                // picked this template but never saved a spec still resolves.
                val spec = customRouting ?: CustomRoutingSpec.DEFAULT
                val regions = spec.enabledRegions()
                val services = spec.enabledServices()
                // 订阅信息类节点（剩余流量、到期、官网等）的名称匹配
                val infoNodePattern = "剩余|到期|过期|流量|重置|套餐|官网|网址|官址|客服|工单|订阅|公告|通知|更新|频道|群组|邀请|返利|(?i:expire|traffic|remaining|reset|website|t\\.me/)"
                // 节点过滤正则；开启 hideInfoNodes 时排除订阅信息类节点
                val nodeFilter: (String?) -> String? = { include ->
                    when {
                        // With hiding off, include is passed through unchanged, so null still
                        // means no filter. With hiding on, a negative lookahead rejects names
                        // containing any info keyword. For example, include HK gives
                        // ^(?!.*(?:…)).*(?:HK): names that mention HK and no info keyword.
                        !spec.hideInfoNodes -> include
                        include == null -> "^(?!.*(?:$infoNodePattern)).*$"
                        else -> "^(?!.*(?:$infoNodePattern)).*(?:$include)"
                    }
                }
                // Shared by the auto, fallback, balance and manual all-node groups. It is null
                // when hideInfoNodes is off, so those groups then get no filter.
                val allNodesFilter = nodeFilter(null)
                val regionAutoTest = spec.regionAutoTest
                // regionAutoTest switches every region group and the other-region group to
                // url-test with a tolerance of 50. As select groups they get no tolerance.
                val regionGroupType = if (regionAutoTest) "url-test" else "select"
                // One group per enabled region, in the order enabledRegions returns. Their names
                // are what service groups and select lists point at.
                val regionGroups = regions.map { region ->
                    ProxyGroup(
                        name = CustomRoutingCatalog.regionGroupName(region),
                        type = regionGroupType,
                        filter = nodeFilter(region.pattern),
                        url = "https://www.gstatic.com/generate_204",
                        interval = 300,
                        tolerance = if (regionAutoTest) 50 else null,
                        icon = region.icon,
                    )
                }
                // 其他地区：排除所有已启用地区的节点
                val otherGroup = if (spec.otherRegion && regions.isNotEmpty()) {
                    // Joins the enabled region patterns into one alternation, so patterns A and B
                    // give A|B. The lookahead then keeps only names that match none of them, and
                    // info names are excluded too when hiding is on.
                    val known = regions.joinToString("|") { it.pattern }
                    val excluded = if (spec.hideInfoNodes) "$known|$infoNodePattern" else known
                    ProxyGroup(
                        name = "其他地区",
                        type = regionGroupType,
                        filter = "^(?!.*(?:$excluded)).*$",
                        url = "https://www.gstatic.com/generate_204",
                        interval = 300,
                        tolerance = if (regionAutoTest) 50 else null,
                        icon = CustomRoutingCatalog.ICON_OTHER_REGION,
                    )
                } else null
                // The pattern catches multipliers of the form 0.x placed before or after a
                // multiplier sign, plus explicit low-rate words. The lookbehind stops 10.5x from
                // matching through its 0.5x tail, while a plain 0.5x matches.
                val lowRateGroup = if (spec.lowRate) {
                    ProxyGroup(
                        name = "低倍率节点",
                        type = "url-test",
                        filter = nodeFilter("(?<![\\d.])0\\.\\d+\\s*(?:[xX×倍])|[xX×]\\s*0\\.\\d+|低倍|(?i:low\\s*rate)"),
                        url = "https://www.gstatic.com/generate_204",
                        interval = 300,
                        tolerance = 50,
                        icon = CustomRoutingCatalog.ICON_LOW_RATE,
                    )
                } else null

                val autoSelect = spec.autoSelect
                val fallback = spec.fallback
                val loadBalance = spec.loadBalance
                // Strategy names are built once and reused for the main select group, the final
                // group and the groups list. A strategy therefore appears in a proxy list only
                // when its group is also created below.
                val strategyNames = buildList {
                    if (autoSelect) add("自动选择")
                    if (fallback) add("故障转移")
                    if (loadBalance) add("负载均衡")
                }
                // Includes the other-region group when present, but not the low-rate group, which
                // is appended separately to the main select list.
                val regionNames = regionGroups.map { it.name } + listOfNotNull(otherGroup?.name)
                // Option order in the main select group: strategies, regions, other region, low
                // rate, manual, then DIRECT.
                val selectProxies = strategyNames + regionNames + listOfNotNull(lowRateGroup?.name) + "手动选择" + "DIRECT"
                val selectGroup = ProxyGroup(
                    name = "节点选择",
                    type = "select",
                    proxies = selectProxies,
                    icon = CustomRoutingCatalog.ICON_SELECT,
                )

                val serviceGroups = services.map { service ->
                    val allowedRegions = regions.filter { it.id !in service.excludedRegions }
                    // Preferred ids that are disabled or excluded for this service drop out,
                    // because the lookup only searches allowedRegions.
                    val preferred = service.preferredRegions.mapNotNull { regionId ->
                        allowedRegions.firstOrNull { it.id == regionId }
                    }
                    // Preferred regions come first, then the remaining allowed ones, and distinct
                    // drops the repeats. For example, enabled [HK, JP, US], excluded [JP] and
                    // preferred [US] give allowed [HK, US] and names ordered US, HK.
                    val serviceRegionNames = (preferred + allowedRegions).distinct()
                        .map { CustomRoutingCatalog.regionGroupName(it) }
                    // A per-service exit chosen in spec.exits overrides the catalog default.
                    val exit = spec.exits[service.id] ?: service.defaultExit
                    // Keyword exits map to built-in targets or the main select group. Any other
                    // value is treated as a region id and used only when that region is enabled
                    // and not excluded for this service; otherwise the main select group becomes
                    // the default.
                    val defaultTarget = when (exit) {
                        "proxy" -> "节点选择"
                        "reject" -> "REJECT"
                        "direct" -> "DIRECT"
                        else -> CustomRoutingCatalog.regionsById[exit]
                            ?.takeIf { region -> allowedRegions.any { it.id == region.id } }
                            ?.let { it.name + "节点" }
                            ?: "节点选择"
                    }
                    // The default target is added first, and distinct keeps the first copy. The
                    // default therefore stays at the head even when it appears again later; for
                    // example, exit proxy yields the select group once, in first place.
                    val proxies = buildList {
                        add(defaultTarget)
                        // The adblock service gets a short list with REJECT before DIRECT. Every
                        // other service gets the select group, its regions, other region,
                        // strategies, low rate, manual, DIRECT and REJECT.
                        if (service.id == "adblock") {
                            add("REJECT")
                            add("DIRECT")
                            add("节点选择")
                        } else {
                            add("节点选择")
                            addAll(serviceRegionNames)
                            if (otherGroup != null) add(otherGroup.name)
                            if (autoSelect) add("自动选择")
                            if (fallback) add("故障转移")
                            if (lowRateGroup != null) add(lowRateGroup.name)
                            add("手动选择")
                            add("DIRECT")
                            add("REJECT")
                        }
                    }.distinct()
                    ProxyGroup(name = service.name, type = "select", proxies = proxies, icon = service.icon)
                }

                // The china group exists only when enabled; chinaExit below routes mainland
                // traffic to it, or straight to DIRECT otherwise.
                val chinaGroupEnabled = spec.chinaGroup
                val chinaGroup = if (chinaGroupEnabled) {
                    ProxyGroup(
                        name = "国内服务",
                        type = "select",
                        proxies = listOf("DIRECT", "节点选择"),
                        icon = CustomRoutingCatalog.ICON_CHINA,
                    )
                } else null
                // Target of the closing MATCH rule, with the main select group as its first
                // option.
                val finalGroup = ProxyGroup(
                    name = "漏网之鱼",
                    type = "select",
                    proxies = listOf("节点选择") + strategyNames + regionNames + "DIRECT",
                    icon = CustomRoutingCatalog.ICON_FINAL,
                )

                // 包含全部节点的策略组
                fun allNodesGroup(filter: String?, name: String, type: String, icon: String?): ProxyGroup =
                    ProxyGroup(
                        name = name,
                        type = type,
                        filter = filter,
                        url = "https://www.gstatic.com/generate_204",
                        interval = 300,
                        icon = icon,
                    )

                // Emitted group order: main select, strategy groups, manual, services, china,
                // final, then the region, other-region and low-rate groups. Every name used in a
                // proxies list above is either DIRECT, REJECT or a group added here under the same
                // flag that put it in that list.
                val groups = buildList {
                    add(selectGroup)
                    if (autoSelect) add(allNodesGroup(allNodesFilter, "自动选择", "url-test", CustomRoutingCatalog.ICON_AUTO))
                    if (fallback) add(allNodesGroup(allNodesFilter, "故障转移", "fallback", CustomRoutingCatalog.ICON_FALLBACK))
                    if (loadBalance) add(allNodesGroup(allNodesFilter, "负载均衡", "load-balance", CustomRoutingCatalog.ICON_BALANCE))
                    add(allNodesGroup(allNodesFilter, "手动选择", "select", CustomRoutingCatalog.ICON_MANUAL))
                    addAll(serviceGroups)
                    if (chinaGroup != null) add(chinaGroup)
                    add(finalGroup)
                    addAll(regionGroups)
                    if (otherGroup != null) add(otherGroup)
                    if (lowRateGroup != null) add(lowRateGroup)
                }

                // Mainland geo rules target the china group when it exists, otherwise DIRECT
                // directly.
                val chinaExit = if (chinaGroupEnabled) "国内服务" else "DIRECT"
                // Rules are listed for top-down matching: private ranges, custom rules, adblock,
                // QUIC block, service rules by category, mainland rules, then the catch-all MATCH
                // to the final group.
                val rules = buildList {
                    add("GEOSITE,private,DIRECT")
                    add("GEOIP,private,DIRECT,no-resolve")
                    // Custom rules come before all service rules, so they win whenever both would
                    // match.
                    for (rule in spec.customRules) {
                        val exit = rule.exit
                        val target = when {
                            exit == "proxy" -> "节点选择"
                            exit == "direct" -> "DIRECT"
                            exit == "reject" -> "REJECT"
                            // svc: exits resolve only to services enabled in the spec; unknown or
                            // disabled services fall back to the main select group. Region exits
                            // work the same way against spec.regions.
                            exit.startsWith("svc:") -> CustomRoutingCatalog.servicesById[exit.removePrefix("svc:")]
                                ?.takeIf { it.id in spec.services }
                                ?.name
                                ?: "节点选择"
                            else -> CustomRoutingCatalog.regionsById[exit]
                                ?.takeIf { it.id in spec.regions }
                                ?.let { it.name + "节点" }
                                ?: "节点选择"
                        }
                        val type = rule.type
                        val suffix = if (type == "IP-CIDR" || type == "IP-CIDR6") ",no-resolve" else ""
                        add("$type,${rule.value},$target$suffix")
                    }
                    // Adblock rules go ahead of the QUIC block and of every other service, and the
                    // category loop below skips adblock so it is not added twice.
                    services.firstOrNull { it.id == "adblock" }?.let { addAll(CustomRoutingCatalog.rulesFor(it)) }
                    // Rejects UDP traffic to port 443.
                    if (spec.blockQuic) add("AND,((NETWORK,UDP),(DST-PORT,443)),REJECT")
                    // Walks RoutingCategory.entries in declaration order, so service rule order
                    // follows the enum rather than the order in which services were enabled.
                    for (category in RoutingCategory.entries) {
                        services.filter { it.category == category && it.id != "adblock" }
                            .forEach { addAll(CustomRoutingCatalog.rulesFor(it)) }
                    }
                    add("GEOSITE,cn,$chinaExit")
                    add("GEOIP,CN,$chinaExit")
                    add("MATCH,漏网之鱼")
                }

                // The ipv6 flag feeds both the DNS section and the advanced settings, keeping them
                // consistent.
                val ipv6 = spec.ipv6
                val dns = DnsConfig(
                    ipv6 = ipv6,
                    nameserver = listOf("https://223.5.5.5/dns-query", "https://doh.pub/dns-query"),
                    fallback = listOf("https://1.1.1.1/dns-query", "https://8.8.8.8/dns-query"),
                    fallbackFilter = FallbackFilter(ipcidr = listOf("240.0.0.0/4"))
                )
                val advanced = AdvancedConfig(ipv6 = ipv6)
                return ConfigTemplate(
                    "clash_meta_custom_routing",
                    "自定义分流",
                    "按需组合的服务分流与地区分组",
                    ConfigCategory.AI,
                    groups,
                    rules,
                    dns,
                    advanced
                )
            }
            // Any other non-null id is looked up in TemplateManager. A null or unknown id returns
            // null, and serveSubscription then uses the generator default or the basic template.
            return templateId?.let { TemplateManager.getTemplateById(it) }
        }
    }

    /**
     * Rebuilds the map from configDir during construction. Each .json file is parsed on its own,
     * so a malformed file is logged and skipped while the rest still load. id, name and
     * targetFormat are required, because getString and valueOf throw; everything else has a
     * default.
     */
    private fun loadSavedSubscriptions() {
        try {
            // listFiles returns null when the directory is missing or unreadable, and then nothing
            // is loaded.
            val files = configDir.listFiles() ?: return
            files.forEach { file ->
                if (file.name.substringAfterLast('.', "") == "json") {
                    try {
                        val json = JSONObject(file.readText(Charsets.UTF_8))

                        val optionsJson = json.optJSONObject("options")
                        // A missing options object, or a missing key inside it, leaves the flag
                        // false.
                        val options = optionsJson?.let {
                            ConversionOptions(
                                it.optBoolean("enableUdp", false),
                                it.optBoolean("enableTcpFastOpen", false),
                                it.optBoolean("skipCertificateVerify", false),
                                it.optBoolean("autoAddEmoji", false)
                            )
                        } ?: ConversionOptions(false, false, false, false)

                        // optString yields an empty string for a missing key, which becomes null
                        // here. An unrecognised name falls back to SINGLE instead of failing the
                        // whole file.
                        val entityTypeStr = json.optString("entityType").ifEmpty { null }
                        val entityType = entityTypeStr?.let {
                            runCatching { EntityType.valueOf(it) }.getOrDefault(EntityType.SINGLE)
                        } ?: EntityType.SINGLE
                        // Blank ref entries are dropped, so they never reach the lookups in
                        // collectSources.
                        val subscriptionRefs = json.optJSONArray("subscriptionRefs")?.let { arr ->
                            (0 until arr.length()).mapNotNull { arr.optString(it).takeIf { s -> s.isNotBlank() } }
                        } ?: emptyList()
                        // 操作符链与自定义分流：老配置缺省 → 经典模式/默认选择
                        val operators = OperatorChain.fromJsonArray(json.optJSONArray("operators"))
                        // Absent customRouting stays null, and resolveTemplate then uses
                        // CustomRoutingSpec.DEFAULT.
                        val customRouting = json.optJSONObject("customRouting")?.let { PathMotionMerged.fromJson(it) }
                        // Empty optional strings become null, which matches saveSubscription,
                        // where putting a null value leaves the key out. A missing lastUpdate
                        // defaults to the load time.
                        val sub = SubscriptionConfig(
                            id = json.getString("id"),
                            name = json.getString("name"),
                            sourceUrl = json.optString("sourceUrl").ifEmpty { null },
                            sourceContent = json.optString("sourceContent").ifEmpty { null },
                            targetFormat = OutputFormat.valueOf(json.getString("targetFormat")),
                            filterRegex = json.optString("filterRegex").ifEmpty { null },
                            templateId = json.optString("templateId").ifEmpty { null },
                            options = options,
                            updateInterval = json.optLong("updateInterval", 0L),
                            lastUpdate = json.optLong("lastUpdate", System.currentTimeMillis()),
                            subscriptionUserinfo = json.optString("subscriptionUserinfo").ifEmpty { null },
                            profileUpdateInterval = json.optString("profileUpdateInterval").ifEmpty { null },
                            entityType = entityType,
                            subscriptionRefs = subscriptionRefs,
                            operators = operators,
                            customRouting = customRouting
                        )

                        // If two files carry the same id, the one listed later wins.
                        subscriptions[sub.id] = sub
                    } catch (e: Exception) {
                        Log.e("SubscriptionServer", "Error loading subscription from ${file.name}", e)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("SubscriptionServer", "Error loading subscriptions", e)
        }
    }

    fun getSubscriptionUrl(id: String): String {
        val port = configuredPort
        val ipAddress = try {
            // getNetworkInterfaces may return null; the resulting exception is caught below and
            // also yields 127.0.0.1.
            java.net.NetworkInterface.getNetworkInterfaces()
                .asSequence()
                .flatMap { it.inetAddresses.asSequence() }
                .firstOrNull { !it.isLoopbackAddress && it is java.net.Inet4Address }
                ?.hostAddress ?: "127.0.0.1"
        } catch (e: Exception) {
            Log.e("SubscriptionServer", "Error getting local IP address", e)
            "127.0.0.1"
        }
        return "http://$ipAddress:$port/sub/$id"
    }

    /**
     * Writes the whole config to <id>.json, overwriting the previous file. Failures are only
     * logged, so the in-memory entry can be ahead of disk.
     */
    fun saveSubscription(sub: SubscriptionConfig) {
        try {
            val file = File(configDir, "${sub.id}.json")
            val json = JSONObject().apply {
                put("id", sub.id)
                put("name", sub.name)
                // On Android's org.json, putting a null value removes the key, so null sources,
                // filter and template are simply absent in the file.
                put("sourceUrl", sub.sourceUrl)
                put("sourceContent", sub.sourceContent)
                put("targetFormat", sub.targetFormat.name)
                put("filterRegex", sub.filterRegex)
                put("templateId", sub.templateId)

                put("options", JSONObject().apply {
                    put("enableUdp", sub.options.enableUdp)
                    put("enableTcpFastOpen", sub.options.enableTcpFastOpen)
                    put("skipCertificateVerify", sub.options.skipCertificateVerify)
                    put("autoAddEmoji", sub.options.autoAddEmoji)
                })
                put("updateInterval", sub.updateInterval)
                put("lastUpdate", sub.lastUpdate)
                sub.subscriptionUserinfo?.let { put("subscriptionUserinfo", it) }
                sub.profileUpdateInterval?.let { put("profileUpdateInterval", it) }
                put("entityType", sub.entityType.name)
                // Empty refs, an empty operator chain and a null customRouting are omitted.
                // loadSavedSubscriptions reads these back as the same defaults, so an empty chain
                // reloads as classic mode.
                if (sub.subscriptionRefs.isNotEmpty()) {
                    put("subscriptionRefs", org.json.JSONArray(sub.subscriptionRefs))
                }
                if (sub.operators.operators.isNotEmpty()) put("operators", sub.operators.toJsonArray())
                if (sub.customRouting != null) put("customRouting", sub.customRouting.toJson())
                put("schemaVersion", 2)
            }
            // writeText encodes as UTF-8 by default, matching the UTF-8 read in
            // loadSavedSubscriptions.
            file.writeText(json.toString())
        } catch (e: Exception) {
            Log.e("SubscriptionServer", "Error saving subscription", e)
        }
    }

    /**
     * Routes by exact path, except /sub/, whose remainder with slashes trimmed is the id, so
     * /sub/abc/ and /sub/abc both resolve to abc. Any exception becomes a 500 carrying its
     * message.
     */
    override fun serve(session: IHTTPSession): Response {
        val uri = session.uri

        return try {
            when {
                uri.startsWith("/sub/") -> serveSubscription(uri.substringAfter("/sub/").trim('/'))
                uri == "/api/subscriptions" -> {
                    // The JSON list is served only to clients whose address parses as loopback. A
                    // null or unparsable address counts as remote and gets 403.
                    val isLoopback = session.remoteIpAddress?.let {
                        try {
                            InetAddress.getByName(it).isLoopbackAddress
                        } catch (e: Exception) {
                            false
                        }
                    } ?: false
                    if (isLoopback) serveSubscriptionList() else newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "Forbidden")
                }
                // Health check, answered for any caller without touching the subscriptions.
                uri == "/health" -> newFixedLengthResponse(Response.Status.OK, "text/plain", "OK")
                uri == "/" || uri.isEmpty() -> {
                    // Same loopback test as above. Here it does not block the page; it only
                    // decides whether the list is shown.
                    val isLoopback = session.remoteIpAddress?.let {
                        try {
                            InetAddress.getByName(it).isLoopbackAddress
                        } catch (e: Exception) {
                            false
                        }
                    } ?: false
                    serveHomePage(isLoopback)
                }
                else -> newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found")
            }
        } catch (e: Exception) {
            Log.e("SubscriptionServer", "Error serving request", e)
            newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR,
                "text/plain",
                "Internal Server Error: ${e.message}"
            )
        }
    }

    /** Labels of the home page's subscription entries. */
    private fun t(key: String): String = when (key) {
        "home.sub.id" -> "ID: "
        "home.sub.name" -> "Name: "
        "home.sub.target" -> "Format: "
        "home.sub.lastUpdate" -> "Last update: "
        "home.sub.url" -> "URL: "
        else -> key
    }

    private fun serveHomePage(isLoopback: Boolean): Response {
        val subscriptionList = when {
            // The loopback check comes before the emptiness check, so remote callers cannot tell
            // whether any subscriptions exist.
            !isLoopback -> "<p>Subscription list is only visible on this device.</p>"
            subscriptions.isEmpty() -> "<p>No subscriptions created yet.</p>"
            else -> subscriptions.values.joinToString("\n") { sub ->
                "<div class=\"subscription\">" +
                    t("home.sub.id") + "<strong>${sub.id}</strong><br>" +
                    t("home.sub.name") + "${sub.name}<br>" +
                    t("home.sub.target") + "${sub.targetFormat}<br>" +
                    t("home.sub.lastUpdate") + "${java.util.Date(sub.lastUpdate)}<br>" +
                    t("home.sub.url") + "<code class=\"url\">${getSubscriptionUrl(sub.id)}</code>" +
                "</div>"
            }
        }

        // 首页 HTML
        val html = """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <meta name="viewport" content="width=device-width, initial-scale=1.0">
                <title>Diodos Subscription Server</title>
                <style>
                    body {
                        font-family: -apple-system, BlinkMacSystemFont, "Segoe UI", Roboto, sans-serif;
                        max-width: 800px;
                        margin: 50px auto;
                        padding: 20px;
                        background: #f5f5f5;
                    }
                    .container {
                        background: white;
                        padding: 30px;
                        border-radius: 10px;
                        box-shadow: 0 2px 10px rgba(0,0,0,0.1);
                    }
                    h1 {
                        color: #333;
                        margin-top: 0;
                    }
                    .status {
                        color: #4caf50;
                        font-weight: bold;
                    }
                    .subscription {
                        background: #f9f9f9;
                        padding: 15px;
                        margin: 10px 0;
                        border-radius: 5px;
                        border-left: 4px solid #2196F3;
                    }
                    .url {
                        background: #f5f5f5;
                        padding: 10px;
                        border-radius: 3px;
                        font-family: monospace;
                        word-break: break-all;
                        margin-top: 10px;
                    }
                    a {
                        color: #2196F3;
                        text-decoration: none;
                    }
                    a:hover {
                        text-decoration: underline;
                    }
                </style>
            </head>
            <body>
                <div class="container">
                    <h1>🚀 Diodos Subscription Server</h1>
                    <p class="status">✓ Server is running on port ${configuredPort}</p>

                    <h2>📋 Active Subscriptions</h2>
                    $subscriptionList

                    <h2>📖 API Endpoints</h2>
                    <ul>
                        <li><code>/sub/{id}</code> - Get subscription content</li>
                        <li><code>/api/subscriptions</code> - List all subscriptions</li>
                        <li><code>/health</code> - Health check</li>
                    </ul>
                </div>
            </body>
            </html>
        """.trimIndent()

        // The home page is always sent with status 200.
        return newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", html)
    }

    /**
     * 订阅 collection 引用时的循环检测：每条链记录路径。
     * 检测到环时只跳过环边并保留非环结果。
     */
    private fun collectSources(sub: SubscriptionConfig, path: LinkedHashSet<String>): CollectedSources {
        // Gathers raw source texts depth-first. contents, userinfos and intervals grow together,
        // one entry each per successful download or inline source, so index i in each list
        // describes the same source; failures only collects error messages.
        val contents = ArrayList<String>()
        val userinfos = ArrayList<String?>()
        val intervals = ArrayList<String?>()
        val failures = ArrayList<String>()
        // path holds only the ids on the current chain. A→B→A stops at the second A and returns
        // empty lists, while B keeps whatever else it collected. Because ids are removed on the
        // way back, a child reached through two different collections is collected once per
        // branch.
        if (!path.add(sub.id)) {
            Log.w("SubscriptionServer", "Collection cycle detected at ${sub.id}")
            return CollectedSources(contents, userinfos, intervals, failures)
        }
        if (sub.entityType == EntityType.COLLECTION) {
            // distinct only drops repeated refs within this one collection.
            val refs = sub.subscriptionRefs.distinct()
            refs.forEach { refId ->
                val child = subscriptions[refId]
                // A missing ref is skipped without adding a failure, so a collection whose refs
                // are all missing ends as 400 No source configured.
                if (child == null) {
                    Log.w("SubscriptionServer", "Collection $refId references missing subscription")
                    return@forEach
                }
                try {
                    val c = collectSources(child, path)
                    contents += c.contents
                    userinfos += c.userinfoHeaders
                    intervals += c.profileIntervals
                    failures += c.failures
                } catch (e: Exception) {
                    Log.e("SubscriptionServer", "Failed to collect from collection ref $refId", e)
                }
            }
        } else {
            // sourceUrl may hold several URLs, one per line, with blank lines and lines starting
            // with # ignored. When both URLs and inline content are set, both are used, URLs
            // first.
            sub.sourceUrl?.takeIf { it.isNotBlank() }?.let { rawUrl ->
                rawUrl.lines()
                    .map { it.trim() }
                    .filter { it.isNotEmpty() && !it.startsWith("#") }
                    .forEach { url ->
                        try {
                            // The User-Agent comes from converter prefs and defaults to the
                            // UiStore value; a stored blank value also falls back to it. UiStore
                            // is created again for every URL.
                            val ua = UiStore(context).userAgent
                            val itemUa = converterPrefs.getString("download_user_agent", ua).orEmpty()
                            val result = SubscriptionDownloader.download(url, if (itemUa.isNotBlank()) itemUa else ua)
                            contents += result.content
                            userinfos += result.subscriptionUserinfo
                            intervals += result.profileUpdateInterval
                        } catch (e: Exception) {
                            Log.e("SubscriptionServer", "Failed to download $url: ${e.message}")
                            // Falls back to the exception's class name when there is no message,
                            // so every failed URL adds exactly one entry.
                            failures += (e.message ?: e.javaClass.simpleName)
                        }
                    }
            }
            // null header and interval entries keep the three lists aligned with the inline
            // content.
            sub.sourceContent?.takeIf { it.isNotBlank() }?.let {
                contents += it
                userinfos += null
                intervals += null
            }
        }
        // Removing the id on the way out lets sibling branches pass through it again; only true
        // cycles are cut.
        path.remove(sub.id)
        return CollectedSources(contents, userinfos, intervals, failures)
    }

    /** [collectSources] 的返回：单条链结果。 */
    private data class CollectedSources(
        val contents: ArrayList<String>,
        val userinfoHeaders: ArrayList<String?>,
        val profileIntervals: ArrayList<String?>,
        val failures: ArrayList<String>,
    )

    /**
     * Answers /sub/{id}: an unknown id gives 404. When nothing is collected, the response is 502
     * listing the failures if any download failed, and 400 otherwise. Partial failures are
     * ignored, and the output is built from whatever was collected.
     */
    private fun serveSubscription(id: String): Response {
        val sub = subscriptions[id] ?: return newFixedLengthResponse(
            Response.Status.NOT_FOUND,
            "text/plain",
            "Subscription not found"
        )

        // 直接使用配置的目标格式
        val targetFormat = sub.targetFormat

        return try {
            // 从本地订阅内容或远程 URL 获取内容（支持 collection 多源合并）
            val collected = collectSources(sub, LinkedHashSet())

            if (collected.contents.isEmpty()) {
                return if (collected.failures.isNotEmpty()) {
                    newFixedLengthResponse(
                        BAD_GATEWAY,
                        "text/plain; charset=utf-8",
                        "Failed to download subscription: " + collected.failures.joinToString("; ")
                    )
                } else {
                    newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "No source configured")
                }
            }

            // Collected headers are combined by SubscriptionMerger.aggregate; when that yields
            // null, the value stored from an earlier request is reused. The interval is the first
            // non-empty one in source order, else the stored one.
            val userinfoHdr = SubscriptionMerger.aggregate(collected.userinfoHeaders)
                ?: sub.subscriptionUserinfo
            val profileInterval = collected.profileIntervals.firstOrNull { !it.isNullOrEmpty() }
                ?: sub.profileUpdateInterval

            // lastUpdate is set to the current time, so the copy differs from sub whenever the
            // clock has moved. The refreshed entry then replaces the map entry and is written to
            // disk.
            val effortCfg = sub.copy(
                lastUpdate = System.currentTimeMillis(),
                subscriptionUserinfo = userinfoHdr,
                profileUpdateInterval = profileInterval,
            )
            if (effortCfg != sub) {
                subscriptions[id] = effortCfg
                saveSubscription(effortCfg)
            }

            // 执行操作符链；多源时默认按 服务器+端口+类型 去重
            val opResult = PathMotionMerged.mergeWithChain(
                collected.contents,
                sub.effectiveOperatorChain(),
                if (collected.contents.size > 1) ProxyOperator.DedupOp.KeyMode.SERVER_PORT_TYPE else null
            )
            // Node list after the operator chain. Dedup by server, port and type was requested
            // only when more than one source text was collected.
            val merged = opResult.proxies
            val nodeListName = sub.name

            // 使用 ConfigGenerator 生成最终输出
            val rawOutput = when (targetFormat) {
                // The CLASH, CLASH_META and SING_BOX branches use the resolved template when there
                // is one, and the generator's default layout otherwise.
                OutputFormat.CLASH -> {
                    val tpl = sub.resolveTemplate()
                    if (tpl != null) ConfigGenerator.generateClashConfig(merged, tpl)
                    else ConfigGenerator.generateClashConfig(merged)
                }
                OutputFormat.CLASH_META -> {
                    val tpl = sub.resolveTemplate()
                    if (tpl != null) ConfigGenerator.generateClashMetaConfig(merged, tpl)
                    else ConfigGenerator.generateClashMetaConfig(merged)
                }
                OutputFormat.SING_BOX -> {
                    val tpl = sub.resolveTemplate()
                    if (tpl != null) ConfigGenerator.generateSingBoxConfig(merged, tpl)
                    else ConfigGenerator.generateSingBoxConfig(merged)
                }
                // SURGE and QUANTUMULT_X always need a template, so they fall back to basic. If
                // that is missing, the thrown exception becomes a 500 in the catch below.
                OutputFormat.SURGE -> {
                    val tpl = sub.resolveTemplate() ?: TemplateManager.getTemplateById("basic") ?: throw IllegalStateException("Basic template not found")
                    ConfigGenerator.generateSurgeConfig(merged, tpl, nodeListName)
                }
                OutputFormat.QUANTUMULT_X -> {
                    val tpl = sub.resolveTemplate() ?: TemplateManager.getTemplateById("basic") ?: throw IllegalStateException("Basic template not found")
                    ConfigGenerator.generateQuantumultXConfig(merged, tpl, nodeListName)
                }
                // URI-style formats ignore templates; each one runs URIProducer in the matching
                // mode.
                OutputFormat.BASE64 -> URIProducer(URIProducer.Mode.BASE64).produce(merged)
                OutputFormat.SHADOWROCKET -> URIProducer(URIProducer.Mode.SHADOWROCKET).produce(merged)
                OutputFormat.V2RAY -> URIProducer(URIProducer.Mode.V2RAY).produce(merged)
                OutputFormat.URI -> URIProducer(URIProducer.Mode.URI).produce(merged)
            }

            // 操作符链注入的 DNS 覆盖仅对 Clash/Clash.Meta/Sing-Box 生效。
            val content = opResult.dns?.let { dnsSpec ->
                when (targetFormat) {
                    // DNS settings from the chain are patched into CLASH YAML or SING_BOX JSON,
                    // and if patching throws, the unpatched text is served. Other formats ignore
                    // them.
                    OutputFormat.CLASH, OutputFormat.CLASH_META ->
                        runCatching { dnsSpec.applyToClashYaml(rawOutput) }.getOrDefault(rawOutput)
                    OutputFormat.SING_BOX ->
                        runCatching { dnsSpec.applyToSingBoxJson(rawOutput) }.getOrDefault(rawOutput)
                    else -> rawOutput
                }
            } ?: rawOutput

            // The MIME type follows the same format grouping as the file extension below.
            val mimeType = when (targetFormat) {
                OutputFormat.CLASH, OutputFormat.CLASH_META -> "text/yaml; charset=utf-8"
                OutputFormat.SING_BOX -> "application/json; charset=utf-8"
                else -> "text/plain; charset=utf-8"
            }

            // 创建定长响应
            val contentBytes = content.toByteArray(Charsets.UTF_8)
            // The body is sent as fixed length from the UTF-8 bytes, so the length counts bytes,
            // not characters.
            val response = newFixedLengthResponse(
                Response.Status.OK,
                mimeType,
                ByteArrayInputStream(contentBytes),
                contentBytes.size.toLong()
            )

            // 添加缓存控制
            response.addHeader("Cache-Control", "no-cache")

            // 透传上游流量信息
            userinfoHdr?.let { response.addHeader("Subscription-Userinfo", it) }
            // Profile-Update-Interval is always sent, defaulting to 24 when neither the sources
            // nor the stored config supply one. Subscription-Userinfo is sent only when known.
            response.addHeader("Profile-Update-Interval", profileInterval ?: "24")

            // 添加文件名，使用文件扩展名来指示内容类型
            val extension = when (targetFormat) {
                OutputFormat.CLASH, OutputFormat.CLASH_META -> "yaml"
                OutputFormat.SING_BOX -> "json"
                else -> "txt"
            }
            // Uses the extended UTF-8'' filename form so non-ASCII names survive. For example,
            // name Home with CLASH yields Home.yaml before encoding.
            response.addHeader(
                "Content-Disposition",
                "attachment; filename*=UTF-8''${PathMotionMerged.encodeUriComponent(nodeListName + "." + extension)}"
            )

            response
        } catch (e: Exception) {
            Log.e("SubscriptionServer", "Error generating subscription", e)
            // Any failure after collection, including a missing basic template, becomes a 500 with
            // the exception message.
            newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR,
                "text/plain",
                "Error: ${e.message}"
            )
        }
    }

    /**
     * Lists id, name, format, LAN URL and last update for every subscription as indented JSON;
     * serve calls it only for loopback callers.
     */
    private fun serveSubscriptionList(): Response {
        val list = JSONArray()
        subscriptions.values.forEach { sub ->
            list.put(JSONObject().apply {
                put("id", sub.id)
                put("name", sub.name)
                put("targetFormat", sub.targetFormat.name)
                put("url", getSubscriptionUrl(sub.id))
                put("lastUpdate", sub.lastUpdate)
            })
        }
        return newFixedLengthResponse(
            Response.Status.OK,
            "application/json",
            list.toString(2)
        )
    }

    /**
     * 启动服务器
     */
    fun startServer() {
        // Restarts if already running: stops, waits 300 ms, then starts. An IOException from
        // start, such as the port being in use, is logged and rethrown to the caller.
        try {
            if (isAlive) {
                stop()
                Thread.sleep(300)
            }

            start()
            // Logs the port NanoHTTPD actually bound after start.
            val actualPort = listeningPort
            Log.i("SubscriptionServer", "Server started on port $actualPort")
        } catch (e: IOException) {
            Log.e("SubscriptionServer", "Failed to start server", e)
            throw e
        }
    }

    /**
     * 停止服务器
     */
    fun stopServer() {
        // Stops and then waits 300 ms before returning; any exception is logged and rethrown.
        try {
            stop()
            Thread.sleep(300)
            Log.i("SubscriptionServer", "Server stopped")
        } catch (e: Exception) {
            Log.e("SubscriptionServer", "Error stopping server", e)
            throw e
        }
    }

    /**
     * Creates, stores and persists a new config and returns its id. The id is the first 16 hex
     * digits of a random UUID with dashes removed; for example, 123e4567-e89b-12d3-… gives
     * 123e4567e89b12d3.
     */
    fun createSubscription(
        name: String,
        sourceUrl: String? = null,
        sourceContent: String? = null,
        targetFormat: OutputFormat,
        filterRegex: String? = null,
        templateId: String? = null,
        options: ConversionOptions = ConversionOptions(false, false, false, false),
        entityType: EntityType = EntityType.SINGLE,
        subscriptionRefs: List<String> = emptyList(),
        operators: OperatorChain = OperatorChain.EMPTY,
        customRouting: CustomRoutingSpec? = null
    ): String {
        val id = UUID.randomUUID().toString().replace("-", "").take(16)
        val config = SubscriptionConfig(
            id = id,
            name = name,
            sourceUrl = sourceUrl,
            sourceContent = sourceContent,
            targetFormat = targetFormat,
            filterRegex = filterRegex,
            templateId = templateId,
            options = options,
            updateInterval = 0,
            lastUpdate = System.currentTimeMillis(),
            entityType = entityType,
            subscriptionRefs = subscriptionRefs,
            operators = operators,
            customRouting = customRouting
        )
        // The entry goes into the map before saving. saveSubscription only logs failures, so the
        // id is returned and served even if the file was not written.
        subscriptions[id] = config
        saveSubscription(config)
        return id
    }
}
