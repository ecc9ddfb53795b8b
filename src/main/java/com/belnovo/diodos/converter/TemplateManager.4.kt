/*
 * Builds a built-in Clash Meta configuration template entirely in code and returns it as a
 * ConfigTemplate. Region groups that pick the fastest node are built first, then select groups for
 * services that list those regions, then an ordered rule list that sends traffic to groups, plus
 * DNS and advanced settings. Groups and rules refer to each other only through exact name strings,
 * so a group name, the proxies entries that point at it and the rule targets must match character
 * for character, emoji included. No state is kept, and every call builds new lists.
 */
package com.belnovo.diodos.converter

object TemplateManager {

    // 内置 Clash Meta 精简模板
    @JvmStatic
    fun createClashMetaLiteTemplate(): ConfigTemplate {
        // Each region group is a url-test group whose members come from filter, an alternation of
        // the Chinese name, country code, English name and flag emoji. With tolerance 50, a group
        // that is using a 120 ms node does not switch to a 90 ms node, because the 30 ms gain is
        // below the tolerance. The groups are defined once so the select groups below can list
        // them by name.
        val regionGroups = listOf(
            ProxyGroup(
                name = "香港节点",
                type = "url-test",
                filter = "(港|HK|Hong Kong|🇭🇰)",
                testUrl = "http://www.gstatic.com/generate_204",
                interval = 300,
                tolerance = 50,
                icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Hong_Kong.png"
            ),
            ProxyGroup(
                name = "台湾节点",
                type = "url-test",
                filter = "(台|TW|Taiwan|🇹🇼)",
                testUrl = "http://www.gstatic.com/generate_204",
                interval = 300,
                tolerance = 50,
                icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Taiwan.png"
            ),
            ProxyGroup(
                name = "日本节点",
                type = "url-test",
                filter = "(日本|JP|Japan|🇯🇵)",
                testUrl = "http://www.gstatic.com/generate_204",
                interval = 300,
                tolerance = 50,
                icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Japan.png"
            ),
            ProxyGroup(
                name = "新加坡节点",
                type = "url-test",
                filter = "(新加坡|SG|Singapore|🇸🇬)",
                testUrl = "http://www.gstatic.com/generate_204",
                interval = 300,
                tolerance = 50,
                icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Singapore.png"
            ),
            ProxyGroup(
                name = "美国节点",
                type = "url-test",
                filter = "(美|US|United States|🇺🇸)",
                testUrl = "http://www.gstatic.com/generate_204",
                interval = 300,
                tolerance = 50,
                icon = "https://raw.githubusercontent.com/lige47/QuanX-icon-rule/main/icon/US(1).png"
            )
        )

        // Order here is the order of the groups in the template. The select groups come first, and
        // the five region groups are appended by index at the end. Indices 0–4 follow the order of
        // regionGroups, so reordering that list also reorders these entries.
        val proxyGroups = listOf(
            ProxyGroup(
                name = "🚀 节点选择",
                type = "select",
                proxies = listOf("自动选择", "香港节点", "台湾节点", "日本节点", "新加坡节点", "美国节点", "DIRECT"),
                icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Rocket.png"
            ),
            ProxyGroup(
                name = "自动选择",
                type = "url-test",
                proxies = listOf("ALL_PROXIES"),
                testUrl = "http://www.gstatic.com/generate_204",
                interval = 300,
                tolerance = 50,
                icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Auto.png"
            ),
            ProxyGroup(
                name = "🎬 Netflix",
                type = "select",
                proxies = listOf("香港节点", "台湾节点", "日本节点", "新加坡节点", "美国节点"),
                icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Netflix.png"
            ),
            ProxyGroup(
                name = "📺 Disney+",
                type = "select",
                proxies = listOf("美国节点", "新加坡节点", "日本节点", "香港节点", "台湾节点"),
                icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Disney.png"
            ),
            ProxyGroup(
                name = "📹 YouTube",
                type = "select",
                proxies = listOf("美国节点", "新加坡节点", "香港节点", "日本节点"),
                icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/YouTube.png"
            ),
            ProxyGroup(
                name = "🎵 Spotify",
                type = "select",
                proxies = listOf("美国节点", "英国节点", "新加坡节点"),
                icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Spotify.png"
            ),
            ProxyGroup(
                name = "📲 Telegram",
                type = "select",
                proxies = listOf("香港节点", "新加坡节点", "美国节点"),
                icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Telegram.png"
            ),
            ProxyGroup(
                name = "🍎 Apple Services",
                type = "select",
                proxies = listOf("DIRECT", "美国节点", "新加坡节点"),
                icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Apple.png"
            ),
            ProxyGroup(
                name = "🌍 国内服务",
                type = "select",
                proxies = listOf("DIRECT", "香港节点"),
                icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/China.png"
            ),
            ProxyGroup(
                name = "🛑 广告拦截",
                type = "select",
                proxies = listOf("REJECT", "DIRECT"),
                icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/color/adblock.png"
            ),
            ProxyGroup(
                name = "🐟 漏网之鱼",
                type = "select",
                proxies = listOf("自动选择", "香港节点", "台湾节点", "日本节点", "新加坡节点", "美国节点", "英国节点", "德国节点", "法国节点", "加拿大节点", "澳大利亚节点", "DIRECT"),
                icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Final.png"
            ),
            regionGroups[0],
            regionGroups[1],
            regionGroups[2],
            regionGroups[3],
            regionGroups[4]
        )

        // Clash evaluates rules top to bottom, and the first match wins. Local suffixes and the
        // loopback and private IP ranges go DIRECT before any lookup-based rule. Ads are matched
        // next, then mainland sites, then per-service sites, and MATCH catches the rest, so it
        // must stay last. For example, a domain in both the cn and netflix sets stops at the
        // GEOSITE,cn line and uses 🌍 国内服务, never 🎬 Netflix. Each target after the last comma must
        // equal a group name above exactly.
        val rules = listOf(
            "DOMAIN-SUFFIX,local,DIRECT",
            "IP-CIDR,127.0.0.0/8,DIRECT",
            "IP-CIDR,172.16.0.0/12,DIRECT",
            "IP-CIDR,192.168.0.0/16,DIRECT",
            "IP-CIDR,10.0.0.0/8,DIRECT",
            "GEOSITE,category-ads-all,🛑 广告拦截",
            "GEOSITE,cn,🌍 国内服务",
            "GEOIP,CN,🌍 国内服务",
            "GEOSITE,netflix,🎬 Netflix",
            "GEOSITE,disney,📺 Disney+",
            "GEOSITE,youtube,📹 YouTube",
            "GEOSITE,spotify,🎵 Spotify",
            "GEOSITE,telegram,📲 Telegram",
            "GEOSITE,apple,🍎 Apple Services",
            "MATCH,🐟 漏网之鱼"
        )

        // Two primary resolvers and two fallback resolvers are given as plain IP strings. Any
        // DnsConfig parameter not named here keeps its constructor default.
        val dns = DnsConfig(
            nameserver = listOf("223.5.5.5", "119.29.29.29"),
            fallback = listOf("1.1.1.1", "8.8.8.8")
        )

        // Only these two options are set, and every other AdvancedConfig parameter takes its
        // default.
        val advanced = AdvancedConfig(
            regionNodeTestCount = 3,
            enableMemoryAccess = true
        )

        // The assembled template is passed through withoutIconGroupEmojiPrefixes, so callers
        // receive that function's result rather than the raw ConfigTemplate. The id, name,
        // description and version identify this built-in template.
        return withoutIconGroupEmojiPrefixes(ConfigTemplate(
            id = "clash_meta_lite",
            name = "Clash Meta 精简",
            description = "轻量级 Clash Meta 模板，提供常用分流与图标",
            version = 2,
            proxyGroups = proxyGroups,
            rules = rules,
            dns = dns,
            advanced = advanced
        ))
    }

}
