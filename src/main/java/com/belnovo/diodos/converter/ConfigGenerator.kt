/*
 * Turns a list of parsed proxies, optionally shaped by a user ConfigTemplate, into the text of a
 * client configuration in one of several layouts: two YAML layouts, one JSON layout and two
 * INI-like section layouts. The YAML generators run the proxies through a producer, parse that
 * YAML back with loadProducedProxies, take the names with namesOf and pass them to
 * buildProxyGroups. The other generators go through resolveProxyGroups, which wraps
 * buildProxyGroups. Every template path then trims the template rules with filterValidRules
 * against surviving group names, proxy names and RESERVED_RULE_TARGETS, so no rule points at a
 * dropped group. The overloads without a template emit fixed defaults instead.
 */
package com.belnovo.diodos.converter

import android.util.Log
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import org.yaml.snakeyaml.representer.Representer

/**
 * Stateless holder of the generators; the only shared data are the two read-only tables below, so
 * calls may run in any order and from any thread.
 */
object ConfigGenerator {

    /**
     * Region group names paired with regex sources. The template-less generateClashMetaConfig
     * matches each source against every proxy name with find(), so a match anywhere in the name
     * counts, and a region appears only when at least one name matches. Matching is
     * case-sensitive, e.g. "hk-01" matches none of the first entry.
     */
    val META_REGION_GROUPS = listOf(
        "🇭🇰 香港节点" to "(港|HK|Hong Kong)",
        "🇨🇳 台湾节点" to "(台|TW|Taiwan)",
        "🇸🇬 狮城节点" to "(新加坡|坡|狮城|SG|Singapore)",
        "🇯🇵 日本节点" to "(日本|川日|东京|大阪|泉日|埼玉|沪日|深日|JP|Japan)",
        "🇺🇲 美国节点" to "(美|波特兰|达拉斯|俄勒冈|凤凰城|费利蒙|硅谷|拉斯维加斯|洛杉矶|圣何塞|圣克拉拉|西雅图|芝加哥|US|United States)",
        "🇰🇷 韩国节点" to "(KR|Korea|KOR|首尔|韩|韓)",
    )

    /**
     * Built-in rule targets that stay valid whichever groups or proxies survive; every template
     * generator adds these to its validTargets set before calling filterValidRules.
     */
    val RESERVED_RULE_TARGETS = setOf("DIRECT", "REJECT")

    /**
     * Resolves template groups to concrete member lists and returns them as ordered maps ready for
     * YAML output, in template order, with inactive groups left out. Members come from a regex
     * filter, from an explicit list where ALL_PROXIES expands to every proxy name, or from all
     * proxies when neither is given; an invalid filter regex throws PatternSyntaxException out of
     * this method. A fixed-point pass then prunes dangling references, so the result names only
     * proxies, other returned groups, or DIRECT/REJECT in any case.
     */
    fun buildProxyGroups(
        proxyGroups: List<ProxyGroup>,
        proxyNames: ArrayList<String>
    ): List<Map<String, Any?>> {
        // Mutable proxy group used during filter/member expansion passes
        data class GroupBuilder(
            val template: ProxyGroup,
            val proxies: ArrayList<String>,
            var active: Boolean = true
        )

        // Same contents as RESERVED_RULE_TARGETS; members are compared after uppercase(), so
        // "direct" or "Reject" also survive pruning.
        val reservedTargets = setOf("DIRECT", "REJECT")
        val builders = ArrayList<GroupBuilder>()

        for (group in proxyGroups) {
            /**
             * The filter takes precedence over explicit proxies, so a group with both uses only
             * the regex; because of isNullOrEmpty, an empty filter string falls through to the
             * explicit list. Example: filter "HK" over ["HK 01", "US 01"] yields ["HK 01"].
             */
            val matched = when {
                !group.filter.isNullOrEmpty() -> {
                    val pattern = Pattern.compile(group.filter)
                    proxyNames.filter { pattern.matcher(it).find() }
                }
                group.proxies.isNotEmpty() -> {
                    val explicit = ArrayList<String>()
                    for (p in group.proxies) {
                        // ALL_PROXIES is matched exactly and case-sensitively and may sit beside
                        // other names; duplicates it creates are removed by distinct() in the
                        // pruning pass. Other names are kept as written and validated later.
                        if (p == "ALL_PROXIES") explicit.addAll(proxyNames) else explicit.add(p)
                    }
                    explicit
                }
                else -> proxyNames
            }
            /**
             * A group whose matching left nothing is never built, so its name is absent from
             * activeNames and any group listing it loses that member in the first pruning pass.
             */
            if (matched.isNotEmpty()) {
                builders.add(GroupBuilder(group, ArrayList(matched)))
            }
        }

        // With no candidate groups there is nothing to prune or emit.
        if (builders.isEmpty()) return emptyList()

        // Drop members that point at unknown names or deactivated groups until nothing changes
        var changed: Boolean
        // Each pass snapshots the active names first, so a group deactivated during a pass still
        // counts as a valid member until the next pass; the loop repeats until a pass neither
        // trims nor deactivates anything. Example: A=["X"] with X unknown and B=["A","HK 01"]:
        // pass one empties and deactivates A, pass two drops A from B leaving ["HK 01"], pass
        // three changes nothing. It ends because every change only shrinks a list or switches a
        // group off.
        do {
            changed = false
            val activeNames = builders.filter { it.active }.map { it.template.name }.toSet()
            for (builder in builders) {
                if (!builder.active) continue
                // A member survives when it is a proxy name, an active group name or a reserved
                // target in any case; distinct() also collapses duplicates, and any shortening of
                // the list counts as a change.
                val filtered = builder.proxies.filter {
                    it in proxyNames || it in activeNames || it.uppercase() in reservedTargets
                }.distinct()
                if (filtered.size != builder.proxies.size) {
                    builder.proxies.clear()
                    builder.proxies.addAll(filtered)
                    changed = true
                }
                // An emptied group is switched off rather than removed, which keeps builders in
                // template order for the output.
                if (builder.proxies.isEmpty()) {
                    builder.active = false
                    changed = true
                }
            }
        } while (changed)

        // mutableMapOf keeps insertion order, so each dumped group lists name, type and proxies
        // first.
        return builders.filter { it.active }.map { builder ->
            val group = builder.template
            mutableMapOf<String, Any?>().apply {
                put("name", group.name)
                put("type", group.type)
                put("proxies", builder.proxies.toList())
                if (!group.icon.isNullOrEmpty()) put("icon", group.icon)
                // url and interval are emitted only for the three testing types; a null url is
                // left out while interval is always written for them. tolerance is written only
                // for url-test and strategy only for load-balance, even when the template sets
                // them on another type.
                if (group.type in listOf("url-test", "fallback", "load-balance")) {
                    group.url?.let { put("url", it) }
                    put("interval", group.interval)
                }
                group.tolerance?.let { if (group.type == "url-test") put("tolerance", it) }
                group.strategy?.let { if (group.type == "load-balance") put("strategy", it) }
            }
        }
    }

