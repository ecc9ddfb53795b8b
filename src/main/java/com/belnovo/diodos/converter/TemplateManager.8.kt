/*
 * Holds built-in proxy configuration templates and a helper that strips leading emoji from group
 * names. Each create function builds a fresh ConfigTemplate in which selector groups and rules
 * refer to other groups by their exact name, so names must stay consistent within one template.
 * withoutIconGroupEmojiPrefixes takes such a template and returns a renamed copy, rewriting group
 * names, member lists and rule text together so those references still resolve. getTemplateById
 * looks templates up in the shared templates list.
 */
package com.belnovo.diodos.converter

object TemplateManager {
    /**
     * Anchored at the start, this consumes one or more symbol characters (Unicode So or Sk),
     * zero-width joiners, variation selector 16 or the listed surrogate pair, then any following
     * whitespace. Including the joiner and selector lets multi-part emoji sequences be removed
     * whole.
     */
    val leadingEmojiPrefix = Regex(
        "^(?:[\\p{So}\\p{Sk}]|\\u200D|\\uFE0F|\uD835\uDD4F)+\\s*"
    )

    /**
     * 为带图标的分组去掉组名开头的 emoji 前缀，
     * 并同步替换代理引用与规则中的组名。
     */
    fun withoutIconGroupEmojiPrefixes(
        template: ConfigTemplate
    ): ConfigTemplate {
        // Only groups with a non-blank icon are renamed. For example, "☁️ Google" loses the cloud
        // symbol, its variation selector and the space, and maps to "Google".
        val renameMap = template.proxyGroups
            .filter { !it.icon.isNullOrBlank() }
            .mapNotNull { g ->
                val stripped = leadingEmojiPrefix.replaceFirst(g.name, "")
                // A name with no leading emoji is left out of the map. A name made only of emoji
                // is also left out, because stripping it would leave an empty group name.
                if (stripped == g.name || stripped.isBlank()) null else g.name to stripped
            }
            .toMap()
        // Returns the same instance, not a copy, when there is nothing to rename.
        if (renameMap.isEmpty()) return template

        // Rules are rewritten with plain substring replacement, one map entry after another. Every
        // occurrence of an old name anywhere in a rule line becomes the new name, so a target such
        // as "MATCH,🚀 默认代理" becomes "MATCH,默认代理".
        return ConfigTemplate(
            id = template.id,
            name = template.name,
            description = template.description,
            category = template.category,
            proxyGroups = template.proxyGroups.map { g ->
                val newName = renameMap[g.name] ?: g.name
                // Members that name a renamed group follow the rename. Entries such as "DIRECT",
                // "ALL_PROXIES" or unrenamed groups are not in the map and stay unchanged.
                val newRel = g.proxies.map { renameMap[it] ?: it }
                // copy keeps the group's other fields, such as icon, filter, interval and
                // tolerance, as they are.
                g.copy(name = newName, proxies = newRel)
            },
            rules = template.rules.map { rule ->
                renameMap.entries.fold(rule) { r, (old, new) -> r.replace(old, new) }
            },
            dnsConfig = template.dnsConfig,
            advancedConfig = template.advancedConfig
        )
    }

    /**
     * This is shared, mutable state on the singleton. getTemplateById only sees templates that
     * callers have added here.
     */
    val templates = mutableListOf<ConfigTemplate>()

