/*
 * Builds an ordered catalogue of preset Clash-style proxy configurations once per process and
 * keeps it in a public mutable list, next to a regex that strips leading emoji and symbol
 * characters from names. The object's initializer runs on first access and appends every preset in
 * a fixed order. Some presets are written inline as ConfigTemplate literals and others come from
 * factory functions. Inside a preset, groups and rules refer to each other only by exact name
 * strings, so a rule's last field or a group's proxies entry must match another group's name
 * exactly, emoji and space included. Callers read or change the list directly, because this object
 * adds no lookup, copying or locking of its own.
 */
package com.belnovo.diodos.converter

// Holds the shared template list and the emoji-prefix pattern; the init block fills the list with
// the built-in configuration templates.
object TemplateManager {
    /**
     * A plain mutable list with no synchronization, so any caller can add, remove or reorder
     * entries after startup, and concurrent writers must lock for themselves. Entries keep the
     * insertion order of the init block: fourteen numbered presets from "basic" through the
     * work-and-development factory, then five more factory results, nineteen in all. Index 0 is
     * "basic", index 13 is the work-and-development preset and indices 14 to 18 hold the last
     * five. Nothing checks that ids are unique, so adding an entry whose id already exists leaves
     * two entries with that id. This declaration must stay above the init block, because Kotlin
     * runs property initializers and init blocks in source order and the block writes into this
     * list.
     */
    val templates = mutableListOf<ConfigTemplate>()
    /**
     * Anchored at the start of the input, it consumes one or more characters, each from Unicode
     * categories So or Sk (other and modifier symbols, which cover most emoji and each half of a
     * flag), the zero-width joiner U+200D, the variation selector U+FE0F, or one fixed surrogate
     * pair, followed by any whitespace. Java regex treats a supplementary code point as one
     * character, so a two-unit emoji counts as a single match. Example: "🚀 节点选择" loses the rocket
     * and the space, leaving "节点选择". "Ⓜ️ Microsoft" loses the circled letter, U+FE0F and the
     * space. "🇭🇰 香港" loses both flag halves. "自动选择" does not match at all, so replacing the match
     * leaves it unchanged.
     */
    val leadingEmojiPrefix = Regex("^(?:[\\p{So}\\p{Sk}]|\\u200D|\\uFE0F|\\uD835\\uDD4F)+\\s*")