    /**
     * Keeps each rule whose target, read from the comma-separated rule line, is in validTargets
     * ignoring case, and also keeps rules whose target cannot be found. Order is preserved, and an
     * empty input list is returned as is.
     */
    fun filterValidRules(rules: List<String>, validTargets: Set<String>): List<String> {
        // Nothing to filter for an empty rule list
        if (rules.isEmpty()) return rules

        // Expand validTargets to handle potential case mismatches
        val expandedTargets = validTargets.toMutableSet()
        // Adding the uppercased names and also testing target.uppercase() lets the match ignore
        // case: a group "Proxy" adds "PROXY", so a rule target "proxy" passes via its uppercased
        // form.
        expandedTargets.addAll(validTargets.map { it.uppercase() })

        // The rule type is the text before the first comma, trimmed and uppercased, so "or" and
        // "OR" both take the logical branch.
        return rules.filter { rule ->
            val ruleType = rule.substringBefore(",").trim().uppercase()

            val target = when (ruleType) {
                "OR", "AND", "NOT" -> {
                    // Logical rules wrap sub-rules in parentheses.
                    // Just check the target after the last ")", ignore sub-rules
                    var ruleToParse = rule
                    // Sub-rules contain commas, so the target is read only from what follows the
                    // last closing parenthesis. Example:
                    // "AND,((DOMAIN,a.com),(NETWORK,UDP)),Group" leaves ",Group", whose first
                    // non-empty field is "Group". With no parenthesis the whole rule is split and
                    // its first field becomes the target.
                    val closeParenIndex = ruleToParse.lastIndexOf(")")
                    if (closeParenIndex != -1) {
                        ruleToParse = ruleToParse.substring(closeParenIndex + 1)
                    }
                    val trailingParts = ruleToParse.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                    trailingParts.firstOrNull()
                }
                else -> {
                    // MATCH and FINAL carry the target in the second field, all other types in the
                    // third, so a trailing option as in "GEOIP,CN,DIRECT,no-resolve" does not
                    // disturb the read. A rule with too few fields, such as "DOMAIN,a.com", yields
                    // null and is kept by the final check.
                    val parts = rule.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                    if (parts.firstOrNull()?.uppercase() == "MATCH" || parts.firstOrNull()?.uppercase() == "FINAL") {
                        parts.getOrNull(1)
                    } else {
                        parts.getOrNull(2)
                    }
                }
            }

            // Be lenient: keep rule if target is valid OR if target is null
            target == null || expandedTargets.contains(target) || expandedTargets.contains(target.uppercase())
        }
    }

    /**
     * Generate Clash config from user's custom template
     */
    fun generateClashConfig(proxies: ArrayList<Proxy>, template: ConfigTemplate): String {
        // Each scalar setting falls back to a built-in default when advancedConfig or the field is
        // null, and the controller entry is fixed. The map keeps insertion order, which becomes
        // the key order of the dumped YAML.
        val config = mutableMapOf<String, Any>()

        // Advanced config
        val advancedConfig = template.advancedConfig
        config["port"] = advancedConfig?.port ?: 7890
        config["socks-port"] = advancedConfig?.socksPort ?: 7891
        config["allow-lan"] = advancedConfig?.allowLan ?: false
        config["mode"] = advancedConfig?.mode ?: "rule"
        config["log-level"] = advancedConfig?.logLevel ?: "info"
        config["external-controller"] = "127.0.0.1:9090"

        // DNS config
        template.dnsConfig?.let { dns ->
            if (dns.enable) {
                // The dns section is written only when the template has a dns config with enable
                // set; listen is fixed, the rest is copied from the template, and linkedMapOf
                // keeps this order.
                config["dns"] = linkedMapOf(
                    "enable" to true,
                    "listen" to "0.0.0.0:53",
                    "enhanced-mode" to dns.enhancedMode,
                    "fake-ip-range" to dns.fakeIpRange,
                    "nameserver" to dns.nameserver,
                    "fallback" to dns.fallback
                )
            }
        }

        // Parse proxies
        val proxiesYaml = ClashProducer().produce(proxies)
        // Proxies are produced as YAML text and parsed back into maps, so the emitted entries and
        // the names used for groups and rules are exactly what the producer wrote; a root that is
        // not a map, or one without a proxies list, gives an empty list.
        val proxiesList = loadProducedProxies(proxiesYaml)
        config["proxies"] = proxiesList
        val proxyNames = namesOf(proxiesList)

        // Groups are built from the produced names, so a member naming a proxy the producer left
        // out is pruned.
        val proxyGroupsList = buildProxyGroups(template.proxyGroups, proxyNames)
        val actualProxyGroupNames = proxyGroupsList.mapNotNull { it["name"] as? String }

        config["proxy-groups"] = proxyGroupsList

        // Rules may only target the emitted proxy groups, proxies or built-in targets
        val validTargets = (actualProxyGroupNames + proxyNames + RESERVED_RULE_TARGETS).toSet()
        config["rules"] = filterValidRules(template.rules, validTargets)

        // Block style with a two-space indent writes nested maps and lists on separate lines
        // instead of inline flow.
        val options = DumperOptions()
        options.defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
        options.isPrettyFlow = true
        options.indent = 2
        return Yaml(options).dump(config)
    }