    /**
     * 创建游戏平台模板
     */
    fun createGamingTemplate(): ConfigTemplate {
        // The rules use the Clash-style "TYPE,value,target" form and are checked top to bottom.
        // The domain lines come first, then local and private IP ranges go DIRECT, GEOIP CN goes
        // to the domestic group, and MATCH catches everything left. Each target must be DIRECT or
        // a group name defined above. The region url-test groups pick nodes whose names match
        // their filter regex and retest them every 120 seconds.
        return ConfigTemplate(
            id = "gaming",
            name = "游戏平台",
            description = "为 Steam、Epic、Xbox、PlayStation、Nintendo 与 Riot 提供独立分流",
            category = 3,
            proxyGroups = listOf(
                ProxyGroup("🚀 默认代理", "select", listOf("低延迟优选", "手动选择", "DIRECT")),
                ProxyGroup("🎮 游戏加速", "select", listOf("低延迟优选", "香港节点", "台湾节点", "日本节点", "新加坡节点", "美国节点", "手动选择", "DIRECT")),
                ProxyGroup("低延迟优选", "url-test", listOf("ALL_PROXIES"), interval = 120, tolerance = 30),
                ProxyGroup("手动选择", "select", listOf("ALL_PROXIES")),
                ProxyGroup("香港节点", "url-test", filter = "(港|HK|Hong Kong|🇭🇰)", interval = 120, tolerance = 30),
                ProxyGroup("台湾节点", "url-test", filter = "(台|TW|Taiwan|🇹🇼)", interval = 120, tolerance = 30),
                ProxyGroup("日本节点", "url-test", filter = "(日本|东京|大阪|JP|Japan|🇯🇵)", interval = 120, tolerance = 30),
                ProxyGroup("新加坡节点", "url-test", filter = "(新加坡|狮城|SG|Singapore|🇸🇬)", interval = 120, tolerance = 30),
                ProxyGroup("美国节点", "url-test", filter = "(美国|美|US|United States|🇺🇸)", interval = 120, tolerance = 30),
                ProxyGroup("🌍 国内直连", "select", listOf("DIRECT", "🚀 默认代理"))
            ),
            rules = listOf(
                "DOMAIN-SUFFIX,steampowered.com,🎮 游戏加速",
                "DOMAIN-SUFFIX,steamcommunity.com,🎮 游戏加速",
                "DOMAIN-SUFFIX,steamstatic.com,🎮 游戏加速",
                "DOMAIN-SUFFIX,epicgames.com,🎮 游戏加速",
                "DOMAIN-SUFFIX,unrealengine.com,🎮 游戏加速",
                "DOMAIN-SUFFIX,xboxlive.com,🎮 游戏加速",
                "DOMAIN-SUFFIX,xbox.com,🎮 游戏加速",
                "DOMAIN-SUFFIX,playstation.com,🎮 游戏加速",
                "DOMAIN-SUFFIX,playstation.net,🎮 游戏加速",
                "DOMAIN-SUFFIX,nintendo.com,🎮 游戏加速",
                "DOMAIN-SUFFIX,nintendo.net,🎮 游戏加速",
                "DOMAIN-SUFFIX,riotgames.com,🎮 游戏加速",
                "DOMAIN-SUFFIX,riotcdn.net,🎮 游戏加速",
                "DOMAIN-SUFFIX,battle.net,🎮 游戏加速",
                "DOMAIN-SUFFIX,blizzard.com,🎮 游戏加速",
                "DOMAIN-SUFFIX,local,DIRECT",
                "IP-CIDR,127.0.0.0/8,DIRECT",
                "IP-CIDR,172.16.0.0/12,DIRECT",
                "IP-CIDR,192.168.0.0/16,DIRECT",
                "IP-CIDR,10.0.0.0/8,DIRECT",
                "IP-CIDR,100.64.0.0/10,DIRECT",
                "GEOIP,CN,🌍 国内直连",
                "MATCH,🚀 默认代理"
            ),
            dnsConfig = DnsConfig(
                enable = false,
                nameserver = listOf("https://223.5.5.5/dns-query", "https://1.12.12.12/dns-query"),
                fallback = listOf("https://1.1.1.1/dns-query", "https://8.8.8.8/dns-query"),
                fallbackFilter = FallbackFilter(),
                prefer = 15
            ),
            advancedConfig = AdvancedConfig(
                resources = 639,
                geodataEnabled = false
            )
        )
    }