    /**
     * 注册预设模板
     */
    init {
        // The block runs once, when the object is first accessed, under the JVM's
        // class-initialization lock, so other threads see the list only after it is complete. If
        // any constructor or factory call below throws, initialization fails with
        // ExceptionInInitializerError, and every later access to the object fails as well. The
        // clear call first leaves the list holding exactly the presets added below, in this order.
        // Each rules list follows Clash's first-match order. Keep the private-range DIRECT rules
        // above GEOIP,CN and keep MATCH last, because a catch-all placed earlier would capture all
        // traffic meant for the rules after it.
        templates.clear()

        // 模板 1: 基础配置
        templates.add(
            ConfigTemplate(
                id = "basic",
                name = "基础配置",
                description = "简单实用的基础配置，适合日常使用",
                version = 1,
                proxyGroups = listOf(
                    ProxyGroup(
                        name = "🚀 节点选择",
                        type = "select",
                        proxies = listOf("自动选择", "DIRECT")
                    ),
                    ProxyGroup(
                        name = "自动选择",
                        type = "url-test",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "全球直连",
                        type = "select",
                        proxies = listOf("DIRECT", "🚀 节点选择")
                    ),
                    ProxyGroup(
                        name = "🛑 广告拦截",
                        type = "select",
                        proxies = listOf("REJECT", "DIRECT")
                    ),
                    ProxyGroup(
                        name = "🐟 漏网之鱼",
                        type = "select",
                        proxies = listOf("🚀 节点选择", "全球直连", "DIRECT")
                    )
                ),
                rules = listOf(
                    "DOMAIN-SUFFIX,local,DIRECT",
                    "IP-CIDR,127.0.0.0/8,DIRECT",
                    "IP-CIDR,172.16.0.0/12,DIRECT",
                    "IP-CIDR,192.168.0.0/16,DIRECT",
                    "IP-CIDR,10.0.0.0/8,DIRECT",
                    "GEOIP,CN,全球直连",
                    "MATCH,🐟 漏网之鱼"
                ),
                dnsConfig = DnsConfig(
                    nameserver = listOf("223.5.5.5", "119.29.29.29"),
                    fallback = listOf("8.8.8.8", "1.1.1.1")
                )
            )
        )

        // 模板 2: 流媒体优化
        templates.add(
            ConfigTemplate(
                id = "streaming",
                name = "流媒体优化",
                description = "针对 Netflix、Disney+、YouTube 等流媒体服务优化",
                version = 2,
                proxyGroups = listOf(
                    ProxyGroup(
                        name = "🚀 节点选择",
                        type = "select",
                        proxies = listOf("自动选择", "香港节点", "台湾节点", "日本节点", "狮城节点", "美国节点", "DIRECT")
                    ),
                    ProxyGroup(
                        name = "自动选择",
                        type = "url-test",
                        interval = 300,
                        tolerance = 50
                    ),
                    ProxyGroup(
                        name = "🎬 Netflix",
                        type = "select",
                        proxies = listOf("香港节点", "台湾节点", "日本节点", "狮城节点", "美国节点")
                    ),
                    ProxyGroup(
                        name = "📺 Disney+",
                        type = "select",
                        proxies = listOf("香港节点", "台湾节点", "日本节点", "狮城节点", "美国节点")
                    ),
                    ProxyGroup(
                        name = "📹 YouTube",
                        type = "select",
                        proxies = listOf("🚀 节点选择", "香港节点", "台湾节点", "日本节点", "狮城节点", "美国节点")
                    ),
                    ProxyGroup(
                        name = "香港节点",
                        type = "url-test",
                        regex = "(港|HK|Hong Kong|🇭🇰)",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "台湾节点",
                        type = "url-test",
                        regex = "(台|TW|Taiwan|🇹🇼)",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "日本节点",
                        type = "url-test",
                        regex = "(日本|川日|东京|大阪|泉日|埼玉|沪日|深日|JP|Japan|🇯🇵)",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "狮城节点",
                        type = "url-test",
                        regex = "(新加坡|坡|狮城|SG|Singapore|🇸🇬)",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "美国节点",
                        type = "url-test",
                        regex = "(美|波特兰|达拉斯|俄勒冈|凤凰城|费利蒙|硅谷|拉斯维加斯|洛杉矶|圣何塞|圣克拉拉|西雅图|芝加哥|US|United States|🇺🇸)",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "全球直连",
                        type = "select",
                        proxies = listOf("DIRECT", "🚀 节点选择")
                    ),
                    ProxyGroup(
                        name = "🐟 漏网之鱼",
                        type = "select",
                        proxies = listOf("🚀 节点选择", "全球直连")
                    )
                ),
                rules = listOf(
                    "DOMAIN-SUFFIX,netflix.com,🎬 Netflix",
                    "DOMAIN-SUFFIX,netflix.net,🎬 Netflix",
                    "DOMAIN-SUFFIX,nflxext.com,🎬 Netflix",
                    "DOMAIN-SUFFIX,nflximg.net,🎬 Netflix",
                    "DOMAIN-SUFFIX,nflxso.net,🎬 Netflix",
                    "DOMAIN-SUFFIX,nflxvideo.net,🎬 Netflix",
                    "DOMAIN-SUFFIX,disney.com,📺 Disney+",
                    "DOMAIN-SUFFIX,disneyplus.com,📺 Disney+",
                    "DOMAIN-SUFFIX,disney-plus.net,📺 Disney+",
                    "DOMAIN-SUFFIX,disneystreaming.com,📺 Disney+",
                    "DOMAIN-SUFFIX,youtube.com,📹 YouTube",
                    "DOMAIN-SUFFIX,googlevideo.com,📹 YouTube",
                    "DOMAIN-SUFFIX,ytimg.com,📹 YouTube",
                    "DOMAIN-SUFFIX,local,DIRECT",
                    "IP-CIDR,127.0.0.0/8,DIRECT",
                    "IP-CIDR,172.16.0.0/12,DIRECT",
                    "IP-CIDR,192.168.0.0/16,DIRECT",
                    "IP-CIDR,10.0.0.0/8,DIRECT",
                    "GEOIP,CN,全球直连",
                    "MATCH,🐟 漏网之鱼"
                ),
                dnsConfig = DnsConfig(
                    enable = true,
                    nameserver = listOf("https://223.5.5.5/dns-query", "https://1.12.12.12/dns-query"),
                    fallback = listOf("https://1.1.1.1/dns-query", "https://8.8.8.8/dns-query")
                )
            )
        )

        // 模板 3: 均衡配置 (完整版)
        templates.add(
            ConfigTemplate(
                id = "balanced",
                name = "均衡配置",
                description = "全面均衡的配置，包含完整的策略组和规则",
                version = 6,
                proxyGroups = listOf(
                    ProxyGroup(
                        name = "🚀 节点选择",
                        type = "select",
                        proxies = listOf("自动选择", "香港节点", "台湾节点", "狮城节点", "日本节点", "美国节点", "韩国节点", "DIRECT")
                    ),
                    ProxyGroup(
                        name = "自动选择",
                        type = "url-test",
                        interval = 300,
                        tolerance = 50
                    ),
                    ProxyGroup(
                        name = "🤖 AI 平台",
                        type = "select",
                        proxies = listOf("美国节点", "日本节点", "狮城节点")
                    ),
                    ProxyGroup(
                        name = "📲 Telegram",
                        type = "select",
                        proxies = listOf("🚀 节点选择", "香港节点", "狮城节点")
                    ),
                    ProxyGroup(
                        name = "🎬 Netflix",
                        type = "select",
                        proxies = listOf("香港节点", "台湾节点", "日本节点", "狮城节点", "美国节点")
                    ),
                    ProxyGroup(
                        name = "📺 Disney+",
                        type = "select",
                        proxies = listOf("香港节点", "台湾节点", "日本节点", "狮城节点", "美国节点")
                    ),
                    ProxyGroup(
                        name = "📹 YouTube",
                        type = "select",
                        proxies = listOf("🚀 节点选择", "香港节点", "台湾节点", "日本节点", "狮城节点", "美国节点")
                    ),
                    ProxyGroup(
                        name = "🎵 Spotify",
                        type = "select",
                        proxies = listOf("🚀 节点选择", "香港节点", "美国节点")
                    ),
                    ProxyGroup(
                        name = "🍎 Apple",
                        type = "select",
                        proxies = listOf("DIRECT", "🚀 节点选择", "美国节点")
                    ),
                    ProxyGroup(
                        name = "Ⓜ️ Microsoft",
                        type = "select",
                        proxies = listOf("DIRECT", "🚀 节点选择")
                    ),
                    ProxyGroup(
                        name = "🎮 Game",
                        type = "select",
                        proxies = listOf("DIRECT", "🚀 节点选择")
                    ),
                    ProxyGroup(
                        name = "香港节点",
                        type = "url-test",
                        regex = "(港|HK|Hong Kong|🇭🇰)",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "台湾节点",
                        type = "url-test",
                        regex = "(台|TW|Taiwan|🇹🇼)",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "狮城节点",
                        type = "url-test",
                        regex = "(新加坡|坡|狮城|SG|Singapore|🇸🇬)",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "日本节点",
                        type = "url-test",
                        regex = "(日本|川日|东京|大阪|泉日|埼玉|沪日|深日|JP|Japan|🇯🇵)",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "美国节点",
                        type = "url-test",
                        regex = "(美|波特兰|达拉斯|俄勒冈|凤凰城|费利蒙|硅谷|拉斯维加斯|洛杉矶|圣何塞|圣克拉拉|西雅图|芝加哥|US|United States|🇺🇸)",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "韩国节点",
                        type = "url-test",
                        regex = "(KR|Korea|KOR|首尔|韩|韓|🇰🇷)",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "全球直连",
                        type = "select",
                        proxies = listOf("DIRECT", "🚀 节点选择")
                    ),
                    ProxyGroup(
                        name = "🛑 广告拦截",
                        type = "select",
                        proxies = listOf("REJECT", "DIRECT")
                    ),
                    ProxyGroup(
                        name = "🐟 漏网之鱼",
                        type = "select",
                        proxies = listOf("🚀 节点选择", "全球直连", "DIRECT")
                    )
                ),
                rules = listOf(
                    "DOMAIN-SUFFIX,openai.com,🤖 AI 平台",
                    "DOMAIN-SUFFIX,chatgpt.com,🤖 AI 平台",
                    "DOMAIN-SUFFIX,anthropic.com,🤖 AI 平台",
                    "DOMAIN-SUFFIX,claude.ai,🤖 AI 平台",
                    "DOMAIN-SUFFIX,telegram.org,📲 Telegram",
                    "DOMAIN-SUFFIX,t.me,📲 Telegram",
                    "DOMAIN-SUFFIX,netflix.com,🎬 Netflix",
                    "DOMAIN-SUFFIX,netflix.net,🎬 Netflix",
                    "DOMAIN-SUFFIX,disney.com,📺 Disney+",
                    "DOMAIN-SUFFIX,disneyplus.com,📺 Disney+",
                    "DOMAIN-SUFFIX,youtube.com,📹 YouTube",
                    "DOMAIN-SUFFIX,googlevideo.com,📹 YouTube",
                    "DOMAIN-SUFFIX,spotify.com,🎵 Spotify",
                    "DOMAIN-SUFFIX,scdn.co,🎵 Spotify",
                    "DOMAIN-SUFFIX,apple.com,🍎 Apple",
                    "DOMAIN-SUFFIX,icloud.com,🍎 Apple",
                    "DOMAIN-SUFFIX,microsoft.com,Ⓜ️ Microsoft",
                    "DOMAIN-SUFFIX,windows.com,Ⓜ️ Microsoft",
                    "DOMAIN-SUFFIX,steampowered.com,🎮 Game",
                    "DOMAIN-SUFFIX,steamcommunity.com,🎮 Game",
                    "DOMAIN-SUFFIX,googlesyndication.com,🛑 广告拦截",
                    "DOMAIN-SUFFIX,googleadservices.com,🛑 广告拦截",
                    "DOMAIN-SUFFIX,local,DIRECT",
                    "IP-CIDR,127.0.0.0/8,DIRECT",
                    "IP-CIDR,172.16.0.0/12,DIRECT",
                    "IP-CIDR,192.168.0.0/16,DIRECT",
                    "IP-CIDR,10.0.0.0/8,DIRECT",
                    "GEOIP,CN,全球直连",
                    "MATCH,🐟 漏网之鱼"
                ),
                dnsConfig = DnsConfig(
                    enable = true,
                    nameserver = listOf("https://223.5.5.5/dns-query", "https://1.12.12.12/dns-query"),
                    fallback = listOf("https://1.1.1.1/dns-query", "https://8.8.8.8/dns-query"),
                    fallbackFilter = FallbackFilter()
                ),
                advancedConfig = AdvancedConfig(
                    allowLan = false
                )
            )
        )

        // 模板 4: 全局代理
        templates.add(
            ConfigTemplate(
                id = "global",
                name = "全局代理",
                description = "所有流量通过代理，适合严格的访问控制",
                version = 1,
                proxyGroups = listOf(
                    ProxyGroup(
                        name = "🚀 节点选择",
                        type = "select",
                        proxies = listOf("自动选择")
                    ),
                    ProxyGroup(
                        name = "自动选择",
                        type = "url-test",
                        interval = 300
                    )
                ),
                rules = listOf(
                    "DOMAIN-SUFFIX,local,DIRECT",
                    "IP-CIDR,127.0.0.0/8,DIRECT",
                    "MATCH,🚀 节点选择"
                )
            )
        )

        // 模板 5: 智能选择
        templates.add(
            ConfigTemplate(
                id = "auto",
                name = "智能选择",
                description = "基于延迟自动选择最佳节点",
                version = 5,
                proxyGroups = listOf(
                    ProxyGroup(
                        name = "自动选择",
                        type = "url-test",
                        interval = 60,
                        tolerance = 20
                    ),
                    ProxyGroup(
                        name = "全球直连",
                        type = "select",
                        proxies = listOf("DIRECT")
                    )
                ),
                rules = listOf(
                    "DOMAIN-SUFFIX,local,DIRECT",
                    "IP-CIDR,127.0.0.0/8,DIRECT",
                    "IP-CIDR,172.16.0.0/12,DIRECT",
                    "IP-CIDR,192.168.0.0/16,DIRECT",
                    "IP-CIDR,10.0.0.0/8,DIRECT",
                    "GEOIP,CN,全球直连",
                    "MATCH,自动选择"
                ),
                advancedConfig = AdvancedConfig(
                    allowLan = false
                )
            )
        )

        // 模板 6: 中国优化
        templates.add(
            ConfigTemplate(
                id = "china_optimized",
                name = "中国优化",
                description = "针对中国大陆用户优化，国内直连，国外代理",
                version = 6,
                proxyGroups = listOf(
                    ProxyGroup(
                        name = "🚀 节点选择",
                        type = "select",
                        proxies = listOf("自动选择", "香港节点", "台湾节点", "日本节点", "狮城节点", "DIRECT")
                    ),
                    ProxyGroup(
                        name = "自动选择",
                        type = "url-test",
                        interval = 300,
                        tolerance = 50
                    ),
                    ProxyGroup(
                        name = "香港节点",
                        type = "url-test",
                        regex = "(港|HK|Hong Kong|🇭🇰)",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "台湾节点",
                        type = "url-test",
                        regex = "(台|TW|Taiwan|🇹🇼)",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "日本节点",
                        type = "url-test",
                        regex = "(日本|川日|东京|大阪|泉日|埼玉|沪日|深日|JP|Japan|🇯🇵)",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "狮城节点",
                        type = "url-test",
                        regex = "(新加坡|坡|狮城|SG|Singapore|🇸🇬)",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "🎯 全球直连",
                        type = "select",
                        proxies = listOf("DIRECT")
                    ),
                    ProxyGroup(
                        name = "🛑 广告拦截",
                        type = "select",
                        proxies = listOf("REJECT", "DIRECT")
                    )
                ),
                rules = listOf(
                    "DOMAIN-SUFFIX,googlesyndication.com,🛑 广告拦截",
                    "DOMAIN-SUFFIX,googleadservices.com,🛑 广告拦截",
                    "DOMAIN-SUFFIX,doubleclick.net,🛑 广告拦截",
                    "DOMAIN-SUFFIX,cn,🎯 全球直连",
                    "DOMAIN-KEYWORD,baidu,🎯 全球直连",
                    "DOMAIN-KEYWORD,taobao,🎯 全球直连",
                    "DOMAIN-KEYWORD,alipay,🎯 全球直连",
                    "DOMAIN-KEYWORD,wechat,🎯 全球直连",
                    "DOMAIN-KEYWORD,qq,🎯 全球直连",
                    "DOMAIN-SUFFIX,aliyun.com,🎯 全球直连",
                    "DOMAIN-SUFFIX,163.com,🎯 全球直连",
                    "DOMAIN-SUFFIX,126.com,🎯 全球直连",
                    "DOMAIN-SUFFIX,sina.com.cn,🎯 全球直连",
                    "DOMAIN-SUFFIX,weibo.com,🎯 全球直连",
                    "DOMAIN-SUFFIX,bilibili.com,🎯 全球直连",
                    "DOMAIN-SUFFIX,qq.com,🎯 全球直连",
                    "DOMAIN-SUFFIX,local,DIRECT",
                    "IP-CIDR,127.0.0.0/8,DIRECT",
                    "IP-CIDR,172.16.0.0/12,DIRECT",
                    "IP-CIDR,192.168.0.0/16,DIRECT",
                    "IP-CIDR,10.0.0.0/8,DIRECT",
                    "IP-CIDR,100.64.0.0/10,DIRECT",
                    "GEOIP,CN,🎯 全球直连",
                    "MATCH,🚀 节点选择"
                ),
                dnsConfig = DnsConfig(
                    nameserver = listOf("https://223.5.5.5/dns-query", "https://119.29.29.29/dns-query"),
                    fallback = listOf("https://1.1.1.1/dns-query", "https://8.8.8.8/dns-query"),
                    fallbackFilter = FallbackFilter()
                )
            )
        )

        // 模板 7: 全球加速
        templates.add(
            ConfigTemplate(
                id = "global_accelerate",
                name = "全球加速",
                description = "全球流量加速，多地区节点智能选择",
                version = 5,
                proxyGroups = listOf(
                    ProxyGroup(
                        name = "全球加速",
                        type = "select",
                        proxies = listOf("⚡ 负载均衡", "自动选择", "🇭🇰 香港", "🇨🇳 台湾", "🇯🇵 日本", "🇸🇬 新加坡", "🇺🇲 美国", "🇪🇺 欧洲", "DIRECT")
                    ),
                    ProxyGroup(
                        name = "⚡ 负载均衡",
                        type = "load-balance",
                        strategy = "round-robin",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "自动选择",
                        type = "url-test",
                        interval = 300,
                        tolerance = 50
                    ),
                    ProxyGroup(
                        name = "🇭🇰 香港",
                        type = "url-test",
                        regex = "(港|HK|Hong Kong|🇭🇰)",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "🇨🇳 台湾",
                        type = "url-test",
                        regex = "(台|TW|Taiwan|🇹🇼)",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "🇯🇵 日本",
                        type = "url-test",
                        regex = "(日本|川日|东京|大阪|泉日|埼玉|沪日|深日|JP|Japan|🇯🇵)",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "🇸🇬 新加坡",
                        type = "url-test",
                        regex = "(新加坡|坡|狮城|SG|Singapore|🇸🇬)",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "🇺🇲 美国",
                        type = "url-test",
                        regex = "(美|波特兰|达拉斯|俄勒冈|凤凰城|费利蒙|硅谷|拉斯维加斯|洛杉矶|圣何塞|圣克拉拉|西雅图|芝加哥|US|United States|🇺🇸)",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "🇪🇺 欧洲",
                        type = "url-test",
                        regex = "(英|法|德|荷|瑞|UK|FR|DE|NL|CH|Europe|欧洲)",
                        interval = 300
                    )
                ),
                rules = listOf(
                    "DOMAIN-SUFFIX,local,DIRECT",
                    "IP-CIDR,127.0.0.0/8,DIRECT",
                    "IP-CIDR,172.16.0.0/12,DIRECT",
                    "IP-CIDR,192.168.0.0/16,DIRECT",
                    "IP-CIDR,10.0.0.0/8,DIRECT",
                    "MATCH,全球加速"
                ),
                advancedConfig = AdvancedConfig(
                    allowLan = false
                )
            )
        )

        // 模板 8: 综合优化
        templates.add(createComprehensiveTemplate())

        // 模板 9: OpenAI 专用
        templates.add(
            ConfigTemplate(
                id = "openai",
                name = "OpenAI 专用",
                description = "专为访问 ChatGPT、Claude 等 AI 服务优化",
                version = 7,
                proxyGroups = listOf(
                    ProxyGroup(
                        name = "🤖 AI 服务",
                        type = "select",
                        proxies = listOf("美国节点", "日本节点", "狮城节点", "自动选择")
                    ),
                    ProxyGroup(
                        name = "自动选择",
                        type = "url-test",
                        interval = 300,
                        tolerance = 50
                    ),
                    ProxyGroup(
                        name = "美国节点",
                        type = "url-test",
                        regex = "(美|US|United States|🇺🇸)",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "日本节点",
                        type = "url-test",
                        regex = "(日本|JP|Japan|🇯🇵)",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "狮城节点",
                        type = "url-test",
                        regex = "(新加坡|SG|Singapore|🇸🇬)",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "其他代理",
                        type = "select",
                        proxies = listOf("自动选择", "DIRECT")
                    ),
                    ProxyGroup(
                        name = "全球直连",
                        type = "select",
                        proxies = listOf("DIRECT")
                    )
                ),
                rules = listOf(
                    "DOMAIN-SUFFIX,openai.com,🤖 AI 服务",
                    "DOMAIN-SUFFIX,chatgpt.com,🤖 AI 服务",
                    "DOMAIN-SUFFIX,oaistatic.com,🤖 AI 服务",
                    "DOMAIN-SUFFIX,oaiusercontent.com,🤖 AI 服务",
                    "DOMAIN-KEYWORD,openai,🤖 AI 服务",
                    "DOMAIN-SUFFIX,anthropic.com,🤖 AI 服务",
                    "DOMAIN-SUFFIX,claude.ai,🤖 AI 服务",
                    "DOMAIN-SUFFIX,gemini.google.com,🤖 AI 服务",
                    "DOMAIN-SUFFIX,bard.google.com,🤖 AI 服务",
                    "DOMAIN-SUFFIX,perplexity.ai,🤖 AI 服务",
                    "DOMAIN-SUFFIX,midjourney.com,🤖 AI 服务",
                    "DOMAIN-SUFFIX,local,DIRECT",
                    "IP-CIDR,127.0.0.0/8,DIRECT",
                    "IP-CIDR,172.16.0.0/12,DIRECT",
                    "IP-CIDR,192.168.0.0/16,DIRECT",
                    "IP-CIDR,10.0.0.0/8,DIRECT",
                    "GEOIP,CN,全球直连",
                    "MATCH,其他代理"
                ),
                dnsConfig = DnsConfig(
                    nameserver = listOf("https://1.1.1.1/dns-query", "https://8.8.8.8/dns-query"),
                    fallback = listOf("https://1.1.1.1/dns-query")
                )
            )
        )

        // 模板 10: 详细规则分流
        templates.add(createDetailedRoutingTemplate())

        // 模板 11: 极简配置
        templates.add(
            ConfigTemplate(
                id = "minimal",
                name = "极简配置",
                description = "仅保留自动测速、国内直连和兜底代理，适合低占用设备",
                version = 1,
                proxyGroups = listOf(
                    ProxyGroup(
                        name = "🚀 代理",
                        type = "url-test",
                        interval = 300
                    )
                ),
                rules = listOf(
                    "DOMAIN-SUFFIX,local,DIRECT",
                    "IP-CIDR,127.0.0.0/8,DIRECT",
                    "IP-CIDR,192.168.0.0/16,DIRECT",
                    "IP-CIDR,10.0.0.0/8,DIRECT",
                    "GEOIP,CN,DIRECT",
                    "MATCH,🚀 代理"
                ),
                dnsConfig = DnsConfig(
                    nameserver = listOf("223.5.5.5", "119.29.29.29"),
                    fallback = listOf("8.8.8.8", "1.1.1.1")
                )
            )
        )

        // 模板 12: 游戏优化
        templates.add(createGamingTemplate())

        // 模板 13: 隐私防护
        templates.add(
            ConfigTemplate(
                id = "privacy",
                name = "隐私防护",
                description = "默认代理境外流量并拦截常见广告与追踪域名，使用加密 DNS",
                version = 4,
                proxyGroups = listOf(
                    ProxyGroup(
                        name = "🛡️ 隐私代理",
                        type = "select",
                        proxies = listOf("隐私优选", "手动选择")
                    ),
                    ProxyGroup(
                        name = "隐私优选",
                        type = "url-test",
                        proxies = listOf("ALL_PROXIES"),
                        interval = 300,
                        tolerance = 50
                    ),
                    ProxyGroup(
                        name = "手动选择",
                        type = "select",
                        proxies = listOf("ALL_PROXIES")
                    ),
                    ProxyGroup(
                        name = "🛑 广告与追踪",
                        type = "select",
                        proxies = listOf("REJECT", "DIRECT")
                    ),
                    ProxyGroup(
                        name = "🌍 国内直连",
                        type = "select",
                        proxies = listOf("DIRECT", "🛡️ 隐私代理")
                    )
                ),
                rules = listOf(
                    "DOMAIN-SUFFIX,doubleclick.net,🛑 广告与追踪",
                    "DOMAIN-SUFFIX,googlesyndication.com,🛑 广告与追踪",
                    "DOMAIN-SUFFIX,googleadservices.com,🛑 广告与追踪",
                    "DOMAIN-SUFFIX,app-measurement.com,🛑 广告与追踪",
                    "DOMAIN-SUFFIX,adjust.com,🛑 广告与追踪",
                    "DOMAIN-SUFFIX,appsflyer.com,🛑 广告与追踪",
                    "DOMAIN-SUFFIX,branch.io,🛑 广告与追踪",
                    "DOMAIN-SUFFIX,scorecardresearch.com,🛑 广告与追踪",
                    "DOMAIN-SUFFIX,local,DIRECT",
                    "IP-CIDR,127.0.0.0/8,DIRECT",
                    "IP-CIDR,172.16.0.0/12,DIRECT",
                    "IP-CIDR,192.168.0.0/16,DIRECT",
                    "IP-CIDR,10.0.0.0/8,DIRECT",
                    "IP-CIDR,100.64.0.0/10,DIRECT",
                    "GEOIP,CN,🌍 国内直连",
                    "MATCH,🛡️ 隐私代理"
                ),
                dnsConfig = DnsConfig(
                    enable = false,
                    nameserver = listOf("https://223.5.5.5/dns-query", "https://1.12.12.12/dns-query"),
                    fallback = listOf("https://dns.quad9.net/dns-query", "https://1.1.1.1/dns-query"),
                    fallbackFilter = FallbackFilter()
                ),
                advancedConfig = AdvancedConfig(
                    allowLan = false
                )
            )
        )

        // 模板 14: 工作与开发
        templates.add(createWorkAndDevelopmentTemplate())

        // The five factory results are appended after the fourteen numbered presets, so this one
        // lands at index 14. Each returned value must be a ConfigTemplate for add to accept it. An
        // exception thrown here aborts the whole initializer, and the presets already added above
        // are lost with it.
        templates.add(createClashMetaLiteTemplate())
        // Lands at index 15. Adding, removing or reordering any call above this one shifts that
        // index, so code that looks presets up by position rather than by id would silently pick a
        // different preset.
        templates.add(createClashMetaAdvancedTemplate())
        // Lands at index 16, directly after the previous factory result, because add always
        // appends to the end of the list.
        templates.add(createClashMetaProTemplate())
        // Lands at index 17. Its id must differ from all eighteen other entries if callers look
        // presets up by id, since the list itself accepts duplicate ids.
        templates.add(createClashMetaProV2Template())
        // The last preset added, at index 18, which makes the list size 19 once the initializer
        // finishes without an exception.
        templates.add(createClashMetaAITemplate())
    }

}