    /**
     * Generate Clash Meta config from user's custom template
     */
    fun generateClashMetaConfig(proxies: ArrayList<Proxy>, template: ConfigTemplate): String {
        // Follows the same flow as the template overload above, but with the mixed port and extra
        // switches: ipv6, unified-delay, tcp-concurrent and geodata-mode default to true, while
        // geo-auto-update is fixed to false and geo-update-interval to 24.
        val config = mutableMapOf<String, Any>()

        // Advanced config
        val advancedConfig = template.advancedConfig
        config["mixed-port"] = advancedConfig?.mixedPort ?: 7890
        config["allow-lan"] = advancedConfig?.allowLan ?: false
        config["mode"] = advancedConfig?.mode ?: "rule"
        config["log-level"] = advancedConfig?.logLevel ?: "info"
        config["external-controller"] = "127.0.0.1:9090"
        config["ipv6"] = advancedConfig?.ipv6 ?: true
        config["unified-delay"] = advancedConfig?.unifiedDelay ?: true
        config["tcp-concurrent"] = advancedConfig?.tcpConcurrent ?: true
        config["geodata-mode"] = advancedConfig?.geodataMode ?: true
        config["geo-auto-update"] = false
        config["geo-update-interval"] = 24

        // DNS config
        template.dnsConfig?.let { dns ->
            if (dns.enable) {
                // Extends the dns map with ipv6 and a fixed fake-ip-filter list; mutableMapOf
                // keeps the order, so fallback-filter, when present, is written last.
                config["dns"] = mutableMapOf<String, Any?>(
                    "enable" to true,
                    "listen" to "0.0.0.0:53",
                    "ipv6" to dns.ipv6,
                    "enhanced-mode" to dns.enhancedMode,
                    "fake-ip-range" to dns.fakeIpRange,
                    "fake-ip-filter" to listOf("*.lan", "localhost.ptlogin2.qq.com"),
                    "nameserver" to dns.nameserver,
                    "fallback" to dns.fallback
                ).apply {
                    // fallback-filter is added only when the template defines one, with its three
                    // fields copied unchanged.
                    dns.fallbackFilter?.let { ff ->
                        put("fallback-filter", linkedMapOf(
                            "geoip" to ff.geoip,
                            "geoip-code" to ff.geoipCode,
                            "ipcidr" to ff.ipcidr
                        ))
                    }
                }
            }
        }

        // Parse proxies
        val proxiesYaml = ClashMetaProducer().produce(proxies)
        val proxiesList = loadProducedProxies(proxiesYaml)
        config["proxies"] = proxiesList
        val proxyNames = namesOf(proxiesList)

        // Groups dropped by buildProxyGroups do not appear in actualProxyGroupNames, which is what
        // removes their rules below.
        val proxyGroupsList = buildProxyGroups(template.proxyGroups, proxyNames)
        val actualProxyGroupNames = proxyGroupsList.mapNotNull { it["name"] as? String }

        config["proxy-groups"] = proxyGroupsList

        // Filter rules: keep rules with targets in valid set, but also keep rules with DIRECT/REJECT
        val validTargets = (actualProxyGroupNames + proxyNames + RESERVED_RULE_TARGETS).toSet()
        // Example: with the only group "Auto" and rules ["MATCH,Auto", "DOMAIN,x.com,Old"], only
        // the MATCH rule survives unless Old is a proxy name.
        config["rules"] = filterValidRules(template.rules, validTargets)

        val options = DumperOptions()
        options.defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
        options.isPrettyFlow = true
        options.indent = 2
        return Yaml(options).dump(config)
    }

    /**
     * Generate simple Clash config with built-in defaults
     */
    fun generateClashConfig(proxies: ArrayList<Proxy>): String {
        // Built-in variant: every setting is fixed and the dns section is always on. The groups
        // and rules below refer to each other by name, so renaming a group means changing every
        // list and rule that mentions it.
        val config = mutableMapOf<String, Any>()
        
        // Basic settings
        config["port"] = 7890
        config["socks-port"] = 7891
        config["allow-lan"] = false
        config["mode"] = "rule"
        config["log-level"] = "info"
        config["external-controller"] = "127.0.0.1:9090"
        config["dns"] = mapOf(
            "enable" to true,
            "listen" to "0.0.0.0:53",
            "enhanced-mode" to "fake-ip",
            "fake-ip-range" to "198.18.0.1/16",
            "nameserver" to listOf("223.5.5.5", "119.29.29.29"),
            "fallback" to listOf("8.8.8.8", "1.1.1.1")
        )
        
        // Convert proxies to Clash format
        val proxyYamlString = ClashProducer().produce(proxies)

        // Parsing back yields the proxy maps and their names; the names are appended to the select
        // group after its fixed entries and fill the url-test group.
        val proxiesData = loadProducedProxies(proxyYamlString)
        val proxyNames = namesOf(proxiesData)

        // An empty list is only logged; generation continues, leaving the url-test group with an
        // empty proxies list.
        if (proxiesData.isEmpty()) {
            Log.e("ConfigGenerator", "WARNING: Proxies list is empty after parsing!")
            Log.e("ConfigGenerator", "Produced YAML length: ${proxyYamlString.length}")
        }

        config["proxies"] = proxiesData
        
        // Proxy groups
        config["proxy-groups"] = listOf(
            mapOf(
                "name" to "🚀 节点选择",
                "type" to "select",
                "proxies" to listOf("♻️ 自动选择", "DIRECT") + proxyNames
            ),
            mapOf(
                "name" to "♻️ 自动选择",
                "type" to "url-test",
                "proxies" to proxyNames,
                "url" to "http://www.gstatic.com/generate_204",
                "interval" to 300
            ),
            mapOf(
                "name" to "🎯 全球直连",
                "type" to "select",
                "proxies" to listOf("DIRECT", "🚀 节点选择")
            ),
            mapOf(
                "name" to "🛑 广告拦截",
                "type" to "select",
                "proxies" to listOf("REJECT", "DIRECT")
            ),
            mapOf(
                "name" to "🐟 漏网之鱼",
                "type" to "select",
                "proxies" to listOf("🚀 节点选择", "🎯 全球直连", "DIRECT")
            )
        )
        
        // Rules
        config["rules"] = listOf(
            "DOMAIN-SUFFIX,googleapis.cn,🎯 全球直连",
            "DOMAIN-SUFFIX,google.cn,🎯 全球直连",
            "DOMAIN-SUFFIX,local,DIRECT",
            "IP-CIDR,127.0.0.0/8,DIRECT",
            "IP-CIDR,172.16.0.0/12,DIRECT",
            "IP-CIDR,192.168.0.0/16,DIRECT",
            "IP-CIDR,10.0.0.0/8,DIRECT",
            "IP-CIDR,100.64.0.0/10,DIRECT",
            "GEOIP,CN,🎯 全球直连",
            "MATCH,🐟 漏网之鱼"
        )
        
        // Uses the same dump settings as the template overloads, with a new Yaml instance built on
        // each call.
        val options = DumperOptions()
        options.defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
        options.isPrettyFlow = true
        options.indent = 2
        val yamlLoader = Yaml(options)
        return yamlLoader.dump(config)
    }
    