    /**
     * 创建远程办公与开发模板
     */
    fun createWorkAndDevelopmentTemplate(): ConfigTemplate {
        // This follows the same layout as the gaming template, but the final MATCH goes to a
        // separate "🐟 漏网之鱼" selector instead of straight to the default proxy, and DNS is enabled.
        // Its region groups use a 300-second interval and set no tolerance. The service selectors
        // list those region groups by name, so renaming a region group means updating these member
        // lists too.
        return ConfigTemplate(
            id = "work_development",
            name = "远程办公与开发",
            description = "覆盖 GitHub、Google、Microsoft、AI 与常用协作通讯服务",
            category = 7,
            proxyGroups = listOf(
                ProxyGroup("🚀 默认代理", "select", listOf("自动选择", "手动选择", "DIRECT")),
                ProxyGroup("自动选择", "url-test", listOf("ALL_PROXIES"), interval = 300, tolerance = 50),
                ProxyGroup("手动选择", "select", listOf("ALL_PROXIES")),
                ProxyGroup("💻 开发平台", "select", listOf("🚀 默认代理", "美国节点", "新加坡节点", "日本节点")),
                ProxyGroup("🤖 AI 服务", "select", listOf("美国节点", "新加坡节点", "日本节点", "🚀 默认代理")),
                ProxyGroup("☁️ Google", "select", listOf("🚀 默认代理", "美国节点", "新加坡节点")),
                ProxyGroup("Ⓜ️ Microsoft", "select", listOf("DIRECT", "🚀 默认代理", "美国节点")),
                ProxyGroup("💬 协作通讯", "select", listOf("🚀 默认代理", "新加坡节点", "美国节点")),
                ProxyGroup("美国节点", "url-test", filter = "(美国|美|US|United States|🇺🇸)", interval = 300),
                ProxyGroup("新加坡节点", "url-test", filter = "(新加坡|狮城|SG|Singapore|🇸🇬)", interval = 300),
                ProxyGroup("日本节点", "url-test", filter = "(日本|东京|大阪|JP|Japan|🇯🇵)", interval = 300),
                ProxyGroup("🌍 国内直连", "select", listOf("DIRECT", "🚀 默认代理")),
                ProxyGroup("🐟 漏网之鱼", "select", listOf("🚀 默认代理", "DIRECT"))
            ),
            rules = listOf(
                "DOMAIN-SUFFIX,github.com,💻 开发平台",
                "DOMAIN-SUFFIX,githubusercontent.com,💻 开发平台",
                "DOMAIN-SUFFIX,githubassets.com,💻 开发平台",
                "DOMAIN-SUFFIX,gitlab.com,💻 开发平台",
                "DOMAIN-SUFFIX,npmjs.org,💻 开发平台",
                "DOMAIN-SUFFIX,docker.com,💻 开发平台",
                "DOMAIN-SUFFIX,docker.io,💻 开发平台",
                "DOMAIN-SUFFIX,openai.com,🤖 AI 服务",
                "DOMAIN-SUFFIX,chatgpt.com,🤖 AI 服务",
                "DOMAIN-SUFFIX,anthropic.com,🤖 AI 服务",
                "DOMAIN-SUFFIX,claude.ai,🤖 AI 服务",
                "DOMAIN-SUFFIX,perplexity.ai,🤖 AI 服务",
                "DOMAIN-SUFFIX,google.com,☁️ Google",
                "DOMAIN-SUFFIX,googleapis.com,☁️ Google",
                "DOMAIN-SUFFIX,gstatic.com,☁️ Google",
                "DOMAIN-SUFFIX,microsoft.com,Ⓜ️ Microsoft",
                "DOMAIN-SUFFIX,microsoftonline.com,Ⓜ️ Microsoft",
                "DOMAIN-SUFFIX,office.com,Ⓜ️ Microsoft",
                "DOMAIN-SUFFIX,live.com,Ⓜ️ Microsoft",
                "DOMAIN-SUFFIX,slack.com,💬 协作通讯",
                "DOMAIN-SUFFIX,discord.com,💬 协作通讯",
                "DOMAIN-SUFFIX,telegram.org,💬 协作通讯",
                "DOMAIN-SUFFIX,t.me,💬 协作通讯",
                "DOMAIN-SUFFIX,local,DIRECT",
                "IP-CIDR,127.0.0.0/8,DIRECT",
                "IP-CIDR,172.16.0.0/12,DIRECT",
                "IP-CIDR,192.168.0.0/16,DIRECT",
                "IP-CIDR,10.0.0.0/8,DIRECT",
                "IP-CIDR,100.64.0.0/10,DIRECT",
                "GEOIP,CN,🌍 国内直连",
                "MATCH,🐟 漏网之鱼"
            ),
            dnsConfig = DnsConfig(
                enable = true,
                nameserver = listOf("https://223.5.5.5/dns-query", "https://1.12.12.12/dns-query"),
                fallback = listOf("https://1.1.1.1/dns-query", "https://8.8.8.8/dns-query"),
                fallbackFilter = FallbackFilter(),
                prefer = 13
            ),
            advancedConfig = AdvancedConfig(
                resources = 575,
                geodataEnabled = true
            )
        )
    }

    /**
     * 按 id 获取模板
     */
    fun getTemplateById(id: String): ConfigTemplate? {
        // Returns the first template whose id matches exactly. It returns null when no template
        // matches, including when the list is empty.
        return templates.find { it.id == id }
    }

}
