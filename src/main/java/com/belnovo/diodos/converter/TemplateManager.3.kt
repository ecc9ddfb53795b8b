/*
 * Builds one fixed proxy configuration template per call: proxy groups, an ordered rule list, DNS
 * settings and general settings are assembled as local values, then wrapped into a ConfigTemplate.
 * That template goes through withoutIconGroupEmojiPrefixes before it is returned. Groups refer to
 * other groups, and rules refer to groups, only by name strings, so those names are the only link
 * between the parts. The object keeps no state, so each call builds new lists and callers get
 * independent results. Nothing here needs calls in any order.
 */
package com.belnovo.diodos.converter

// 模板管理器
object TemplateManager {

    // Clash Meta 高级媒体模板
    fun createClashMetaAdvancedTemplate(): ConfigTemplate {
        // There are three kinds of group: select groups for manual choice, the url-test group 自动选择
        // over the literal entry ALL_PROXIES, and regional url-test groups that take nodes through
        // a filter pattern instead of a proxies list. Every other proxies entry must be DIRECT,
        // REJECT or the exact name of a group in this list. For example, 手动切换 names 香港节点, which is
        // defined further down. A node named "HK 01" matches (港|HK|Hong Kong|🇭🇰) and joins 香港节点.
        // The url-test groups re-probe every interval seconds: 300 for most, but 60 with a
        // tolerance of 20 for 游戏专线.
        val proxyGroups = listOf(
            // 手动切换（最上层）
            ProxyGroup(
                name = "手动切换",
                type = "select",
                proxies = listOf("自动选择", "香港节点", "台湾节点", "日本节点", "新加坡节点", "美国节点", "韩国节点", "英国节点", "德国节点", "法国节点", "加拿大节点", "澳大利亚节点", "游戏专线", "DIRECT"),
                icon = "https://raw.githubusercontent.com/icon-maker-a/QuanX-icon-rule/main/icon/quanqiu(3).png"
            ),
            // 自动选择
            ProxyGroup(
                name = "自动选择",
                type = "url-test",
                proxies = listOf("ALL_PROXIES"),
                url = "http://www.gstatic.com/generate_204",
                interval = 300,
                tolerance = 50,
                icon = "https://raw.githubusercontent.com/icon-maker-a/QuanX-icon-rule/main/icon/lightning(2).png"
            ),
            // Netflix
            ProxyGroup(
                name = "🎬 Netflix",
                type = "select",
                proxies = listOf("香港节点", "台湾节点", "日本节点", "新加坡节点", "美国节点", "韩国节点", "英国节点", "德国节点", "法国节点", "自动选择"),
                icon = "https://raw.githubusercontent.com/icon-maker-b/ios_rule_script/master/icon/qure/color/Netflix.png"
            ),
            // Disney+
            ProxyGroup(
                name = "📺 Disney+",
                type = "select",
                proxies = listOf("美国节点", "新加坡节点", "日本节点", "台湾节点", "香港节点", "韩国节点", "英国节点", "自动选择"),
                icon = "https://raw.githubusercontent.com/icon-maker-b/ios_rule_script/master/icon/qure/color/Disney.png"
            ),
            // YouTube Premium
            ProxyGroup(
                name = "📹 YouTube Premium",
                type = "select",
                proxies = listOf("美国节点", "新加坡节点", "香港节点", "日本节点", "台湾节点", "韩国节点", "自动选择"),
                icon = "https://raw.githubusercontent.com/icon-maker-b/ios_rule_script/master/icon/qure/color/YouTube.png"
            ),
            // Spotify
            ProxyGroup(
                name = "🎵 Spotify",
                type = "select",
                proxies = listOf("美国节点", "英国节点", "新加坡节点", "澳大利亚节点", "德国节点", "日本节点", "自动选择"),
                icon = "https://raw.githubusercontent.com/icon-maker-b/ios_rule_script/master/icon/qure/color/Spotify.png"
            ),
            // Steam
            ProxyGroup(
                name = "🎮 Steam",
                type = "select",
                proxies = listOf("香港节点", "日本节点", "新加坡节点", "美国节点", "DIRECT"),
                icon = "https://raw.githubusercontent.com/icon-maker-b/ios_rule_script/master/icon/qure/color/Steam.png"
            ),
            // Epic Games
            ProxyGroup(
                name = "🎮 Epic Games",
                type = "select",
                proxies = listOf("美国节点", "香港节点", "日本节点", "DIRECT"),
                icon = "https://raw.githubusercontent.com/icon-maker-b/ios_rule_script/master/icon/task/epic.png"
            ),
            // Telegram
            ProxyGroup(
                name = "📲 Telegram",
                type = "select",
                proxies = listOf("香港节点", "新加坡节点", "美国节点", "台湾节点", "自动选择"),
                icon = "https://raw.githubusercontent.com/icon-maker-b/ios_rule_script/master/icon/qure/color/Telegram.png"
            ),
            // Apple Services
            ProxyGroup(
                name = "🍎 Apple Services",
                type = "select",
                proxies = listOf("DIRECT", "美国节点", "新加坡节点", "日本节点"),
                icon = "https://raw.githubusercontent.com/icon-maker-b/ios_rule_script/master/icon/qure/color/Apple.png"
            ),
            // Microsoft
            ProxyGroup(
                name = "Ⓜ️ Microsoft",
                type = "select",
                proxies = listOf("DIRECT", "美国节点", "新加坡节点", "自动选择"),
                icon = "https://raw.githubusercontent.com/icon-maker-b/ios_rule_script/master/icon/qure/color/Microsoft.png"
            ),
// AI Services
            ProxyGroup(
                name = "🤖 AI Services",
                type = "select",
                proxies = listOf("美国节点", "新加坡节点", "日本节点", "台湾节点", "德国节点", "英国节点", "自动选择"),
                icon = "https://raw.githubusercontent.com/icon-maker-c/wool_scripts/main/icons/apps/ChatGPT4.png"
            ),
            // 全球网站
            ProxyGroup(
                name = "🌐 全球网站",
                type = "select",
                proxies = listOf("美国节点", "新加坡节点", "日本节点", "香港节点", "台湾节点", "自动选择")
            ),
            // 国内视频
            ProxyGroup(
                name = "📺 国内视频",
                type = "select",
                proxies = listOf("DIRECT", "香港节点", "台湾节点"),
                icon = "https://raw.githubusercontent.com/icon-maker-a/QuanX-icon-rule/main/icon/bilibili(1).png"
            ),
            // 广告拦截
            ProxyGroup(
                name = "🛑 广告拦截",
                type = "select",
                proxies = listOf("REJECT", "DIRECT"),
                icon = "https://raw.githubusercontent.com/icon-maker-b/ios_rule_script/master/icon/color/adblock.png"
            ),
            // 国内服务
            ProxyGroup(
                name = "🌍 国内服务",
                type = "select",
                proxies = listOf("DIRECT", "香港节点"),
                icon = "https://raw.githubusercontent.com/icon-maker-b/ios_rule_script/master/icon/qure/color/China.png"
            ),
            // 拦截列表
            ProxyGroup(
                name = "🚫 拦截列表",
                type = "select",
                proxies = listOf("REJECT", "DIRECT")
            ),
            // 其他服务
            ProxyGroup(
                name = "📡 其他服务",
                type = "select",
                proxies = listOf("手动切换", "自动选择", "DIRECT")
            ),
            // 香港节点
            ProxyGroup(
                name = "香港节点",
                type = "url-test",
                filter = "(港|HK|Hong Kong|🇭🇰)",
                url = "http://www.gstatic.com/generate_204",
                interval = 300,
                tolerance = 50,
                icon = "https://raw.githubusercontent.com/icon-maker-b/ios_rule_script/master/icon/qure/color/Hong_Kong.png"
            ),
            // 台湾节点
            ProxyGroup(
                name = "台湾节点",
                type = "url-test",
                filter = "(台|TW|Taiwan|🇹🇼)",
                url = "http://www.gstatic.com/generate_204",
                interval = 300,
                tolerance = 50,
                icon = "https://raw.githubusercontent.com/icon-maker-b/ios_rule_script/master/icon/qure/color/Taiwan.png"
            ),
            // 日本节点
            ProxyGroup(
                name = "日本节点",
                type = "url-test",
                filter = "(日本|川日|东京|大阪|泉日|埼玉|沪日|深日|JP|Japan|🇯🇵)",
                url = "http://www.gstatic.com/generate_204",
                interval = 300,
                tolerance = 50,
                icon = "https://raw.githubusercontent.com/icon-maker-b/ios_rule_script/master/icon/qure/color/Japan.png"
            ),
            // 新加坡节点
            ProxyGroup(
                name = "新加坡节点",
                type = "url-test",
                filter = "(新加坡|坡|狮城|SG|Singapore|🇸🇬)",
                url = "http://www.gstatic.com/generate_204",
                interval = 300,
                tolerance = 50,
                icon = "https://raw.githubusercontent.com/icon-maker-b/ios_rule_script/master/icon/qure/color/Singapore.png"
            ),
            // 美国节点
            ProxyGroup(
                name = "美国节点",
                type = "url-test",
                filter = "(美|波特兰|达拉斯|俄勒冈|凤凰城|费利蒙|硅谷|拉斯维加斯|洛杉矶|圣何塞|圣克拉拉|西雅图|芝加哥|US|United States|🇺🇸)",
                url = "http://www.gstatic.com/generate_204",
                interval = 300,
                tolerance = 50,
                icon = "https://raw.githubusercontent.com/icon-maker-a/QuanX-icon-rule/main/icon/US(1).png"
            ),
            // 韩国节点
            ProxyGroup(
                name = "韩国节点",
                type = "url-test",
                filter = "(KR|Korea|KOR|首尔|韩|韓|🇰🇷)",
                url = "http://www.gstatic.com/generate_204",
                interval = 300,
                tolerance = 50,
                icon = "https://raw.githubusercontent.com/icon-maker-b/ios_rule_script/master/icon/qure/color/Korea.png"
            ),
            // 英国节点
            ProxyGroup(
                name = "英国节点",
                type = "url-test",
                filter = "(英|UK|Britain|London|🇬🇧)",
                url = "http://www.gstatic.com/generate_204",
                interval = 300,
                tolerance = 50,
                icon = "https://raw.githubusercontent.com/icon-maker-b/ios_rule_script/master/icon/qure/color/UK.png"
            ),
            // 德国节点
            ProxyGroup(
                name = "德国节点",
                type = "url-test",
                filter = "(德|DE|Germany|🇩🇪)",
                url = "http://www.gstatic.com/generate_204",
                interval = 300,
                tolerance = 50,
                icon = "https://raw.githubusercontent.com/icon-maker-b/ios_rule_script/master/icon/qure/color/Germany.png"
            ),
            // 法国节点
            ProxyGroup(
                name = "法国节点",
                type = "url-test",
                filter = "(法|FR|France|🇫🇷)",
                url = "http://www.gstatic.com/generate_204",
                interval = 300,
                tolerance = 50,
                icon = "https://raw.githubusercontent.com/icon-maker-b/ios_rule_script/master/icon/qure/color/France.png"
            ),
            // 加拿大节点
            ProxyGroup(
                name = "加拿大节点",
                type = "url-test",
                filter = "(加拿大|CA|Canada|🇨🇦)",
                url = "http://www.gstatic.com/generate_204",
                interval = 300,
                tolerance = 50,
                icon = "https://raw.githubusercontent.com/icon-maker-b/ios_rule_script/master/icon/qure/color/Canada.png"
            ),
            // 澳大利亚节点
            ProxyGroup(
                name = "澳大利亚节点",
                type = "url-test",
                filter = "(澳|AU|Australia|🇦🇺)",
                url = "http://www.gstatic.com/generate_204",
                interval = 300,
                tolerance = 50,
                icon = "https://raw.githubusercontent.com/icon-maker-b/ios_rule_script/master/icon/qure/color/Australia.png"
            ),
            // 瑞士节点
            ProxyGroup(
                name = "瑞士节点",
                type = "url-test",
                filter = "(瑞士|CH|Switzerland|🇨🇭)",
                url = "http://www.gstatic.com/generate_204",
                interval = 300,
                tolerance = 50,
                icon = "https://raw.githubusercontent.com/icon-maker-b/ios_rule_script/master/icon/qure/color/Switzerland.png"
            ),
            // 游戏专线
            ProxyGroup(
                name = "游戏专线",
                type = "url-test",
                filter = "(游戏|Game|🎮)",
                url = "http://www.gstatic.com/generate_204",
                interval = 60,
                tolerance = 20,
                icon = "https://raw.githubusercontent.com/icon-maker-b/ios_rule_script/master/icon/qure/color/Game.png"
            )
        )

        // Rules are checked top to bottom and the first match wins, so their order decides
        // routing. A domain listed in both category-ads-all and cn goes to 🛑 广告拦截 because that
        // rule comes first. Bilibili sits above the 全球网站 rules for the same reason. GEOIP,CN comes
        // before the streaming rules, so a host that resolves to a CN address goes to 🌍 国内服务 even
        // if a later GEOSITE list names it. Every rule's last field must match a group name above
        // exactly, emoji included. MATCH catches everything, so any rule placed after it would
        // never be reached.
        val rules = listOf(
            // 本地规则
            "DOMAIN-SUFFIX,local,DIRECT",
            "IP-CIDR,127.0.0.0/8,DIRECT",
            "IP-CIDR,172.16.0.0/12,DIRECT",
            "IP-CIDR,192.168.0.0/16,DIRECT",
            "IP-CIDR,10.0.0.0/8,DIRECT",
            "IP-CIDR,100.64.0.0/10,DIRECT",
            // 广告拦截（放在前面优先匹配）
            "GEOSITE,category-ads-all,🛑 广告拦截",
            // 拦截列表（Facebook、Instagram 等）
            "GEOSITE,facebook,🚫 拦截列表",
            "GEOSITE,instagram,🚫 拦截列表",
            // 国内服务（cn 规则集）
            "GEOSITE,cn,🌍 国内服务",
            "GEOIP,CN,🌍 国内服务",
            // 流媒体服务
            "GEOSITE,netflix,🎬 Netflix",
            "GEOSITE,primevideo,🎬 Netflix",
            "GEOSITE,hbo,🎬 Netflix",
            "GEOSITE,hulu,🎬 Netflix",
            "GEOSITE,disney,📺 Disney+",
            "GEOSITE,youtube,📹 YouTube Premium",
            "GEOSITE,spotify,🎵 Spotify",
            // 社交媒体
            "GEOSITE,telegram,📲 Telegram",
            // Apple / Microsoft
            "GEOSITE,apple,🍎 Apple Services",
            "GEOSITE,microsoft,Ⓜ️ Microsoft",
            // Steam / Epic Games
            "GEOSITE,steam,🎮 Steam",
            "GEOSITE,epicgames,🎮 Epic Games",
            // AI 服务
            "GEOSITE,openai,🤖 AI Services",
            "GEOSITE,anthropic,🤖 AI Services",
            "GEOSITE,perplexity,🤖 AI Services",
            "DOMAIN-SUFFIX,midjourney.com,🤖 AI Services",
            "DOMAIN-SUFFIX,character.ai,🤖 AI Services",
            "GEOSITE,poe,🤖 AI Services",
            "DOMAIN-SUFFIX,stability.ai,🤖 AI Services",
            "GEOSITE,huggingface,🤖 AI Services",
            "GEOSITE,notion,🤖 AI Services",
            "DOMAIN-SUFFIX,runwayml.com,🤖 AI Services",
            "DOMAIN-SUFFIX,suno.ai,🤖 AI Services",
            "DOMAIN-SUFFIX,elevenlabs.io,🤖 AI Services",
            "DOMAIN-SUFFIX,pika.art,🤖 AI Services",
            "DOMAIN-SUFFIX,leonardo.ai,🤖 AI Services",
            // 国内视频（放在全球网站之前优先匹配）
            "GEOSITE,bilibili,📺 国内视频",
            // 全球网站
            "GEOSITE,twitter,🌐 全球网站",
            "GEOSITE,reddit,🌐 全球网站",
            "GEOSITE,quora,🌐 全球网站",
            "GEOSITE,wikimedia,🌐 全球网站",
            "GEOSITE,github,🌐 全球网站",
            // 默认规则
            "MATCH,📡 其他服务"
        )

        val dns = DnsConfig(
            enable = true,
            nameserver = listOf(
                "https://223.5.5.5/dns-query",
                "https://1.12.12.12/dns-query",
                "https://120.53.53.53/dns-query"
            ),
            fallback = listOf(
                "https://1.1.1.1/dns-query",
                "https://8.8.8.8/dns-query",
                "https://9.9.9.9/dns-query"
            ),
            fallbackFilter = FallbackFilter(
                listOf("240.0.0.0/4")
            )
        )

        // The three port bases are 7890, 7891 and 7892, one apart. If any of them is changed, they
        // must stay distinct, because two listeners cannot bind the same port on one address.
        // allowLan is false and mode is rule. In Clash, rule mode is the mode in which the rules
        // list above is applied; in other modes that list would be bypassed. logLevel is info, and
        // the TFO and UDP flags are both enabled. optimizeMeta is set to true for this
        // Meta-oriented template.
        val settings = AdvancedConfig(
            portBase = 7890,
            socksPortBase = 7891,
            redirPortBase = 7892,
            allowLan = false,
            mode = "rule",
            logLevel = "info",
            optimizeMeta = true,
            enableTfo = true,
            enableUdp = true
        )

        // The template built here is not returned unchanged: withoutIconGroupEmojiPrefixes
        // receives it and its result is what callers get. This means the group names in the
        // returned template may differ from the literals above. Rules and proxies entries match
        // groups only by exact name. So when you edit a group name, a rule target or that
        // function, check that every rule target and every proxies entry still names a group in
        // the returned template. The id clash_meta_advanced and TemplateType.CLASH_META_ADVANCED
        // are how this template is told apart from others, so changing either affects anything
        // that looks it up by them.
        return withoutIconGroupEmojiPrefixes(
            ConfigTemplate(
                id = "clash_meta_advanced",
                name = "Clash Meta 高级媒体",
                description = "专为 Clash Meta 设计的高级媒体模板，包含完整流媒体分流和图标支持",
                type = TemplateType.CLASH_META_ADVANCED,
                proxyGroups = proxyGroups,
                rules = rules,
                dns = dns,
                settings = settings
            )
        )
    }

}