    /**
     * Generate Clash Meta (Mihomo) config
     */
    fun generateClashMetaConfig(proxies: ArrayList<Proxy>): String {
        // Built-in variant with fixed switches and an always-on dns section that includes a
        // fallback-filter. Unlike the plain default, it adds region url-test groups derived from
        // the proxy names.
        val config = mutableMapOf<String, Any>()
        
        // Clash Meta specific settings
        config["mixed-port"] = 7890
        config["allow-lan"] = false
        config["mode"] = "rule"
        config["log-level"] = "info"
        config["external-controller"] = "127.0.0.1:9090"
        config["ipv6"] = true
        config["unified-delay"] = true
        config["tcp-concurrent"] = true
        config["geodata-mode"] = true
        config["geo-auto-update"] = false
        config["geo-update-interval"] = 24
        
        // Enhanced DNS (Clash Meta style)
        config["dns"] = linkedMapOf(
            "enable" to true,
            "listen" to "0.0.0.0:53",
            "ipv6" to true,
            "enhanced-mode" to "fake-ip",
            "fake-ip-range" to "198.18.0.1/16",
            "fake-ip-filter" to listOf("*.lan", "localhost.ptlogin2.qq.com"),
            "nameserver" to listOf(
                "https://223.5.5.5/dns-query",
                "https://1.12.12.12/dns-query"
            ),
            "fallback" to listOf(
                "https://1.1.1.1/dns-query",
                "https://8.8.8.8/dns-query"
            ),
            "fallback-filter" to linkedMapOf(
                "geoip" to true,
                "geoip-code" to "CN",
                "ipcidr" to listOf("240.0.0.0/4")
            )
        )
        
        // Convert proxies to Clash Meta format
        val proxyYamlString = ClashMetaProducer().produce(proxies)
        // These names drive both the region groups and the catch-all member lists below.
        val proxiesData = loadProducedProxies(proxyYamlString)
        val proxyNames = namesOf(proxiesData)
        
        config["proxies"] = proxiesData
        
        // Clash Meta proxy groups with region-based groups
        val regionGroups = META_REGION_GROUPS.mapNotNull { (name, pattern) ->
            val regionProxies = proxyNames.filter { Pattern.compile(pattern).matcher(it).find() }
            // mapNotNull drops regions with no matching proxy, so only populated region groups are
            // emitted and listed in the selector. Example: names ["HK 01", "US 02"] produce two
            // region groups in META_REGION_GROUPS order; a name matching several patterns lands in
            // several regions.
            if (regionProxies.isEmpty()) null else {
                linkedMapOf(
                    "name" to name,
                    "type" to "url-test",
                    "proxies" to regionProxies,
                    "url" to "http://www.gstatic.com/generate_204",
                    "interval" to 300
                )
            }
        }
        
        // Output order is the selector, the auto group, the region groups, then the fixed direct,
        // reject and catch-all groups; the selector's members follow the same order, with DIRECT
        // and every proxy appended. The rules below name only fixed groups, so they stay valid
        // whichever regions appear.
        config["proxy-groups"] = listOf(
            linkedMapOf(
                "name" to "🚀 节点选择",
                "type" to "select",
                "proxies" to listOf("♻️ 自动选择") + regionGroups.map { it["name"] as String } + listOf("DIRECT") + proxyNames
            ),
            linkedMapOf(
                "name" to "♻️ 自动选择",
                "type" to "url-test",
                "proxies" to proxyNames,
                "url" to "http://www.gstatic.com/generate_204",
                "interval" to 300,
                "tolerance" to 50
            )
        ) + regionGroups + listOf(
            linkedMapOf(
                "name" to "🎯 全球直连",
                "type" to "select",
                "proxies" to listOf("DIRECT", "🚀 节点选择")
            ),
            linkedMapOf(
                "name" to "🛑 广告拦截",
                "type" to "select",
                "proxies" to listOf("REJECT", "DIRECT")
            ),
            linkedMapOf(
                "name" to "🐟 漏网之鱼",
                "type" to "select",
                "proxies" to listOf("🚀 节点选择", "🎯 全球直连", "DIRECT")
            )
        )
        
        // Clash Meta enhanced rules
        config["rules"] = listOf(
            "GEOIP,LAN,DIRECT,no-resolve",
            "GEOIP,CN,🎯 全球直连",
            "MATCH,🐟 漏网之鱼"
        )
        
        val options = DumperOptions()
        options.defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
        options.isPrettyFlow = true
        options.indent = 2
        val yamlLoader = Yaml(options)
        return yamlLoader.dump(config)
    }
    
    /**
     * Generate Quantumult X config from template
     */
    fun generateQuantumultXConfig(
        proxies: ArrayList<Proxy>,
        template: ConfigTemplate,
        sourceUrl: String? = null
    ): String {
        // The header comment uses sourceUrl when given, otherwise the template name.
        val subscriptionUrl = sourceUrl ?: template.name

        // Keep only proxies that can be converted to Quantumult X format
        val qxProxies = proxies.filter {
            // Proxies whose conversion returns null are left out, so their names take no part in
            // group resolution or rule filtering; conversion runs again when the server section is
            // written.
            URIProducer.convert(it.sanitizeForOutput()) != null
        }
        val proxyNames = qxProxies.mapTo(ArrayList()) { it.name }

        // Groups are resolved against convertible names only; groups left empty are dropped, and
        // their names are absent from validTargets, so rules aimed at them are removed.
        val resolvedGroups = resolveProxyGroups(template.proxyGroups, proxyNames)
        val groupNames = resolvedGroups.map { it.name }
        val validTargets = (groupNames + proxyNames + RESERVED_RULE_TARGETS).toSet()
        val validRules = filterValidRules(template.rules, validTargets)

        val builder = StringBuilder()

        // Sections are appended in a fixed order, each header preceded by a blank line; the
        // general and dns entries are fixed text.
        builder.append("# $subscriptionUrl")
        builder.append("\n\n[general]")
        builder.append("\ndns_exclusion_list=*.cmpassport.com, *.jegotrip.com.cn, *.icitymobile.mobi, id6.me")
        builder.append("\ngeo_location_checker=http://ip-api.com/json/?lang=zh-CN, https://raw.githubusercontent.com/KOP-XIAO/QuantumultX/master/Scripts/IP_API.js")
        builder.append("\nresource_parser_url=https://raw.githubusercontent.com/KOP-XIAO/QuantumultX/master/Scripts/resource-parser.js")
        
        builder.append("\n\n[dns]")
        builder.append("\nserver=223.5.5.5")
        builder.append("\nserver=119.29.29.29")
        builder.append("\nserver=8.8.8.8")
        
        builder.append("\n\n[policy]\n")
        // Each testing type maps to its counterpart and anything else becomes static; a policy
        // line is type=name followed by its members, joined with commas.
        resolvedGroups.forEach { group ->
            val groupType = when (group.type) {
                "url-test" -> "url-latency-benchmark"
                "fallback" -> "available"
                "load-balance" -> "round-robin"
                else -> "static"
            }

            val parts = mutableListOf<String>()
            parts.add("$groupType=${group.name}")

            // Resolved groups arrive with filter cleared and their members in proxies, so the
            // explicit branch supplies the list; DIRECT and REJECT, in upper or lower case, are
            // written lowercase. Example: url-test group Auto with ["HK 01", "DIRECT"] and
            // interval 300 becomes "url-latency-benchmark=Auto, HK 01, direct,
            // check-interval=300".
            val members = when {
                group.filter != null -> {
                    val pattern = Pattern.compile(group.filter)
                    proxyNames.filter { pattern.matcher(it).find() }
                }

                group.proxies.isNotEmpty() -> {
                    val explicit = ArrayList<String>()
                    for (proxyName in group.proxies) {
                        when {
                            proxyName in listOf("DIRECT", "REJECT", "direct", "reject") -> explicit.add(proxyName.lowercase())
                            proxyName == "ALL_PROXIES" -> explicit.addAll(proxyNames)
                            else -> explicit.add(proxyName)
                        }
                    }
                    explicit
                }

                else -> proxyNames
            }
            // A group with no members produces no policy line at all.
            if (members.isEmpty()) return@forEach
            parts.addAll(members)

            // check-interval is added only for the latency and availability types; round-robin and
            // static lines carry none.
            if (groupType in listOf("url-latency-benchmark", "available")) {
                parts.add("check-interval=${group.interval}")
            }

            builder.append(parts.joinToString(", "))
            builder.append('\n')
        }
        
        builder.append("\n[server_local]\n")
        val qxProxyLines = mutableListOf<String>()
        qxProxies.forEach { proxy ->
            val qxUri = URIProducer.convert(proxy.sanitizeForOutput())
            if (qxUri != null) {
                qxProxyLines.add(qxUri)
            }
        }
        // Adding the header and then taking the text after it leaves just the server lines joined
        // by newlines; the header itself was already appended above.
        val serverSection = "[server_local]\n" + qxProxyLines.joinToString("\n")
        builder.append(serverSection.substringAfter("[server_local]\n"))
        
        builder.append("\n\n[filter_local]\n")
        // Each surviving rule is rewritten field by field; a rule with fewer than two
        // comma-separated fields is copied as is.
        validRules.forEach { rule ->
            val parts = rule.split(",")
            if (parts.size < 2) {
                builder.append(rule)
                builder.append('\n')
                return@forEach
            }
            val type = parts[0].trim()
            val value = parts[1].trim()
            // MATCH and FINAL take their target from the second field and other types from the
            // third, defaulting to PROXY when it is absent. The type is compared case-sensitively
            // here, unlike in filterValidRules.
            val target = when {
                type == "MATCH" || type == "FINAL" -> parts.getOrNull(1)?.trim() ?: "PROXY"
                else -> parts.getOrNull(2)?.trim() ?: "PROXY"
            }
            
            // Only DIRECT and REJECT, in any case, are lowercased; other targets keep their
            // spelling. Example: "DOMAIN-SUFFIX,example.com,DIRECT" becomes "HOST-SUFFIX,
            // example.com, direct", and "MATCH,Final" becomes "FINAL, Final".
            val qxTarget = when(target.uppercase()) {
                "DIRECT" -> "direct"
                "REJECT" -> "reject"
                else -> target // Proxy group name is used as is
            }
            
            // Unknown rule types are passed through unchanged
            val ruleLine = when (type) {
                "DOMAIN" -> "HOST, $value, $qxTarget"
                "DOMAIN-SUFFIX" -> "HOST-SUFFIX, $value, $qxTarget"
                "DOMAIN-KEYWORD" -> "HOST-KEYWORD, $value, $qxTarget"
                "IP-CIDR" -> "IP-CIDR, $value, $qxTarget"
                "IP-CIDR6" -> "IP6-CIDR, $value, $qxTarget"
                "GEOIP" -> "GEOIP, $value, $qxTarget"
                "MATCH", "FINAL" -> "FINAL, $qxTarget"
                else -> rule
            }

            builder.append(ruleLine)
            builder.append('\n')
        }
        
        return builder.toString()
    }

    /**
     * Generate sing-box config from user's custom template
     */
    fun generateSingBoxConfig(proxies: ArrayList<Proxy>, template: ConfigTemplate): String {
        // Builds the JSON document as nested org.json objects in the order log, dns, inbounds,
        // outbounds with groups first, then route; the log level comes from the template and
        // defaults to info.
        val config = JSONObject()

        // Log config
        val advancedConfig = template.advancedConfig
        val logConfig = JSONObject()
        logConfig.put("level", advancedConfig?.logLevel ?: "info")
        logConfig.put("timestamp", true)
        config.put("log", logConfig)

        // DNS config with a local and a remote server
        val dnsConfig = JSONObject()
        val dnsServers = JSONArray()

        // The local server takes the first nameserver; the remote one prefers the first fallback,
        // then the second nameserver, then a built-in default. Example: nameserver [a, b] with an
        // empty fallback gives local a and remote b.
        val localNameserver = template.dnsConfig?.nameserver?.firstOrNull() ?: "223.5.5.5"
        val remoteNameserver = template.dnsConfig?.fallback?.firstOrNull()
            ?: template.dnsConfig?.nameserver?.getOrNull(1)
            ?: "tls://8.8.8.8"

        // Local DNS server, reached directly
        dnsServers.put(JSONObject().apply {
            put("tag", "local")
            put("address", localNameserver)
            // Lookups by the local server go out through the outbound tagged direct, which is
            // appended to the outbound list further down.
            put("detour", "direct")
        })

        // Remote DNS server
        dnsServers.put(JSONObject().apply {
            put("tag", "remote")
            put("address", remoteNameserver)
        })

        dnsConfig.put("servers", dnsServers)

        // Add DNS rules for domain-specific routing
        val dnsRules = JSONArray()
        
        // Route geosite:cn lookups to the local DNS server
        dnsRules.put(JSONObject().apply {
            // This is the only dns rule written, the same one the template-less overload uses.
            put("geosite", "cn")
            put("server", "local")
        })
        
        dnsConfig.put("rules", dnsRules)
        config.put("dns", dnsConfig)

        // Inbounds (local mixed proxy)
        val inbounds = JSONArray()
        val mixedInbound = JSONObject().apply {
            put("type", "mixed")
            put("tag", "mixed-in")
            put("listen", "127.0.0.1")
            // The port comes from the advanced port setting, not mixedPort, defaults to 7890, and
            // the inbound listens on loopback only.
            put("listen_port", advancedConfig?.port ?: 7890)
        }
        inbounds.put(mixedInbound)
        config.put("inbounds", inbounds)

        // Convert each proxy into an outbound
        val outboundList = JSONArray()
        // Each proxy is sanitized and converted on its own; a null result or any exception skips
        // just that proxy, so one bad entry cannot abort the whole config.
        for (proxy in proxies) {
            try {
                val sanitizedProxy = proxy.sanitizeForOutput()
                val outbound =
                    URIProducer.convertProxy(sanitizedProxy)?.cleanValue()

                if (outbound != null) {
                    outboundList.put(outbound)
                }
            } catch (e: Exception) {
                // Skip proxies that can't be serialized
            }
        }

        // Round-trip the outbounds through JSON text
        val outboundsWrapperData = JSONObject()
        outboundsWrapperData.put("outbounds", outboundList)
        // Serializing and reparsing gives a fresh array whose entries read back as JSONObjects,
        // which the getJSONObject and getString calls below depend on.
        val generatedOutboundJSON = outboundsWrapperData.toString(2)

        val generatedOutboundList = JSONObject(generatedOutboundJSON).getJSONArray("outbounds")

        // Built-in outbound types
        val sysOutboundTypeList = listOf("direct", "block", "dns")

        // Append built-in outbounds (direct, block, dns)
        val directOut = JSONObject().apply {
            put("type", "direct")
            put("tag", "direct")
        }
        // The three built-in outbounds follow the proxies; their types are the ones excluded when
        // proxy tags are collected.
        generatedOutboundList.put(directOut)

        val blockOut = JSONObject().apply {
            put("type", "block")
            put("tag", "block")
        }
        generatedOutboundList.put(blockOut)

        val dnsOut = JSONObject().apply {
            put("type", "dns")
            put("tag", "dns-out")
        }
        generatedOutboundList.put(dnsOut)

        // Collect proxy tags for resolveProxyGroups (filter out built-in outbound types)
        val proxyTags = ArrayList<String>()
        // Tags are taken from every non-built-in outbound; getString throws JSONException when an
        // outbound has no type or tag.
        for (index in 0 until generatedOutboundList.length()) {
            val outboundItem = generatedOutboundList.getJSONObject(index)
            if (outboundItem.getString("type") !in sysOutboundTypeList) {
                proxyTags.add(outboundItem.getString("tag"))
            }
        }

        // Resolve proxy groups against the proxy tags
        val resolvedGroups = resolveProxyGroups(template.proxyGroups, proxyTags)

        val finalOutboundList = JSONArray()

        // Add proxy groups to the beginning of the list
        for (proxyGroup in resolvedGroups) {
            val outboundGroup = JSONObject()
            // All three testing types map to urltest and everything else to selector, so the
            // difference between them is not kept in this output.
            val groupType = when (proxyGroup.type) {
                "url-test", "fallback", "load-balance" -> "urltest"
                else -> "selector"
            }
            outboundGroup.put("type", groupType)
            outboundGroup.put("tag", proxyGroup.name)

            // Add group members - use the already computed candidates from resolveProxyGroups
            val groupMemberList = when {
                // Members come from the resolved proxies list, since resolveProxyGroups clears
                // filter; uppercase DIRECT and REJECT are renamed to the built-in tags direct and
                // block. Example: ["HK 01", "REJECT"] becomes ["HK 01", "block"].
                proxyGroup.filter != null -> {
                    val pattern = Pattern.compile(proxyGroup.filter)
                    proxyTags.filter { pattern.matcher(it).find() }
                }

                proxyGroup.proxies.isNotEmpty() -> {
                    proxyGroup.proxies.map { proxyName ->
                        when (proxyName) {
                            "DIRECT" -> "direct"
                            "REJECT" -> "block"
                            else -> proxyName
                        }
                    }
                }

                else -> proxyTags
            }

            outboundGroup.put("outbounds", JSONArray(groupMemberList))

            // Add urltest specific fields
            if (groupType == "urltest") {
                // JSONObject.put with a null url removes the key, so a group without url gets
                // none; interval becomes a duration string, e.g. 300 becomes "300s". tolerance is
                // written for all three testing types here.
                outboundGroup.put("url", proxyGroup.url)
                outboundGroup.put("interval", "${proxyGroup.interval}s")
                proxyGroup.tolerance?.let {
                    outboundGroup.put("tolerance", it)
                }
            }

            // Groups go into the final list before any proxy or built-in outbound, in resolved
            // order.
            finalOutboundList.put(outboundGroup)
        }

        // Append the generated proxy list + built-in ones
        for (index in 0 until generatedOutboundList.length()) {
            val outboundItem = generatedOutboundList[index] as JSONObject
            finalOutboundList.put(outboundItem)
        }

        config.put("outbounds", finalOutboundList)

        // validTargets holds every outbound tag, including direct, block and dns-out, plus the
        // group names and DIRECT/REJECT, so rules may also target a single proxy tag.
        val validTargets = mutableSetOf<String>()
        for (index in 0 until finalOutboundList.length()) {
            val outItem = finalOutboundList.optJSONObject(index)
            val tag = outItem?.optString("tag")
            if (!tag.isNullOrEmpty()) {
                validTargets.add(tag)
            }
        }
        validTargets.addAll(resolvedGroups.map { it.name })
        validTargets.addAll(RESERVED_RULE_TARGETS)

        val validRules = filterValidRules(template.rules, validTargets)

        val route = JSONObject()
        val routeRules = JSONArray()

        // Protocol:dns进入dns出站
        val dnsProtocolRule = JSONObject().apply {
            put("protocol", "dns")
            put("outbound", "dns-out")
        }
        // The dns protocol rule is placed first, ahead of all converted template rules.
        routeRules.put(dnsProtocolRule)

        // Parse rules
        validRules.forEach { ruleText ->
            val parts = ruleText.split(",").map { it.trim() }
            // A rule needs at least a type and a value; the target is the third field, with DIRECT
            // and REJECT in any case mapped to direct and block and other targets keeping their
            // original case. A rule with no third field, MATCH included, gets a null target and no
            // route rule; MATCH is used for final instead.
            if (parts.size >= 2) {
                val key = parts[0]
                val value = parts[1]
                val target = parts.getOrNull(2)?.uppercase()?.let {
                    when (it) {
                        "DIRECT" -> "direct"
                        "REJECT" -> "block"
                        else -> parts.getOrNull(2)
                    }
                }

                if (target != null) {
                    // Only the listed types convert, each into a one-element array plus outbound;
                    // logical and other types yield null and are left out. GEOIP and GEOSITE
                    // values are lowercased, e.g. "GEOIP,CN,DIRECT" becomes geoip ["cn"] with
                    // outbound direct.
                    val rule = when (key) {
                        "DOMAIN" -> JSONObject().apply { 
                            put("domain", JSONArray().put(value)); put("outbound", target) 
                        }
                        "DOMAIN-SUFFIX" -> JSONObject().apply { 
                            put("domain_suffix", JSONArray().put(value)); put("outbound", target) 
                        }
                        "DOMAIN-KEYWORD" -> JSONObject().apply { 
                            put("domain_keyword", JSONArray().put(value)); put("outbound", target) 
                        }
                        "IP-CIDR", "IP-CIDR6" -> JSONObject().apply { 
                            // IPv4 and IPv6 ranges both go into the same ip_cidr field.
                            put("ip_cidr", JSONArray().put(value)); put("outbound", target) 
                        }
                        "GEOIP" -> JSONObject().apply { 
                            put("geoip", JSONArray().put(value.lowercase())); put("outbound", target) 
                        }
                        "GEOSITE" -> JSONObject().apply { 
                            put("geosite", JSONArray().put(value.lowercase())); put("outbound", target) 
                        }
                        else -> null
                    }
                    if (rule != null) {
                        routeRules.put(rule)
                    }
                }
            }
        }

        route.put("rules", routeRules)
        
        // Final: Use the MATCH group if present, otherwise first proxy group or fallback to 'direct'
        val finalTarget = validRules.lastOrNull { it.startsWith("MATCH") }?.split(",")?.getOrNull(1)?.trim() 
            ?: resolvedGroups.firstOrNull()?.name
            ?: "direct"
            
        // The last rule starting with MATCH (case-sensitive) supplies its second field as final,
        // e.g. "MATCH,Final" gives Final; with no such rule the first resolved group is used, and
        // failing that direct. DIRECT and REJECT map to the built-in tags as in the rules above.
        route.put("final", when (finalTarget.uppercase()) {
            "DIRECT" -> "direct"
            "REJECT" -> "block"
            else -> finalTarget
        })
        
        config.put("route", route)

        return config.toString(2)
    }

    /**
     * Generate Surge config from user's custom template
     */
    fun generateSurgeConfig(
        proxies: ArrayList<Proxy>,
        template: ConfigTemplate,
        sourceUrl: String? = null
    ): String {
        // The managed-config header uses sourceUrl when given, otherwise the template name; log
        // level and ipv6 come from advancedConfig with their own defaults, notify and false.
        val subscriptionUrl = sourceUrl ?: template.name

        // Keep only proxies that can be converted to Surge format
        val surgeProxies = proxies.filter {
            // Proxies without a line in this format are dropped before names are taken, so groups
            // and rules see only convertible proxies; each line is built again for the proxy
            // section.
            URIProducer.convertToSurgeFormat(it.sanitizeForOutput()) != null
        }
        val proxyNames = surgeProxies.mapTo(ArrayList()) { it.name }

        val resolvedGroups = resolveProxyGroups(template.proxyGroups, proxyNames)
        val groupNames = resolvedGroups.map { it.name }
        val validTargets = (groupNames + proxyNames + RESERVED_RULE_TARGETS).toSet()
        val validRules = filterValidRules(template.rules, validTargets)

        val builder = StringBuilder()

        builder.append("#!MANAGED-CONFIG $subscriptionUrl")
        builder.append("\n\n[General]")
        builder.append("\nloglevel = ${template.advancedConfig?.logLevel ?: "notify"}")
        builder.append("\nskip-proxy = 127.0.0.1, 192.168.0.0/16, 10.0.0.0/8, 172.16.0.0/12, 100.64.0.0/10, localhost, *.local")
        builder.append("\nipv6 = ${template.advancedConfig?.ipv6 ?: false}")
        builder.append("\ndns-server = system, 223.5.5.5, 119.29.29.29")
        
        builder.append("\n\n[Proxy]\n")
        val surgeProxyLines = mutableListOf<String>()
        surgeProxies.forEach { proxy ->
            val surgeLine = URIProducer.convertToSurgeFormat(proxy.sanitizeForOutput())
            if (surgeLine != null) {
                surgeProxyLines.add(surgeLine)
            }
        }
        val proxySection = "[Proxy]\n" + surgeProxyLines.joinToString("\n")
        // Only the joined proxy lines are appended, as in the server section of
        // generateQuantumultXConfig.
        builder.append(proxySection.substringAfter("[Proxy]\n"))

        builder.append("\n\n[Proxy Group]\n")
        resolvedGroups.forEach { group ->
            val parts = mutableListOf<String>()
            parts.add(group.name)

            // The three testing types keep their names; any other type is written as select.
            val groupType = when (group.type) {
                "url-test" -> "url-test"
                "fallback" -> "fallback"
                "load-balance" -> "load-balance"
                else -> "select"
            }
            parts.add(groupType)

            // Resolved groups carry their members in proxies, so that branch supplies the list;
            // DIRECT and REJECT stay uppercase here, unlike the lowercase policy names in
            // generateQuantumultXConfig.
            val members = when {
                group.filter != null -> {
                    val pattern = Pattern.compile(group.filter)
                    proxyNames.filter { pattern.matcher(it).find() }
                }

                group.proxies.isNotEmpty() -> {
                    val explicit = ArrayList<String>()
                    for (proxyName in group.proxies) {
                        when {
                            proxyName in listOf("DIRECT", "REJECT") -> explicit.add(proxyName)
                            proxyName == "ALL_PROXIES" -> explicit.addAll(proxyNames)
                            else -> explicit.add(proxyName)
                        }
                    }
                    explicit
                }

                else -> proxyNames
            }
            // An empty member list skips the group line entirely.
            if (members.isEmpty()) return@forEach
            parts.addAll(members)

            // Testing groups get url, interval and an optional tolerance as key=value fields.
            // Example: fallback group Backup with ["HK 01"], url u and interval 300 becomes
            // "Backup, fallback, HK 01, url=u, interval=300".
            if (groupType in listOf("url-test", "fallback", "load-balance")) {
                parts.add("url=${group.url}")
                parts.add("interval=${group.interval}")
                group.tolerance?.let { parts.add("tolerance=$it") }
            }

            builder.append(parts.joinToString(", "))
            builder.append('\n')
        }

        builder.append("\n[Rule]\n")
        validRules.forEach { rule ->
            val surgeRule = rule.replace("GEOIP,CN", "GEOIP,CN").replace("MATCH", "FINAL")
            builder.append(surgeRule)
            builder.append('\n')
        }

        return builder.toString()
    }

    /**
     * Parse a Clash-style `proxies:` list out of a ClashProducer/ClashMetaProducer YAML string.
     */
    fun loadProducedProxies(yamlText: String): List<Map<String, Any?>> {
        // Raises the code point limit to 64 MiB (67,108,864) and caps aliases in collections at
        // 1000, which bounds how much a large or alias-heavy document can expand.
        val loader = LoaderOptions().apply {
            codePointLimit = 64 * 1024 * 1024
            maxAliasesForCollections = 1000
        }
        val dumper = DumperOptions()
        // SafeConstructor builds only standard maps, lists and scalars, and the resolver passed in
        // decides how plain scalars are typed.
        val yamlLoader = Yaml(SafeConstructor(loader), Representer(dumper), dumper, loader, ConverterYaml.ClashResolver())
        // A root that is not a map, or a document without a proxies list, yields an empty list
        // rather than an error.
        val data = yamlLoader.load<Any?>(yamlText) as? Map<*, *> ?: return emptyList()
        val entries = data["proxies"] as? List<*> ?: return emptyList()
        // Entries that are not maps are skipped; the remaining maps are cast without checking each
        // key.
        return entries
            .filterIsInstance<Map<*, *>>()
            .map { @Suppress("UNCHECKED_CAST") (it as Map<String, Any?>) }
    }

    /** Names in the Clash-style proxies section. */
    fun namesOf(proxies: List<Map<String, Any?>>): ArrayList<String> =
        ArrayList(proxies.mapNotNull { it["name"]?.toString() })

    /**
     * Builds proxy groups with concrete member names using shared rules.
     */
    fun resolveProxyGroups(
        proxyGroups: List<ProxyGroup>,
        proxyNames: ArrayList<String>,
    ): ArrayList<ProxyGroup> {
        val templateByName = proxyGroups.associateBy { it.name }
        val rawGroups = buildProxyGroups(proxyGroups, proxyNames)
        val resolved = ArrayList<ProxyGroup>()
        for (raw in rawGroups) {
            val name = raw["name"] as? String ?: continue
            val template = templateByName[name] ?: continue
            val proxies = (raw["proxies"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()
            // Groups dropped by buildProxyGroups are absent from rawGroups and therefore from the
            // result, which keeps template order.
            resolved.add(template.copy(filter = null, proxies = proxies))
        }
        return resolved
    }

    /**
     * Generate simple sing-box config with built-in defaults
     */
    fun generateSingBoxConfig(proxies: ArrayList<Proxy>): String {
        // Built-in variant: fixed log and dns settings, a loopback mixed inbound, the converted
        // proxies, and a single selector tagged proxy that serves as the route's final outbound.
        val config = JSONObject()

        // Log config
        val logConfig = JSONObject()
        logConfig.put("level", "info")
        logConfig.put("timestamp", true)
        config.put("log", logConfig)

        // DNS config
        val dnsConfig = JSONObject()
        val dnsServers = JSONArray()
        // There are two servers, a remote one tagged google and a local one reached through
        // direct; the single dns rule sends cn geosite names to local.
        dnsServers.put(JSONObject().apply {
            put("tag", "google")
            put("address", "tls://8.8.8.8")
        })
        dnsServers.put(JSONObject().apply {
            put("tag", "local")
            put("address", "223.5.5.5")
            put("detour", "direct")
        })
        dnsConfig.put("servers", dnsServers)

        val dnsRules = JSONArray()
        dnsRules.put(JSONObject().apply {
            put("geosite", "cn")
            put("server", "local")
        })
        dnsConfig.put("rules", dnsRules)
        config.put("dns", dnsConfig)

        // Inbounds (local mixed proxy)
        val inbounds = JSONArray()
        val mixedInbound = JSONObject().apply {
            put("type", "mixed")
            put("tag", "mixed-in")
            put("listen", "127.0.0.1")
            put("listen_port", 7890)
        }
        inbounds.put(mixedInbound)
        config.put("inbounds", inbounds)

        // Convert each proxy into an outbound
        val outboundList = JSONArray()
        for (proxy in proxies) {
            try {
                val sanitizedProxy = proxy.sanitizeForOutput()
                val outbound =
                    URIProducer.convertProxy(sanitizedProxy)?.cleanValue()

                if (outbound != null) {
                    outboundList.put(outbound)
                }
            } catch (e: Exception) {
                // Skip proxies that can't be serialized
            }
        }

        // Round-trip the outbounds through JSON text
        val outboundsWrapperData = JSONObject()
        outboundsWrapperData.put("outbounds", outboundList)
        val generatedOutboundJSON = outboundsWrapperData.toString(2)

        val generatedOutboundList = JSONObject(generatedOutboundJSON).getJSONArray("outbounds")

        // Append built-in outbounds (direct, block, dns)
        generatedOutboundList.put(JSONObject().apply {
            put("type", "direct")
            put("tag", "direct")
        })
        generatedOutboundList.put(JSONObject().apply {
            put("type", "block")
            put("tag", "block")
        })
        generatedOutboundList.put(JSONObject().apply {
            put("type", "dns")
            put("tag", "dns-out")
        })

        // Collect proxy tags (filter out built-in outbound types)
        val proxyTags = ArrayList<String>()
        // The tags of the non-built-in outbounds become the selector's choices.
        for (index in 0 until generatedOutboundList.length()) {
            val outboundItem = generatedOutboundList.getJSONObject(index)
            if (outboundItem.getString("type") !in listOf("direct", "block", "dns")) {
                proxyTags.add(outboundItem.getString("tag"))
            }
        }

        // Selector over all proxies, placed in front of the other outbounds
        val selectorOut = JSONObject().apply {
            put("type", "selector")
            put("tag", "proxy")
            // The selector lists every proxy tag followed by direct; with no proxies it holds only
            // direct.
            put("outbounds", JSONArray(proxyTags + listOf("direct")))
        }
        val finalOutboundList = JSONArray()
        // The selector goes first, followed by the proxies and built-ins in their generated order.
        finalOutboundList.put(selectorOut)
        for (index in 0 until generatedOutboundList.length()) {
            finalOutboundList.put(generatedOutboundList.get(index))
        }
        config.put("outbounds", finalOutboundList)

        // Route: DNS to dns-out, CN traffic direct, everything else through the selector
        val route = JSONObject()
        val routeRules = JSONArray()
        // These three rules are fixed, and no template rules take part in this overload.
        routeRules.put(JSONObject().apply {
            put("protocol", "dns")
            put("outbound", "dns-out")
        })
        routeRules.put(JSONObject().apply {
            put("geoip", "cn")
            put("outbound", "direct")
        })
        routeRules.put(JSONObject().apply {
            put("geosite", "cn")
            put("outbound", "direct")
        })
        route.put("rules", routeRules)
        route.put("final", "proxy")
        config.put("route", route)

        return config.toString(2)
    }

}
