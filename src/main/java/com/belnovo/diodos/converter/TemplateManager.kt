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

    // ─── from TemplateManager.2.kt ───
    /*
     * Builds one fixed Clash Meta configuration template aimed at AI services: a list of proxy groups,
     * a list of rule strings, DoH DNS settings and port and mode settings, all wrapped in a
     * ConfigTemplate. Rules send traffic to groups by exact group name. Each per-service select group
     * offers region groups plus the automatic "AI 优选" group. The region groups are url-test groups
     * whose filter regex picks nodes by name, so a node named "US-01" matches "(美|US|United
     * States|🇺🇸)". Traffic that no earlier rule matches falls to the final MATCH rule and the "🐟 漏网之鱼"
     * group. Nothing is cached or shared between calls, because each call builds new lists.
     */
    /**
 * Holds only the four private icon URL prefixes and the template builder, with no mutable state,
 * so calls can come in any order. Every url-test group in the template uses interval 60 and the
 * shared tolerance of 30. Under Clash's url-test behaviour a group switches only when another node
 * beats the current one by more than the tolerance. With the current node at 120 and another at
 * 100, the gap of 20 keeps the current node. The ICON_CDN prefix serves the AI selector, AI 优选,
 * Character.AI, Leonardo AI and 其他 AI icons.
 */
    // 图标CDN源
    private val ICON_CDN = "https://raw.githubusercontent.com/Koolson/Qure/master/IconSet/Color/"
    /**
     * Prefix for the icons of Midjourney, Perplexity, Poe.com, Stability AI, Hugging Face, Notion
     * AI, Runway, Suno AI, ElevenLabs and Pika Labs. Icon URLs are built by plain string
     * concatenation with no separator added, so every prefix must keep its trailing slash. Prefix
     * + "suno.png" then yields a path ending in "/light/suno.png", and dropping the slash would
     * fuse the directory and file names.
     */
    private val ICON_CDN_NPMMIRROR = "https://registry.npmmirror.com/@lobehub/icons-static-png/latest/files/light/"
    /**
     * Prefix used for the ChatGPT, Claude, Gemini and 美国节点 icons. Some file names carry a literal
     * "(1)", as in "claude(1).png", and are appended without any URL escaping. The names here must
     * therefore match that exact spelling, parentheses included.
     */
    private val ICON_CDN_ICON_RULE = "https://raw.githubusercontent.com/lige47/QuanX-icon-rule/main/icon/"
    /**
     * Prefix for the catch-all, 其他服务, ad-block and 国内服务 icons and for most region groups, and 台湾节点
     * also takes "China.png" from here. The 南非节点 group uses a complete literal URL instead of any
     * prefix, so changing this prefix does not move that icon.
     */
    private val ICON_CDN2 = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/"

    /**
     * Clash Meta 专业 AI 模板
     */
    fun createClashMetaAITemplate(): ConfigTemplate {
        // 自动测速容差
        val autoTestTolerance = 30

        // 构建所有代理组（全部使用 select 或 url-test）
        val proxyGroups = listOf(
            // 核心 AI 组
            ProxyGroup(
                name = "🤖 AI 选择器",
                type = "select",
                proxies = listOf("AI 优选", "美国节点", "新加坡节点", "日本节点", "台湾节点", "德国节点", "英国节点", "加拿大节点", "澳大利亚节点", "法国节点", "韩国节点", "印度节点", "巴西节点", "墨西哥节点", "南非节点", "DIRECT"),
                icon = ICON_CDN + "AI.png"
            ),
            ProxyGroup(
                name = "AI 优选",
                type = "url-test",
                proxies = listOf("ALL_PROXIES"),
                url = "http://www.gstatic.com/generate_204",
                interval = 60,
                tolerance = autoTestTolerance,
                icon = ICON_CDN + "Auto.png"
            ),
            
            // ChatGPT
            ProxyGroup(
                name = "💬 ChatGPT",
                type = "select",
                proxies = listOf("美国节点", "新加坡节点", "日本节点", "英国节点", "德国节点", "加拿大节点", "澳大利亚节点", "AI 优选"),
                icon = ICON_CDN_ICON_RULE + "ChatGPT-green.png"
            ),

            ProxyGroup(
                name = "🧠 Claude",
                type = "select",
                proxies = listOf("美国节点", "英国节点", "德国节点", "法国节点", "新加坡节点", "AI 优选"),
                icon = ICON_CDN_ICON_RULE + "claude(1).png"
            ),

            // Gemini - 美新日澳节点
            ProxyGroup(
                name = "🔮 Gemini",
                type = "select",
                proxies = listOf("美国节点", "新加坡节点", "日本节点", "澳大利亚节点", "AI 优选"),
                icon = ICON_CDN_ICON_RULE + "gemini(1).png"
            ),

            // Midjourney - 美国主导
            ProxyGroup(
                name = "🎨 Midjourney",
                type = "select",
                proxies = listOf("美国节点", "英国节点", "新加坡节点", "日本节点", "AI 优选"),
                icon = ICON_CDN_NPMMIRROR + "midjourney.png"
            ),

            // Perplexity - 美国主导
            ProxyGroup(
                name = "🤖 Perplexity",
                type = "select",
                proxies = listOf("美国节点", "新加坡节点", "英国节点", "德国节点", "AI 优选"),
                icon = ICON_CDN_NPMMIRROR + "perplexity-color.png"
            ),

            // Character.AI - 美国主导
            ProxyGroup(
                name = "💡 Character.AI",
                type = "select",
                proxies = listOf("美国节点", "新加坡节点", "日本节点", "AI 优选"),
                icon = ICON_CDN + "AI.png"
            ),

            // Poe.com - 美国主导
            ProxyGroup(
                name = "🎭 Poe.com",
                type = "select",
                proxies = listOf("美国节点", "新加坡节点", "日本节点", "AI 优选"),
                icon = ICON_CDN_NPMMIRROR + "poe-color.png"
            ),

            // Stability AI - 美欧主导
            ProxyGroup(
                name = "🔬 Stability AI",
                type = "select",
                proxies = listOf("美国节点", "英国节点", "德国节点", "AI 优选"),
                icon = ICON_CDN_NPMMIRROR + "stability-color.png"
            ),

            // Hugging Face - 美欧混合
            ProxyGroup(
                name = "🎯 Hugging Face",
                type = "select",
                proxies = listOf("美国节点", "新加坡节点", "德国节点", "英国节点", "AI 优选"),
                icon = ICON_CDN_NPMMIRROR + "huggingface-color.png"
            ),

            // Notion AI - 美国主导
            ProxyGroup(
                name = "📝 Notion AI",
                type = "select",
                proxies = listOf("美国节点", "新加坡节点", "日本节点", "AI 优选"),
                icon = ICON_CDN_NPMMIRROR + "notion.png"
            ),

            // Runway - 美国主导
            ProxyGroup(
                name = "📊 Runway",
                type = "select",
                proxies = listOf("美国节点", "英国节点", "新加坡节点", "AI 优选"),
                icon = ICON_CDN_NPMMIRROR + "runway.png"
            ),

            // Suno AI - 美国主导
            ProxyGroup(
                name = "🎵 Suno AI",
                type = "select",
                proxies = listOf("美国节点", "新加坡节点", "英国节点", "AI 优选"),
                icon = ICON_CDN_NPMMIRROR + "suno.png"
            ),

            // ElevenLabs - 美国主导
            ProxyGroup(
                name = "🎤 ElevenLabs",
                type = "select",
                proxies = listOf("美国节点", "英国节点", "德国节点", "AI 优选"),
                icon = ICON_CDN_NPMMIRROR + "elevenlabs.png"
            ),

            // Pika Labs - 美国主导
            ProxyGroup(
                name = "🎬 Pika Labs",
                type = "select",
                proxies = listOf("美国节点", "新加坡节点", "日本节点", "AI 优选"),
                icon = ICON_CDN_NPMMIRROR + "pika.png"
            ),

            // Leonardo AI - 美国主导
            ProxyGroup(
                name = "🎨 Leonardo AI",
                type = "select",
                proxies = listOf("美国节点", "新加坡节点", "澳大利亚节点", "AI 优选"),
                icon = ICON_CDN + "AI.png"
            ),

            // 漏网之鱼
            ProxyGroup(
                name = "🐟 漏网之鱼",
                type = "select",
                proxies = listOf("🤖 AI 选择器", "AI 优选", "DIRECT"),
                icon = ICON_CDN2 + "Final.png"
            ),

            // 其他AI服务
            ProxyGroup(
                name = "🌐 其他 AI",
                type = "select",
                proxies = listOf("AI 优选", "美国节点", "新加坡节点", "日本节点"),
                icon = ICON_CDN + "AI.png"
            ),

            // 其他服务
            ProxyGroup(
                name = "🌐 其他服务",
                type = "select",
                proxies = listOf("DIRECT", "AI 优选"),
                icon = ICON_CDN2 + "Global.png"
            ),

            // 广告拦截
            ProxyGroup("🛑 广告拦截", "select", proxies = listOf("REJECT", "DIRECT"), icon = ICON_CDN2 + "AdBlack.png"),

            // 国内服务
            ProxyGroup("🌍 国内服务", "select", proxies = listOf("DIRECT", "香港节点", "台湾节点"), icon = ICON_CDN2 + "China.png"),

            // 国家地区选择（使用关键词自动匹配）
            ProxyGroup("美国节点", "url-test", filter = "(美|US|United States|🇺🇸)", url = "http://www.gstatic.com/generate_204", interval = 60, tolerance = autoTestTolerance, icon = ICON_CDN_ICON_RULE + "US(1).png"),
            ProxyGroup("新加坡节点", "url-test", filter = "(新加坡|坡|狮城|SG|Singapore|🇸🇬)", url = "http://www.gstatic.com/generate_204", interval = 60, tolerance = autoTestTolerance, icon = ICON_CDN2 + "Singapore.png"),
            ProxyGroup("日本节点", "url-test", filter = "(日本|川日|东京|大阪|泉日|埼玉|沪日|深日|JP|Japan|🇯🇵)", url = "http://www.gstatic.com/generate_204", interval = 60, tolerance = autoTestTolerance, icon = ICON_CDN2 + "Japan.png"),
            ProxyGroup("台湾节点", "url-test", filter = "(台|TW|Taiwan|🇹🇼)", url = "http://www.gstatic.com/generate_204", interval = 60, tolerance = autoTestTolerance, icon = ICON_CDN2 + "China.png"),
            ProxyGroup("英国节点", "url-test", filter = "(英|UK|Britain|London|🇬🇧)", url = "http://www.gstatic.com/generate_204", interval = 60, tolerance = autoTestTolerance, icon = ICON_CDN2 + "UK.png"),
            ProxyGroup("德国节点", "url-test", filter = "(德|DE|Germany|🇩🇪)", url = "http://www.gstatic.com/generate_204", interval = 60, tolerance = autoTestTolerance, icon = ICON_CDN2 + "Germany.png"),
            ProxyGroup("法国节点", "url-test", filter = "(法|FR|France|🇫🇷)", url = "http://www.gstatic.com/generate_204", interval = 60, tolerance = autoTestTolerance, icon = ICON_CDN2 + "France.png"),
            ProxyGroup("加拿大节点", "url-test", filter = "(加拿大|CA|Canada|🇨🇦)", url = "http://www.gstatic.com/generate_204", interval = 60, tolerance = autoTestTolerance, icon = ICON_CDN2 + "Canada.png"),
            ProxyGroup("🇦🇺 澳大利亚节点", "url-test", filter = "(澳|AU|Australia|🇦🇺)", url = "http://www.gstatic.com/generate_204", interval = 60, tolerance = autoTestTolerance, icon = ICON_CDN2 + "Australia.png"),
            ProxyGroup("韩国节点", "url-test", filter = "(KR|Korea|KOR|首尔|韩|韓|🇰🇷)", url = "http://www.gstatic.com/generate_204", interval = 60, tolerance = autoTestTolerance, icon = ICON_CDN2 + "Korea.png"),
            ProxyGroup("🇮🇳 印度节点", "url-test", filter = "(印度|IN|India|🇮🇳)", url = "http://www.gstatic.com/generate_204", interval = 60, tolerance = autoTestTolerance, icon = ICON_CDN2 + "India.png"),
            ProxyGroup("🇧🇷 巴西节点", "url-test", filter = "(巴西|BR|Brazil|🇧🇷)", url = "http://www.gstatic.com/generate_204", interval = 60, tolerance = autoTestTolerance, icon = ICON_CDN2 + "Brazil.png"),
            ProxyGroup("🇲🇽 墨西哥节点", "url-test", filter = "(墨西哥|MX|Mexico|🇲🇽)", url = "http://www.gstatic.com/generate_204", interval = 60, tolerance = autoTestTolerance, icon = ICON_CDN2 + "Mexico.png"),
            ProxyGroup("🇿🇦 南非节点", "url-test", filter = "(南非|ZA|South Africa|🇿🇦)", url = "http://www.gstatic.com/generate_204", interval = 60, tolerance = autoTestTolerance, icon = "https://raw.githubusercontent.com/yammadev/flag-icons/refs/heads/master/png/ZA%402x.png")
        )

        // 规则列表
        val rules = listOf(
            "DOMAIN-SUFFIX,local,DIRECT",
            "IP-CIDR,127.0.0.0/8,DIRECT",
            "IP-CIDR,172.16.0.0/12,DIRECT",
            "IP-CIDR,192.168.0.0/16,DIRECT",
            "IP-CIDR,10.0.0.0/8,DIRECT",
            "IP-CIDR,100.64.0.0/10,DIRECT",
            // 广告拦截、国内服务与 AI 服务规则
            "GEOSITE,category-ads-all,🛑 广告拦截",
            "GEOSITE,cn,🌍 国内服务",
            "GEOIP,CN,🌍 国内服务",
            "GEOSITE,openai,💬 ChatGPT",
            "GEOSITE,anthropic,🧠 Claude",
            "DOMAIN-SUFFIX,gemini.google.com,🔮 Gemini",
            "GEOSITE,perplexity,🤖 Perplexity",
            "DOMAIN-SUFFIX,midjourney.com,🎨 Midjourney",
            "DOMAIN-SUFFIX,character.ai,💡 Character.AI",
            "GEOSITE,poe,🎭 Poe.com",
            "DOMAIN-SUFFIX,stability.ai,🔬 Stability AI",
            "GEOSITE,huggingface,🎯 Hugging Face",
            "GEOSITE,notion,📝 Notion AI",
            "DOMAIN-SUFFIX,runwayml.com,📊 Runway",
            "DOMAIN-SUFFIX,suno.ai,🎵 Suno AI",
            "DOMAIN-SUFFIX,elevenlabs.io,🎤 ElevenLabs",
            "DOMAIN-SUFFIX,pika.art,🎬 Pika Labs",
            "DOMAIN-SUFFIX,leonardo.ai,🎨 Leonardo AI",
            // 其他 AI 服务
            "DOMAIN-SUFFIX,replicate.com,🌐 其他 AI",
            "DOMAIN-SUFFIX,cohere.ai,🌐 其他 AI",
            "DOMAIN-SUFFIX,ai21.com,🌐 其他 AI",
            "DOMAIN-SUFFIX,jasper.ai,🌐 其他 AI",
            "DOMAIN-SUFFIX,copy.ai,🌐 其他 AI",
            "DOMAIN-SUFFIX,writesonic.com,🌐 其他 AI",
            "DOMAIN-SUFFIX,anyword.com,🌐 其他 AI",
            "DOMAIN-SUFFIX,surferseo.com,🌐 其他 AI",
            "DOMAIN-SUFFIX,frase.io,🌐 其他 AI",
            "DOMAIN-SUFFIX,scalenut.com,🌐 其他 AI",
            // 兜底
            "MATCH,🐟 漏网之鱼"
        )

        // DNS配置（使用DoH）
        val dns = DnsConfig(
            enable = true,
            nameserver = listOf(
                "https://1.1.1.1/dns-query", // Cloudflare DoH
                "https://8.8.8.8/dns-query",  // Google DNS DoH
                "https://9.9.9.9/dns-query",  // Quad9 DoH
                "https://208.67.222.222/dns-query", // OpenDNS DoH
                "https://dns.quad9.net/dns-query"      // Quad9 DoH
            ),
            fallback = listOf(
                "https://1.1.1.1/dns-query",  // Cloudflare DoH IP
                "https://8.8.8.8/dns-query",   // Google DNS DoH IP
                "https://9.9.9.9/dns-query"    // Quad9 DoH IP
            ),
            fallbackFilter = FallbackFilter(
                ipcidr = listOf("240.0.0.0/4")
            )
        )

        // 高级配置
        val advancedConfig = AdvancedConfig(
            mixedPort = 7890,
            socksPort = 7891,
            allowLan = false,
            mode = "rule",
            logLevel = "info",
            unifiedDelay = true,
            tcpConcurrent = true
        )

        // The assembled template, with id "clash_meta_ai" and category AI, is passed through
        // withoutIconGroupEmojiPrefixes, and whatever that call returns is the result. Rules and
        // proxies lists name groups by exact string, emoji included, as in "GEOSITE,openai,💬
        // ChatGPT". Renaming a group here therefore means changing every rule and list that cites
        // it. Clash reads rules top to bottom and takes the first match. That is why local and
        // private IP ranges come first, ads come before the cn rules, and MATCH stays last. Both
        // DNS lists use DoH endpoints, and fallbackFilter holds a single CIDR range.
        return TemplateManager.withoutIconGroupEmojiPrefixes(ConfigTemplate(
            id = "clash_meta_ai",
            name = "Clash Meta 专业 AI",
            description = "专为访问 AI 服务设计的 Clash Meta 模板，支持所有主流 AI 平台",
            category = ConfigCategory.AI,
            proxyGroups = proxyGroups,
            rules = rules,
            dnsConfig = dns,
            advancedConfig = advancedConfig
        ))
    }

    // ─── from TemplateManager.3.kt ───
    /*
     * Builds one fixed proxy configuration template per call: proxy groups, an ordered rule list, DNS
     * settings and general settings are assembled as local values, then wrapped into a ConfigTemplate.
     * That template goes through withoutIconGroupEmojiPrefixes before it is returned. Groups refer to
     * other groups, and rules refer to groups, only by name strings, so those names are the only link
     * between the parts. The object keeps no state, so each call builds new lists and callers get
     * independent results. Nothing here needs calls in any order.
     */
    // 模板管理器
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
                ipcidr = listOf("240.0.0.0/4")
            )
        )

        // The two ports are 7890 and 7891, one apart. If either is changed, they must stay
        // distinct, because two listeners cannot bind the same port on one address. allowLan is
        // false and mode is rule. In Clash, rule mode is the mode in which the rules list above is
        // applied; in other modes that list would be bypassed. logLevel is info.
        val settings = AdvancedConfig(
            port = 7890,
            socksPort = 7891,
            allowLan = false,
            mode = "rule",
            logLevel = "info"
        )

        // The template built here is not returned unchanged: withoutIconGroupEmojiPrefixes
        // receives it and its result is what callers get. This means the group names in the
        // returned template may differ from the literals above. Rules and proxies entries match
        // groups only by exact name. So when you edit a group name, a rule target or that
        // function, check that every rule target and every proxies entry still names a group in
        // the returned template. The id clash_meta_advanced is how this template is told apart
        // from others, so changing it affects anything that looks it up by it.
        return withoutIconGroupEmojiPrefixes(
            ConfigTemplate(
                id = "clash_meta_advanced",
                name = "Clash Meta 高级媒体",
                description = "专为 Clash Meta 设计的高级媒体模板，包含完整流媒体分流和图标支持",
                category = ConfigCategory.STREAMING,
                proxyGroups = proxyGroups,
                rules = rules,
                dnsConfig = dns,
                advancedConfig = settings
            )
        )
    }

    // ─── from TemplateManager.4.kt ───
    /*
     * Builds a built-in Clash Meta configuration template entirely in code and returns it as a
     * ConfigTemplate. Region groups that pick the fastest node are built first, then select groups for
     * services that list those regions, then an ordered rule list that sends traffic to groups, plus
     * DNS and advanced settings. Groups and rules refer to each other only through exact name strings,
     * so a group name, the proxies entries that point at it and the rule targets must match character
     * for character, emoji included. No state is kept, and every call builds new lists.
     */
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
                url = "http://www.gstatic.com/generate_204",
                interval = 300,
                tolerance = 50,
                icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Hong_Kong.png"
            ),
            ProxyGroup(
                name = "台湾节点",
                type = "url-test",
                filter = "(台|TW|Taiwan|🇹🇼)",
                url = "http://www.gstatic.com/generate_204",
                interval = 300,
                tolerance = 50,
                icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Taiwan.png"
            ),
            ProxyGroup(
                name = "日本节点",
                type = "url-test",
                filter = "(日本|JP|Japan|🇯🇵)",
                url = "http://www.gstatic.com/generate_204",
                interval = 300,
                tolerance = 50,
                icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Japan.png"
            ),
            ProxyGroup(
                name = "新加坡节点",
                type = "url-test",
                filter = "(新加坡|SG|Singapore|🇸🇬)",
                url = "http://www.gstatic.com/generate_204",
                interval = 300,
                tolerance = 50,
                icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Singapore.png"
            ),
            ProxyGroup(
                name = "美国节点",
                type = "url-test",
                filter = "(美|US|United States|🇺🇸)",
                url = "http://www.gstatic.com/generate_204",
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
                url = "http://www.gstatic.com/generate_204",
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
            unifiedDelay = true,
            tcpConcurrent = true
        )

        // The assembled template is passed through withoutIconGroupEmojiPrefixes, so callers
        // receive that function's result rather than the raw ConfigTemplate. The id, name,
        // description and version identify this built-in template.
        return withoutIconGroupEmojiPrefixes(ConfigTemplate(
            id = "clash_meta_lite",
            name = "Clash Meta 精简",
            description = "轻量级 Clash Meta 模板，提供常用分流与图标",
            category = ConfigCategory.STREAMING,
            proxyGroups = proxyGroups,
            rules = rules,
            dnsConfig = dns,
            advancedConfig = advanced
        ))
    }

    // ─── from TemplateManager.5.kt ───
    /*
     * Builds the fixed set of proxy configuration templates that the converter offers. Each factory
     * puts together a ConfigTemplate from four parts: proxy groups, an ordered list of rule strings,
     * DNS settings and advanced flags. Three of the factories pass their result through
     * withoutIconGroupEmojiPrefixes before returning it. getAllTemplates calls every factory again on
     * each call, so nothing is cached or shared between calls. Groups point at each other only through exact name strings in member lists and rules, so
     * a reference resolves only when the two strings match character for character, emoji prefix
     * included.
     */
    /** 预定义模板管理器 */
    /**
     * This is the only member of the url-test 自动选择 group in both the pro and streaming templates.
     * Keeping it in one constant makes both templates emit the same token, and nothing in this
     * object replaces it with real nodes.
     */
    private const val ALL_PROXIES_GROUP = "ALL_PROXIES"

    /**
     * Each call constructs four new templates. This order is the order callers receive.
     */
    fun getAllTemplates(): List<ConfigTemplate> = listOf(
        createClashMetaProTemplate(),
        createMinimalTemplate(),
        createStreamingTemplate(),
        createNullboardTemplate()
    )

    /** 空骨架模板：不含分组、规则、DNS 与高级配置 */
    private fun createNullboardTemplate(): ConfigTemplate {
        // This template is returned without the renaming step, which would change nothing on an
        // empty group list anyway. Null dns and advanced mean the template carries no settings of
        // those kinds.
        return ConfigTemplate(
            id = "nullboard",
            name = "完整模板",
            description = "so-clash 动态 fetch 完整 ~31 组 + 末尾自定义 test 组；so-quanx 完整 fallback_rules",
            category = ConfigCategory.COMPREHENSIVE,
            proxyGroups = emptyList(),
            rules = emptyList(),
            dnsConfig = null,
            advancedConfig = null
        )
    }

    /**
     * Compatibility template: three select groups, a rule list, and the same DNS and advanced
     * settings as the pro template.
     */
    private fun createMinimalTemplate(): ConfigTemplate {
        // DIRECT and REJECT are targets built into Clash. Any other member entry resolves only if
        // some group or node carries exactly that name.
        val groups = listOf(
            ProxyGroup(
                name = "多媒体切换",
                type = "select",
                proxies = listOf("选择Ta", "DIRECT")
            ),
            ProxyGroup(
                name = "广告拦截",
                type = "select",
                proxies = listOf("REJECT", "DIRECT")
            ),
            ProxyGroup(
                name = "兜底分流",
                type = "select",
                proxies = listOf("直连专区", "DIRECT")
            )
        )

        // Each entry is a "TYPE,match,target[,options]" string and is stored verbatim. Nothing
        // here parses, validates, sorts or deduplicates the list, so it reaches the output exactly
        // as written, ordering and repeats included.
        val rules = listOf(
            "DOMAIN-SUFFIX,local,DIRECT",
            "IP-CIDR,127.0.0.0/8,DIRECT",
            "IP-CIDR,172.16.0.0/12,DIRECT",
            "IP-CIDR,192.168.0.0/16,DIRECT",
            "IP-CIDR,10.0.0.0/8,DIRECT",
            "IP-CIDR,100.64.0.0/10,DIRECT",
            // 1. 私有 + 直连
            "DOMAIN-SUFFIX,cn,DIRECT",
            "IP-CIDR,172.16.0.0/12,DIRECT,hashkey=so-clash",
            "IP-CIDR,192.168.0.0/16,DIRECT,hashkey=so-clash",
            "IP-CIDR,10.0.0.0/8,DIRECT,hashkey=so-clash",
            "IP-CIDR,127.0.0.0/8,DIRECT,hashkey=so-clash",
            "IP-CIDR,172.16.0.0/12,DIRECT",
            "IP-CIDR,192.168.0.0/16,DIRECT",
            "IP-CIDR,10.0.0.0/8,DIRECT",
            "IP-CIDR,127.0.0.0/8,DIRECT",
            "IP-CIDR,100.64.0.0/10,DIRECT",
            // 2. 国内服务 直连
            "RULE-SET,Steam,🍡直连专区",
            "RULE-SET,Epic,🍡直连专区",
            "RULE-SET,China,🍡直连专区",
            "RULE-SET,WeChat,🍡直连专区",
            "RULE-SET,Direct,🍡直连专区",
            "RULE-SET,Bilibili_Download,🍡直连专区",
            "RULE-SET,Bilibili,🍡直连专区",
            "FINAL,兜底分流",
            "DOMAIN-SUFFIX,cn,DIRECT,hashkey=so-clash",
            "MATCH,兜底分流"
        )

        // Under Clash's fallback-filter, an answer from the nameserver list whose IP falls inside
        // an ipcidr range is replaced by the answer from the fallback list. Queries therefore go
        // to the first list by default and switch to the second only for matching results.
        val dnsConfig = DnsConfig(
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
                ipcidr = listOf("240.0.0.0/4")
            )
        )

        // These are the same advanced flags the pro and streaming templates use. The values go to
        // AdvancedConfig unchanged.
        val advanced = AdvancedConfig(
            unifiedDelay = true,
            tcpConcurrent = true
        )

        // None of these three group names contains a space, so renaming leaves them as they are
        // even if the classifier flags them. The call still sends this template through the same
        // normalization as the others.
        return withoutIconGroupEmojiPrefixes(ConfigTemplate(
            id = "minimal",
            name = "兼容模板",
            description = "极简配置 - 兼容模式",
            category = ConfigCategory.STREAMING,
            proxyGroups = groups,
            rules = rules,
            dnsConfig = dnsConfig,
            advancedConfig = advanced
        ))
    }

    @JvmStatic
    fun createClashMetaProTemplate(): ConfigTemplate {
        // The groups fall into four layers: top-level selectors, per-service selectors, the
        // ad-block and catch-all groups, and region url-test groups. A service group lists region
        // groups in preference order and keeps 自动选择 as its last resort. Region groups have no
        // member list; instead, their filter regex picks nodes by name, so a node named "HK-01"
        // joins 香港节点 through the "HK" alternative. For url-test, Clash reads interval in seconds
        // and tolerance in milliseconds. The first five regions probe every 240 s and switch only
        // when another node is more than 30 ms faster, while the later regions use 300 s and 40
        // ms.
        val groups = listOf(
            // 主干分组
            ProxyGroup(name = "🚀 节点选择", type = "select", icon = "https://raw.githubusercontent.com/fmz200/wool_scripts/main/icons/apps/select.png"),
            ProxyGroup(name = "多媒体切换", type = "select", proxies = listOf("流媒体精选", "音乐影音", "社交通讯", "AI 服务", "游戏娱乐", "自动选择", "DIRECT"), icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/DomesticMedia.png"),
            ProxyGroup(name = "流媒体精选", type = "select", proxies = listOf("🎬 Netflix", "📺 Disney+", "🍿 Prime Video", "📺 HBO Max", "📺 Hulu", "📺 Apple TV+", "📹 YouTube Premium", "📺 Bilibili", "自动选择"), icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Media.png"),
            ProxyGroup(name = "音乐影音", type = "select", proxies = listOf("🎵 Spotify", "🎵 YouTube Music", "🎵 Apple Music", "🎵 Tidal", "🎵 SoundCloud", "自动选择"), icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Apple_Music.png"),
            ProxyGroup(name = "社交通讯", type = "select", proxies = listOf("📲 Telegram", "📲 WhatsApp", "📲 Signal", "📲 Discord", "📲 Line", "自动选择"), icon = "https://raw.githubusercontent.com/fmz200/wool_scripts/main/icons/apps/Message.png"),
            ProxyGroup(
                name = "AI 服务",
                type = "select",
                proxies = listOf(
                    "💬 ChatGPT", "🧠 Claude", "🔮 Gemini", "🤖 Perplexity", 
                    "🎨 Midjourney", "💡 Character.AI", "📊 Runway", "🎵 Suno AI", 
                    "🎤 ElevenLabs", "🎬 Pika Labs", "🌐 其他 AI", "自动选择"
                ),
                icon = "https://raw.githubusercontent.com/lige47/QuanX-icon-rule/main/icon/ChatGPT-green.png"
            ),
            ProxyGroup(name = "游戏娱乐", type = "select", proxies = listOf("🎮 Steam", "🎮 Epic Games", "🎮 Xbox", "🎮 PlayStation", "🎮 Nintendo", "🎮 Riot Games", "📊 流媒体游戏", "自动选择"), icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Game.png"),
            ProxyGroup(name = "自动选择", type = "url-test", proxies = listOf(ALL_PROXIES_GROUP), url = "http://www.gstatic.com/generate_204", interval = 300, tolerance = 30, icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Auto.png"),

            // 流媒体分组
            ProxyGroup(name = "🎬 Netflix", type = "select", proxies = listOf("香港节点", "台湾节点", "日本节点", "新加坡节点", "美国节点", "英国节点", "德国节点", "加拿大节点", "自动选择"), icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Netflix.png"),

            ProxyGroup(name = "📺 Disney+", type = "select", proxies = listOf("美国节点", "新加坡节点", "香港节点", "日本节点", "台湾节点", "英国节点", "自动选择"), icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Disney.png"),
            ProxyGroup(name = "🍿 Prime Video", type = "select", proxies = listOf("美国节点", "日本节点", "英国节点", "德国节点", "自动选择"), icon = "https://raw.githubusercontent.com/lige47/QuanX-icon-rule/main/icon/PrimeVideo.png"),
            ProxyGroup(name = "📺 HBO Max", type = "select", proxies = listOf("美国节点", "英国节点", "自动选择"), icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/HBO_Max.png"),
            ProxyGroup(name = "📺 Hulu", type = "select", proxies = listOf("美国节点", "自动选择"), icon = "https://raw.githubusercontent.com/fmz200/wool_scripts/main/icons/apps/Hulu.png"),
            ProxyGroup(name = "🍎 Apple TV+", type = "select", proxies = listOf("美国节点", "新加坡节点", "日本节点", "自动选择"), icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/dark/Apple_TV_Plus.png"),
            ProxyGroup(name = "📹 YouTube Premium", type = "select", proxies = listOf("美国节点", "新加坡节点", "日本节点", "香港节点", "台湾节点", "自动选择"), icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/YouTube.png"),
            ProxyGroup(name = "📺 Bilibili", type = "select", proxies = listOf("DIRECT", "香港节点", "台湾节点"), icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/bilibili.png"),
            ProxyGroup(name = "🎵 Spotify", type = "select", proxies = listOf("美国节点", "英国节点", "新加坡节点", "自动选择"), icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Spotify.png"),
            ProxyGroup(name = "🎵 SoundCloud", type = "select", proxies = listOf("美国节点", "英国节点", "德国节点", "自动选择"), icon = "https://is1-ssl.mzstatic.com/image/thumb/Purple221/v4/2f/9b/fb/2f9bfb1a-03ef-61c3-fa9b-d2219c30eea2/AppIcon-0-0-1x_U007epad-0-1-0-85-220.png/246x0w.webp"),
            ProxyGroup(name = "🎵 Tidal", type = "select", proxies = listOf("美国节点", "英国节点", "德国节点", "自动选择"), icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/TIDAL_1.png"),
            ProxyGroup(name = "🎵 Suno AI", type = "select", proxies = listOf("美国节点", "新加坡节点", "英国节点", "自动选择"), icon = "https://media.githubusercontent.com/media/iholo/clapper/7d0af3f4a0f640d544db8c395ea3604c2e5b8e6a/packages/app/public/images/providers/suno.png"),
            ProxyGroup(name = "🌍 国内服务", type = "select", proxies = listOf("DIRECT", "香港节点", "台湾节点"), icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/color/china.png"),
            ProxyGroup(name = "🎮 Steam", type = "select", proxies = listOf("香港节点", "日本节点", "美国节点", "自动选择"), icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Steam.png"),
            ProxyGroup(name = "🎮 Epic Games", type = "select", proxies = listOf("美国节点", "香港节点", "日本节点", "自动选择"), icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/task/epic.png"),
            ProxyGroup(name = "🎮 Xbox", type = "select", proxies = listOf("美国节点", "英国节点", "自动选择"), icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Xbox.png"),
            ProxyGroup(name = "🎮 PlayStation", type = "select", proxies = listOf("日本节点", "美国节点", "英国节点", "德国节点", "自动选择"), icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/PlayStation_1.png"),
            ProxyGroup(name = "🎮 Nintendo", type = "select", proxies = listOf("日本节点", "美国节点", "自动选择"), icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Nintendo.png"),
            ProxyGroup(name = "🎮 Riot Games", type = "select", proxies = listOf("美国节点", "新加坡节点", "日本节点", "自动选择"), icon = "https://raw.githubusercontent.com/fmz200/wool_scripts/main/icons/apps/RiotGames_02.png"),
            ProxyGroup(name = "📊 Runway", type = "select", proxies = listOf("美国节点", "英国节点", "新加坡节点", "自动选择"), icon = "https://raw.githubusercontent.com/Koolson/Qure/master/IconSet/Color/AI.png"),
            ProxyGroup(name = "📊 流媒体游戏", type = "select", proxies = listOf("超低延迟", "亚太优选", "美国节点"), icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Twitch.png"),
            ProxyGroup(name = "📲 Telegram", type = "select", proxies = listOf("香港节点", "新加坡节点", "美国节点", "自动选择"), icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/color/telegram.png"),
            ProxyGroup(name = "📲 Discord", type = "select", proxies = listOf("美国节点", "新加坡节点", "英国节点", "自动选择"), icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Discord.png"),
            ProxyGroup(name = "📲 WhatsApp", type = "select", proxies = listOf("美国节点", "新加坡节点", "自动选择"), icon = "https://raw.githubusercontent.com/fmz200/wool_scripts/main/icons/apps/WhatsApp.png"),
            ProxyGroup(name = "📲 Signal", type = "select", proxies = listOf("美国节点", "英国节点", "德国节点", "自动选择"), icon = "https://play-lh.googleusercontent.com/FtGKSwVtpmMxKoJrJuI837DkYGRsqlMdiVPAd8bomLQZ3_Hc55XokY_dYdXKgGagiYs=w240-h480-rw"),
            ProxyGroup(name = "💬 ChatGPT", type = "select", proxies = listOf("美国节点", "新加坡节点", "日本节点", "自动选择"), icon = "https://raw.githubusercontent.com/lige47/QuanX-icon-rule/main/icon/ChatGPT-green.png"),
            ProxyGroup(name = "🧠 Claude", type = "select", proxies = listOf("美国节点", "英国节点", "法国节点", "自动选择"), icon = "https://raw.githubusercontent.com/lige47/QuanX-icon-rule/main/icon/claude(1).png"),
            ProxyGroup(name = "🤖 Perplexity", type = "select", proxies = listOf("美国节点", "新加坡节点", "英国节点", "自动选择"), icon = "https://raw.githubusercontent.com/lige47/QuanX-icon-rule/main/icon/Perplexity.png"),
            ProxyGroup(name = "🎨 Leonardo AI", type = "select", proxies = listOf("美国节点", "新加坡节点", "澳大利亚节点", "自动选择"), icon = "https://raw.githubusercontent.com/Koolson/Qure/master/IconSet/Color/AI.png"),
            ProxyGroup(name = "🎨 Midjourney", type = "select", proxies = listOf("香港节点", "美国节点", "日本节点", "自动选择"), icon = "https://img.icons8.com/?size=96&id=2Wgfq9p8joZQ&format=png"),
            ProxyGroup(name = "💡 Character.AI", type = "select", proxies = listOf("美国节点", "新加坡节点", "日本节点", "自动选择"), icon = "https://raw.githubusercontent.com/Koolson/Qure/master/IconSet/Color/AI.png"),
            ProxyGroup(
                name = "🛑 广告拦截",
                type = "select",
                proxies = listOf("REJECT", "DIRECT"),
                icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/AdBlack.png"
            ),
            ProxyGroup(
                name = "🐟 漏网之鱼",
                type = "select",
                proxies = listOf("🚀 节点选择", "DIRECT"),
                icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Final.png"
            ),
            ProxyGroup(name = "香港节点", type = "url-test", filter = "(港|HK|Hong Kong|🇭🇰)", url = "http://www.gstatic.com/generate_204", interval = 240, tolerance = 30, icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Hong_Kong.png"),
            ProxyGroup(name = "台湾节点", type = "url-test", filter = "(台|TW|Taiwan|🇹🇼)", url = "http://www.gstatic.com/generate_204", interval = 240, tolerance = 30, icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Taiwan.png"),
            ProxyGroup(name = "日本节点", type = "url-test", filter = "(日本|JP|Japan|🇯🇵)", url = "http://www.gstatic.com/generate_204", interval = 240, tolerance = 30, icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Japan.png"),
            ProxyGroup(name = "新加坡节点", type = "url-test", filter = "(新加坡|SG|Singapore|🇸🇬)", url = "http://www.gstatic.com/generate_204", interval = 240, tolerance = 30, icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Singapore.png"),
            ProxyGroup(name = "美国节点", type = "url-test", filter = "(美|US|United States|🇺🇸)", url = "http://www.gstatic.com/generate_204", interval = 240, tolerance = 30, icon = "https://raw.githubusercontent.com/lige47/QuanX-icon-rule/main/icon/US(1).png"),
            ProxyGroup(name = "英国节点", type = "url-test", filter = "(英|UK|Britain|🇬🇧)", url = "http://www.gstatic.com/generate_204", interval = 300, tolerance = 40, icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/UK.png"),
            ProxyGroup(
                name = "德国节点",
                type = "url-test",
                filter = "(德|DE|Germany|🇩🇪)",
                url = "http://www.gstatic.com/generate_204",
                interval = 300,
                tolerance = 40,
                icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Germany.png"
            ),
            ProxyGroup(
                name = "法国节点",
                type = "url-test",
                filter = "(法|FR|France|🇫🇷)",
                url = "http://www.gstatic.com/generate_204",
                interval = 300,
                tolerance = 40,
                icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/France.png"
            ),
            ProxyGroup(
                name = "加拿大节点",
                type = "url-test",
                filter = "(加拿大|CA|Canada|🇨🇦)",
                url = "http://www.gstatic.com/generate_204",
                interval = 300,
                tolerance = 40,
                icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Canada.png"
            ),
            ProxyGroup(
                name = "澳大利亚节点",
                type = "url-test",
                filter = "(澳|AU|Australia|🇦🇺)",
                url = "http://www.gstatic.com/generate_204",
                interval = 300,
                tolerance = 40,
                icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Australia.png"
            )
        )

        // Clash checks rules from top to bottom and the first match wins, so the order here is the
        // routing priority. The LAN exemptions come first so private destinations never reach a
        // GEOSITE or GEOIP lookup. The ad rule sits above the cn rules, so a domain in both sets
        // is sent to 广告拦截. MATCH must stay last because it catches everything that falls through.
        // Each target must equal a group name exactly, emoji included.
        val rules = listOf(
            // 局域网/保留地址豁免（优先级最高）
            "DOMAIN-SUFFIX,local,DIRECT",
            "IP-CIDR,127.0.0.0/8,DIRECT",
            "IP-CIDR,172.16.0.0/12,DIRECT",
            "IP-CIDR,192.168.0.0/16,DIRECT",
            "IP-CIDR,10.0.0.0/8,DIRECT",
            "IP-CIDR,100.64.0.0/10,DIRECT",

            // 广告拦截
            "GEOSITE,category-ads-all,🛑 广告拦截",

            // 国内服务
            "GEOSITE,cn,🌍 国内服务",
            "GEOIP,CN,🌍 国内服务",

            // 流媒体（Clash GEOSITE 名称）
            "GEOSITE,netflix,🎬 Netflix",
            "GEOSITE,primevideo,🍿 Prime Video",
            "GEOSITE,hbo,📺 HBO Max",
            "GEOSITE,hulu,📺 Hulu",
            "GEOSITE,disney,📺 Disney+",
            "GEOSITE,apple-tvplus,🍎 Apple TV+",
            "GEOSITE,youtube,📹 YouTube Premium",
            "GEOSITE,bilibili,📺 Bilibili",
            "GEOSITE,spotify,🎵 Spotify",
            "GEOSITE,soundcloud,🎵 SoundCloud",
            "GEOSITE,tidal,🎵 Tidal",
            "DOMAIN-SUFFIX,suno.ai,🎵 Suno AI",

            // 社交通讯
            "GEOSITE,telegram,📲 Telegram",
            "GEOSITE,discord,📲 Discord",
            "GEOSITE,whatsapp,📲 WhatsApp",
            "GEOSITE,signal,📲 Signal",

            // AI 服务
            "GEOSITE,openai,💬 ChatGPT",
            "DOMAIN-SUFFIX,claude.ai,🧠 Claude",
            "DOMAIN-SUFFIX,anthropic.com,🧠 Claude",
            "DOMAIN-SUFFIX,perplexity.ai,🤖 Perplexity",
            "DOMAIN-SUFFIX,midjourney.com,🎨 Midjourney",
            "DOMAIN-SUFFIX,character.ai,💡 Character.AI",
            "DOMAIN-SUFFIX,runwayml.com,📊 Runway",
            "DOMAIN-SUFFIX,leonardo.ai,🎨 Leonardo AI",

            // 游戏
            "GEOSITE,steam,🎮 Steam",
            "GEOSITE,epicgames,🎮 Epic Games",
            "GEOSITE,xbox,🎮 Xbox",
            "GEOSITE,playstation,🎮 PlayStation",
            "GEOSITE,nintendo,🎮 Nintendo",
            "GEOSITE,riot,🎮 Riot Games",
            "GEOSITE,twitch,📊 流媒体游戏",

            // 兜底
            "MATCH,🐟 漏网之鱼"
        )

        // nameserver 走国内 DoH，fallback 走国际 DoH
        val dns = DnsConfig(
            enable = true,
            nameserver = listOf("https://223.5.5.5/dns-query", "https://1.12.12.12/dns-query", "https://120.53.53.53/dns-query"),
            fallback = listOf("https://1.1.1.1/dns-query", "https://8.8.8.8/dns-query", "https://9.9.9.9/dns-query"),
            fallbackFilter = FallbackFilter(
                ipcidr = listOf("240.0.0.0/4")
            )
        )

        // These flags match the minimal and streaming templates.
        val advanced = AdvancedConfig(
            unifiedDelay = true,
            tcpConcurrent = true
        )

        // If the classifier flags an emoji-prefixed group, it is renamed at its first space: "🐟
        // 漏网之鱼" becomes "漏网之鱼", and its member "🚀 节点选择" becomes "节点选择". Names without an emoji
        // still split at their space, so a flagged "AI 服务" would become "服务".
        return withoutIconGroupEmojiPrefixes(ConfigTemplate(
            id = "clash_meta_pro",
            name = "Clash Meta 专业分流",
            description = "覆盖更多流媒体与服务的 Clash Meta 模板",
            category = ConfigCategory.STREAMING,
            proxyGroups = groups,
            rules = rules,
            dnsConfig = dns,
            advancedConfig = advanced
        ))
    }

    /**
     * Streaming template: group names carry no emoji prefixes, and four region url-test groups
     * probe on a shorter interval with a tighter tolerance than in the pro template.
     */
    private fun createStreamingTemplate(): ConfigTemplate {
        // Three category selectors each list per-service groups plus 自动选择. Every service group
        // chooses only among the four region groups defined at the bottom, so adding a region to a
        // service list also requires adding a group with that name. The region groups use interval
        // 216 and tolerance 3.
        val groups = listOf(
            ProxyGroup(name = "节点选择", type = "select", icon = "https://raw.githubusercontent.com/fmz200/wool_scripts/main/icons/apps/select.png"),
            ProxyGroup(name = "流媒体切换", type = "select", proxies = listOf("美国流媒体", "亚洲流媒体", "其他流媒体", "自动选择", "DIRECT"), icon = "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Media.png"),
            ProxyGroup(name = "美国流媒体", type = "select", proxies = listOf("Netflix", "Disney+", "Prime Video", "HBO Max", "Hulu", "自动选择")),
            ProxyGroup(name = "亚洲流媒体", type = "select", proxies = listOf("Spotify", "YouTube Music", "Apple Music", "Tidal", "自动选择")),
            ProxyGroup(name = "其他流媒体", type = "select", proxies = listOf("Apple TV+", "YouTube Premium", "自动选择")),
            ProxyGroup(name = "自动选择", type = "url-test", proxies = listOf(ALL_PROXIES_GROUP), url = "http://www.gstatic.com/generate_204", interval = 300, tolerance = 30),

            ProxyGroup(name = "Netflix", type = "select", proxies = listOf("美国节点", "香港节点", "日本节点", "台湾节点", "自动选择")),
            ProxyGroup(name = "Disney+", type = "select", proxies = listOf("美国节点", "香港节点", "日本节点", "台湾节点", "自动选择")),
            ProxyGroup(name = "Prime Video", type = "select", proxies = listOf("美国节点", "日本节点", "自动选择")),
            ProxyGroup(name = "HBO Max", type = "select", proxies = listOf("美国节点", "自动选择")),
            ProxyGroup(name = "Hulu", type = "select", proxies = listOf("美国节点", "自动选择")),
            ProxyGroup(name = "Apple TV+", type = "select", proxies = listOf("美国节点", "香港节点", "日本节点", "自动选择")),
            ProxyGroup(name = "Spotify", type = "select", proxies = listOf("美国节点", "香港节点", "日本节点", "自动选择")),
            ProxyGroup(name = "Apple Music", type = "select", proxies = listOf("美国节点", "香港节点", "日本节点", "自动选择")),
            ProxyGroup(name = "YouTube Premium", type = "select", proxies = listOf("美国节点", "香港节点", "日本节点", "自动选择")),
            ProxyGroup(name = "YouTube Music", type = "select", proxies = listOf("香港节点", "台湾节点", "自动选择")),
            ProxyGroup(name = "AI 服务", type = "select", proxies = listOf("美国节点", "香港节点", "日本节点", "自动选择")),
            ProxyGroup(name = "香港节点", type = "url-test", filter = "(港|HK|Hong Kong|🇭🇰)", url = "http://www.gstatic.com/generate_204", interval = 216, tolerance = 3),
            ProxyGroup(name = "台湾节点", type = "url-test", filter = "(台|TW|Taiwan|🇹🇼)", url = "http://www.gstatic.com/generate_204", interval = 216, tolerance = 3),
            ProxyGroup(name = "日本节点", type = "url-test", filter = "(日本|JP|Japan|🇯🇵)", url = "http://www.gstatic.com/generate_204", interval = 216, tolerance = 3),
            ProxyGroup(name = "美国节点", type = "url-test", filter = "(美|US|United States|🇺🇸)", url = "http://www.gstatic.com/generate_204", interval = 216, tolerance = 3)
        )

        // The LAN exemptions here are a subset of the pro template's. Two DOMAIN-SUFFIX rules add
        // single hosts to the YouTube groups. The final MATCH sends all remaining traffic to 节点选择,
        // so that name must stay equal to the first group's name.
        val rules = listOf(
            "DOMAIN-SUFFIX,local,DIRECT",
            "IP-CIDR,192.168.0.0/16,DIRECT",
            "IP-CIDR,10.0.0.0/8,DIRECT",
            "IP-CIDR,100.64.0.0/10,DIRECT",
            "GEOSITE,netflix,Netflix",
            "GEOSITE,disney,Disney+",
            "GEOSITE,primevideo,Prime Video",
            "GEOSITE,hbo,HBO Max",
            "GEOSITE,hulu,Hulu",
            "GEOSITE,apple-tvplus,Apple TV+",
            "GEOSITE,spotify,Spotify",
            "GEOSITE,apple-music,Apple Music",
            "GEOSITE,youtube,YouTube Premium",
            "DOMAIN-SUFFIX,music.youtube.com,YouTube Music",
            "DOMAIN-SUFFIX,youtubei.googleapis.com,YouTube Premium",
            "GEOSITE,openai,AI 服务",
            "MATCH,节点选择"
        )

        // enable is not passed here, so DnsConfig's own default decides it. The other two DNS
        // templates set it to true, while the resolver lists and filter are the same as theirs.
        val dns = DnsConfig(
            nameserver = listOf("https://223.5.5.5/dns-query", "https://1.12.12.12/dns-query", "https://120.53.53.53/dns-query"),
            fallback = listOf("https://1.1.1.1/dns-query", "https://8.8.8.8/dns-query", "https://9.9.9.9/dns-query"),
            fallbackFilter = FallbackFilter(
                ipcidr = listOf("240.0.0.0/4")
            )
        )

        // These flags are the same as in the other two templates.
        val advanced = AdvancedConfig(
            unifiedDelay = true,
            tcpConcurrent = true
        )

        // Several names here contain spaces even without emoji. If the classifier flags them,
        // renaming cuts at the first space, so "Prime Video" would become "Video" and "AI 服务"
        // would become "服务", in both group names and member lists.
        return withoutIconGroupEmojiPrefixes(ConfigTemplate(
            id = "streaming",
            name = "流媒体专用",
            description = "专为流媒体服务优化的配置",
            category = ConfigCategory.STREAMING,
            proxyGroups = groups,
            rules = rules,
            dnsConfig = dns,
            advancedConfig = advanced
        ))
    }

    // ─── from TemplateManager.6.kt ───
    /*
     * Assembles one fixed routing template for a Clash Meta style configuration, built entirely from
     * literals into a ConfigTemplate. Groups refer to each other, and to the built-in DIRECT and
     * REJECT, only by display name. Every rule string also ends in one of those names, so the name
     * strings are the only link between the group list and the rules. Region url-test groups pick
     * nodes by name pattern, the general groups take the ALL_PROXIES token, service groups choose
     * among both, and rules send traffic to a group with the first match winning. The finished
     * template goes through withoutIconGroupEmojiPrefixes before it is returned.
     */
    // Builds the "clash_meta_pro_v2" template: per-service proxy groups, region url-test groups,
    // the rule list and the DNS settings.
    @JvmStatic
    fun createClashMetaProV2Template(): ConfigTemplate {
        // Groups read icons with ICONS[key], and a Kotlin map returns null for an unknown key. A
        // misspelled key therefore leaves a group without an icon and raises no error. Every key
        // used below exists in this map.
        val ICONS = mapOf(
            "rocket" to "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Rocket.png",
            "auto" to "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Auto.png",
            "available" to "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Available.png",
            "round_robin" to "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Round_Robin.png",
            "proxy" to "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Proxy.png",
            "chatgpt" to "https://raw.githubusercontent.com/Koolson/Qure/master/IconSet/Color/ChatGPT.png",
            "claude" to "https://raw.githubusercontent.com/fmz200/wool_scripts/main/icons/apps/Claude_01.png",
            "gemini" to "https://raw.githubusercontent.com/fmz200/wool_scripts/main/icons/apps/Gemini_01.png",
            "perplexity" to "https://registry.npmmirror.com/@lobehub/icons-static-png/latest/files/light/perplexity-color.png",
            "copilot" to "https://raw.githubusercontent.com/Koolson/Qure/master/IconSet/Color/Copilot.png",
            "grok" to "https://raw.githubusercontent.com/fmz200/wool_scripts/main/icons/apps/Grok.png",
            "netflix" to "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Netflix.png",
            "disney" to "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Disney.png",
            "prime_video" to "https://raw.githubusercontent.com/Koolson/Qure/master/IconSet/Color/Prime_Video.png",
            "max" to "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/HBO_Max.png",
            "hulu" to "https://raw.githubusercontent.com/fmz200/wool_scripts/main/icons/apps/Hulu.png",
            "youtube" to "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/YouTube.png",
            "apple_tv" to "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/dark/Apple_TV_Plus.png",
            "spotify" to "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Spotify.png",
            "tiktok" to "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/TikTok.png",
            "twitch" to "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Twitch.png",
            "telegram" to "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Telegram.png",
            "whatsapp" to "https://raw.githubusercontent.com/fmz200/wool_scripts/main/icons/apps/WhatsApp.png",
            "discord" to "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Discord.png",
            "x" to "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Twitter.png",
            "meta" to "https://raw.githubusercontent.com/fmz200/wool_scripts/main/icons/apps/meta.png",
            "github" to "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/GitHub.png",
            "google" to "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Google.png",
            "notion" to "https://raw.githubusercontent.com/Koolson/Qure/master/IconSet/Color/Notion.png",
            "dropbox" to "https://raw.githubusercontent.com/Koolson/Qure/master/IconSet/Color/Download.png",
            "cloudflare" to "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Cloudflare.png",
            "apple" to "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Apple.png",
            "microsoft" to "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Microsoft.png",
            "steam" to "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Steam.png",
            "epic" to "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/task/epic.png",
            "xbox" to "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Xbox.png",
            "playstation" to "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/PlayStation_1.png",
            "nintendo" to "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Nintendo.png",
            "china_map" to "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/China_Map.png",
            "ad_black" to "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/AdBlack.png",
            "hk" to "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Hong_Kong.png",
            "tw" to "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Taiwan.png",
            "jp" to "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Japan.png",
            "sg" to "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Singapore.png",
            "us" to "https://raw.githubusercontent.com/Koolson/Qure/master/IconSet/Color/US.png",
            "eu" to "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/European_Union.png",
            "final" to "https://raw.githubusercontent.com/blackmatrix7/ios_rule_script/master/icon/qure/color/Final.png"
        )

        // --- 映射策略组定义 ---
        
        // 基础组
        val nodeSelect = ProxyGroup("节点选择", "select", listOf("自动优选", "故障转移", "负载均衡", "手动选择", "香港优选", "台湾优选", "日本优选", "新加坡优选", "美国优选", "欧洲优选", "DIRECT"), icon = ICONS["rocket"])
        // 节点选择, just above, is the hub that most service groups fall back to. It must never list a
        // group that lists 节点选择 in turn, or the two groups would form a loop. This group and the
        // next three take only the ALL_PROXIES token as their members.
        val manualSelect = ProxyGroup("手动选择", "select", listOf("ALL_PROXIES"), icon = ICONS["proxy"])
        // A url-test group probes each member every interval seconds and keeps the fastest one. It
        // switches only when another node beats the current one by more than tolerance
        // milliseconds. For example, with the current node at 120 ms and another at 90 ms, the gap
        // is 30, which is below 50, so it stays.
        val autoSelect = ProxyGroup("自动优选", "url-test", listOf("ALL_PROXIES"), url = "http://www.gstatic.com/generate_204", tolerance = 50, interval = 180, icon = ICONS["auto"])
        // A fallback group uses the first member in list order that passes its probe, and moves to
        // the next one only when that member fails.
        val failover = ProxyGroup("故障转移", "fallback", listOf("ALL_PROXIES"), url = "http://www.gstatic.com/generate_204", interval = 180, icon = ICONS["available"])
        // consistent-hashing sends requests for the same destination to the same node, so a site's
        // session does not jump between exits.
        val loadBalance = ProxyGroup("负载均衡", "load-balance", listOf("ALL_PROXIES"), url = "http://www.gstatic.com/generate_204", interval = 300, strategy = "consistent-hashing", icon = ICONS["round_robin"])

        // 业务分流组
        val chatGpt = ProxyGroup("ChatGPT", "select", listOf("美国优选", "新加坡优选", "日本优选", "故障转移", "节点选择"), icon = ICONS["chatgpt"])
        // Receives GEOSITE,anthropic. Like every select group here, it starts on its first member,
        // in this case 美国优选.
        val claude = ProxyGroup("Claude", "select", listOf("美国优选", "欧洲优选", "新加坡优选", "故障转移", "节点选择"), icon = ICONS["claude"])
        // gemini.google.com reaches this group only because its DOMAIN-SUFFIX rule sits above
        // GEOSITE,google in the rule list. If that rule moved below the Google rule, Gemini
        // traffic would go to the Google group instead.
        val gemini = ProxyGroup("Gemini", "select", listOf("美国优选", "新加坡优选", "日本优选", "节点选择"), icon = ICONS["gemini"])
        val perplexity = ProxyGroup("Perplexity", "select", listOf("美国优选", "新加坡优选", "欧洲优选", "节点选择"), icon = ICONS["perplexity"])
        // copilot.microsoft.com and bing.com are matched above GEOSITE,microsoft, so they land
        // here rather than in the Microsoft group. The rule order must be kept for this to work.
        val copilot = ProxyGroup("Copilot", "select", listOf("美国优选", "新加坡优选", "日本优选", "节点选择"), icon = ICONS["copilot"])
        // Fed by two DOMAIN-SUFFIX rules, x.ai and grok.com, not by a GEOSITE set.
        val grok = ProxyGroup("Grok", "select", listOf("美国优选", "欧洲优选", "故障转移", "节点选择"), icon = ICONS["grok"])

        // Has no 节点选择 member, so a user can pick only from the region groups and 故障转移 listed here.
        val netflix = ProxyGroup("Netflix", "select", listOf("新加坡优选", "日本优选", "美国优选", "香港优选", "台湾优选", "故障转移"), icon = ICONS["netflix"])
        val disney = ProxyGroup("Disney+", "select", listOf("美国优选", "新加坡优选", "日本优选", "香港优选", "节点选择"), icon = ICONS["disney"])
        val primeVideo = ProxyGroup("Prime Video", "select", listOf("美国优选", "日本优选", "欧洲优选", "节点选择"), icon = ICONS["prime_video"])
        // The rule that targets this group is GEOSITE,hbo. Rule targets must equal the group name
        // ("Max"), not the GEOSITE tag.
        val max = ProxyGroup("Max", "select", listOf("美国优选", "欧洲优选", "故障转移"), icon = ICONS["max"])
        val hulu = ProxyGroup("Hulu", "select", listOf("美国优选", "故障转移", "节点选择"), icon = ICONS["hulu"])
        // 节点选择 comes first, so by default YouTube follows whatever the hub group has selected.
        val youtube = ProxyGroup("YouTube", "select", listOf("节点选择", "香港优选", "台湾优选", "日本优选", "新加坡优选", "美国优选"), icon = ICONS["youtube"])
        val appleTVplus = ProxyGroup("Apple TV+", "select", listOf("美国优选", "新加坡优选", "日本优选", "节点选择"), icon = ICONS["apple_tv"])
        val spotify = ProxyGroup("Spotify", "select", listOf("节点选择", "美国优选", "新加坡优选", "欧洲优选"), icon = ICONS["spotify"])
        val tiktok = ProxyGroup("TikTok", "select", listOf("新加坡优选", "日本优选", "美国优选", "节点选择"), icon = ICONS["tiktok"])
        val twitch = ProxyGroup("Twitch", "select", listOf("美国优选", "新加坡优选", "日本优选", "节点选择"), icon = ICONS["twitch"])
        // Starts on 香港优选 and offers 故障转移 instead of 节点选择 as its last choice.
        val telegram = ProxyGroup("Telegram", "select", listOf("香港优选", "新加坡优选", "美国优选", "故障转移"), icon = ICONS["telegram"])
        val whatsApp = ProxyGroup("WhatsApp", "select", listOf("新加坡优选", "美国优选", "欧洲优选", "节点选择"), icon = ICONS["whatsapp"])
        val discord = ProxyGroup("Discord", "select", listOf("美国优选", "新加坡优选", "日本优选", "故障转移"), icon = ICONS["discord"])
        // The group is named "X", and three rules (x.com, twitter.com, twimg.com) point to it.
        // Renaming it means editing all three rule strings.
        val twitter = ProxyGroup("X", "select", listOf("美国优选", "日本优选", "新加坡优选", "故障转移"), icon = ICONS["x"])
        // The name contains a space. Rule strings use it verbatim after the last comma, so "Meta
        // 社交" must match exactly, space included.
        val metaSocial = ProxyGroup("Meta 社交", "select", listOf("新加坡优选", "美国优选", "日本优选", "节点选择"), icon = ICONS["meta"])
        
        val github = ProxyGroup("GitHub", "select", listOf("节点选择", "美国优选", "新加坡优选", "日本优选", "故障转移"), icon = ICONS["github"])
        val googleService = ProxyGroup("Google", "select", listOf("节点选择", "美国优选", "新加坡优选", "日本优选"), icon = ICONS["google"])
        val notion = ProxyGroup("Notion", "select", listOf("节点选择", "美国优选", "新加坡优选"), icon = ICONS["notion"])
        // Lists DIRECT last, so direct access is a manual choice and not the default.
        val dropbox = ProxyGroup("Dropbox", "select", listOf("节点选择", "美国优选", "新加坡优选", "DIRECT"), icon = ICONS["dropbox"])
        // Offers 自动优选 directly, skipping the hub, and DIRECT as the third choice. Both
        // cloudflare.com and cloudflare-dns.com route here.
        val cloudflare = ProxyGroup("Cloudflare", "select", listOf("节点选择", "自动优选", "DIRECT"), icon = ICONS["cloudflare"])

        // DIRECT is the first member, so Apple traffic goes out directly unless a user switches
        // it. Microsoft, on the next line, does the same.
        val appleService = ProxyGroup("Apple", "select", listOf("DIRECT", "节点选择", "美国优选"), icon = ICONS["apple"])
        val microsoft = ProxyGroup("Microsoft", "select", listOf("DIRECT", "节点选择", "美国优选"), icon = ICONS["microsoft"])
        // Starts on 自动优选, which tests every node, rather than on a single region.
        val steam = ProxyGroup("Steam", "select", listOf("自动优选", "香港优选", "日本优选", "美国优选", "DIRECT"), icon = ICONS["steam"])
        val epic = ProxyGroup("Epic Games", "select", listOf("自动优选", "美国优选", "香港优选", "日本优选"), icon = ICONS["epic"])
        val xbox = ProxyGroup("Xbox", "select", listOf("美国优选", "欧洲优选", "自动优选", "DIRECT"), icon = ICONS["xbox"])
        val playStation = ProxyGroup("PlayStation", "select", listOf("日本优选", "美国优选", "欧洲优选", "自动优选"), icon = ICONS["playstation"])
        val nintendo = ProxyGroup("Nintendo", "select", listOf("日本优选", "美国优选", "自动优选"), icon = ICONS["nintendo"])
        
        // GEOSITE,cn and GEOIP,CN both lead here. They sit after all service rules, so a listed
        // service is routed by its own rule before these are tried.
        val chinaService = ProxyGroup("国内服务", "select", listOf("DIRECT", "节点选择"), icon = ICONS["china_map"])
        // Starts on REJECT, so matches of GEOSITE,category-ads-all are blocked by default. That
        // rule follows only the local-network rules, so it is checked before any service rule.
        val adBlock = ProxyGroup("广告拦截", "select", listOf("REJECT", "DIRECT"), icon = ICONS["ad_black"])
        // Target of MATCH, the last rule, which catches everything that no earlier rule matched.
        // Any rule added after MATCH would never be reached.
        val leakProtection = ProxyGroup("漏网之鱼", "select", listOf("节点选择", "故障转移", "DIRECT"), icon = ICONS["final"])

        // 地区优选
        val hkAuto = ProxyGroup("香港优选", "url-test", filter = "(港|HK|Hong Kong|🇭🇰)", url = "http://www.gstatic.com/generate_204", interval = 240, tolerance = 40, icon = ICONS["hk"])
        // The filter is a regular expression applied to node names. For example, a node named "HK
        // 01 Hong Kong" matches through "HK", and also "Hong Kong", and so joins 香港优选. These
        // region groups list no members, so the filter alone decides who is in them.
        val twAuto = ProxyGroup("台湾优选", "url-test", filter = "(台|TW|Taiwan|🇹🇼)", url = "http://www.gstatic.com/generate_204", interval = 240, tolerance = 40, icon = ICONS["tw"])
        val jpAuto = ProxyGroup("日本优选", "url-test", filter = "(日本|东京|大阪|JP|Japan|🇯🇵)", url = "http://www.gstatic.com/generate_204", interval = 240, tolerance = 40, icon = ICONS["jp"])
        val sgAuto = ProxyGroup("新加坡优选", "url-test", filter = "(新加坡|坡|狮城|SG|Singapore|🇸🇬)", url = "http://www.gstatic.com/generate_204", interval = 240, tolerance = 40, icon = ICONS["sg"])
        // Service groups name this group more often than any other region group. Renaming it means
        // updating those member lists too.
        val usAuto = ProxyGroup("美国优选", "url-test", filter = "(美国|美|US|United States|🇺🇸)", url = "http://www.gstatic.com/generate_204", interval = 240, tolerance = 40, icon = ICONS["us"])
        // Uses a longer interval and a wider tolerance than the other regions: 300 s and 50 ms,
        // against 240 s and 40 ms.
        val euAuto = ProxyGroup("欧洲优选", "url-test", filter = "(英国|法国|德国|荷兰|瑞士|UK|FR|DE|NL|CH|Europe|欧洲|🇬🇧|🇫🇷|🇩🇪|🇳🇱|🇨🇭)", url = "http://www.gstatic.com/generate_204", interval = 300, tolerance = 50, icon = ICONS["eu"])

        // Every group defined above must appear here. A member or rule target that names a group
        // missing from this list, other than DIRECT or REJECT, would point to nothing.
        val proxyGroups = listOf(
            nodeSelect, manualSelect, autoSelect, failover, loadBalance,
            chatGpt, claude, gemini, perplexity, copilot, grok,
            netflix, disney, primeVideo, max, hulu, youtube, appleTVplus, spotify, tiktok, twitch,
            telegram, whatsApp, discord, twitter, metaSocial, github, googleService, notion, dropbox, cloudflare,
            appleService, microsoft, steam, epic, xbox, playStation, nintendo, chinaService, adBlock, leakProtection,
            hkAuto, twAuto, jpAuto, sgAuto, usAuto, euAuto
        )

        // --- 规则列表 ---
        val businessRules = listOf(
            // 基础分流
            "DOMAIN-SUFFIX,local,DIRECT",
            "IP-CIDR,127.0.0.0/8,DIRECT",
            "IP-CIDR,172.16.0.0/12,DIRECT",
            "IP-CIDR,192.168.0.0/16,DIRECT",
            "IP-CIDR,10.0.0.0/8,DIRECT",
            "IP-CIDR,100.64.0.0/10,DIRECT",
            "GEOSITE,category-ads-all,广告拦截",
            
            // AI 与 生产力
            "GEOSITE,openai,ChatGPT",
            "GEOSITE,anthropic,Claude",
            "DOMAIN-SUFFIX,gemini.google.com,Gemini",
            "DOMAIN-SUFFIX,perplexity.ai,Perplexity",
            "DOMAIN-SUFFIX,copilot.microsoft.com,Copilot",
            "DOMAIN-SUFFIX,bing.com,Copilot",
            "DOMAIN-SUFFIX,x.ai,Grok",
            "DOMAIN-SUFFIX,grok.com,Grok",
            
            // 🎬 流媒体与视频
            "GEOSITE,youtube,YouTube",
            "GEOSITE,netflix,Netflix",
            "GEOSITE,disney,Disney+",
            "GEOSITE,primevideo,Prime Video",
            "GEOSITE,hbo,Max",
            "GEOSITE,hulu,Hulu",
            "GEOSITE,apple-tvplus,Apple TV+",
            
            // 🎵 音乐与社交
            "GEOSITE,spotify,Spotify",
            "GEOSITE,tiktok,TikTok",
            "GEOSITE,twitch,Twitch",
            "GEOSITE,telegram,Telegram",
            "GEOSITE,whatsapp,WhatsApp",
            "GEOSITE,discord,Discord",
            "DOMAIN-SUFFIX,x.com,X",
            "DOMAIN-SUFFIX,twitter.com,X",
            "DOMAIN-SUFFIX,twimg.com,X",
            "DOMAIN-SUFFIX,instagram.com,Meta 社交",
            "DOMAIN-SUFFIX,facebook.com,Meta 社交",
            "DOMAIN-SUFFIX,fbcdn.net,Meta 社交",
            
            // 💻 生产力与工具
            "GEOSITE,github,GitHub",
            "GEOSITE,notion,Notion",
            "DOMAIN-SUFFIX,dropbox.com,Dropbox",
            "DOMAIN-SUFFIX,dropboxapi.com,Dropbox",
            "DOMAIN-SUFFIX,cloudflare.com,Cloudflare",
            "DOMAIN-SUFFIX,cloudflare-dns.com,Cloudflare",
            
            // 🎮 游戏、平台服务与兜底
            "GEOSITE,steam,Steam",
            "GEOSITE,epicgames,Epic Games",
            "GEOSITE,xbox,Xbox",
            "GEOSITE,playstation,PlayStation",
            "GEOSITE,nintendo,Nintendo",
            "GEOSITE,apple,Apple",
            "GEOSITE,microsoft,Microsoft",
            "GEOSITE,google,Google",
            "GEOSITE,cn,国内服务",
            "GEOIP,CN,国内服务",
            "MATCH,漏网之鱼"
        )

        // 高级 DNS 配置
        val dnsConfig = DnsConfig(
            true,
            nameserver = listOf(
                "https://223.5.5.5/dns-query",
                "https://1.12.12.12/dns-query"
            ),
            fallback = listOf(
                "https://1.1.1.1/dns-query",
                "https://8.8.8.8/dns-query",
                "https://dns.quad9.net/dns-query"
            ),
            fallbackFilter = FallbackFilter(ipcidr = listOf("240.0.0.0/4"))
        )

        // The return hands over the groups, the rule list (whose order sets priority) and DNS
        // settings. The DNS settings list nameserver and fallback resolvers, with a one-entry
        // fallback filter.
        return withoutIconGroupEmojiPrefixes(
            ConfigTemplate(
                id = "clash_meta_pro_v2",
                name = "Clash Meta 专业分流 2",
                description = "细颗粒度业务分流，覆盖 AI、流媒体、社交、生产力与游戏平台",
                category = ConfigCategory.COMPREHENSIVE,
                proxyGroups = proxyGroups,
                rules = businessRules,
                dnsConfig = dnsConfig,
                advancedConfig = AdvancedConfig(unifiedDelay = true, tcpConcurrent = true)
            )
        )
    }

    // ─── from TemplateManager.7.kt ───
    /*
     * Builds two preset routing templates, each a ConfigTemplate made of an ordered list of ProxyGroup
     * entries and a list of rule strings; the comprehensive one also gets a DnsConfig and an
     * AdvancedConfig. Groups refer to each other only by name. A select group's proxies list names
     * other groups or the DIRECT and REJECT policies. Each rule's third field names the group that
     * handles matching traffic. Nothing here checks these names, so every rule target and every
     * proxies entry must equal a group name character for character, emoji and spaces included. Each
     * call builds fresh lists and keeps no state between calls.
     */
    // Factory functions that assemble preset proxy configuration templates.
    
    /**
     * 创建完整的分类策略模板 (基于 Comprehensive 模式)
     * 包含完整的服务分流规则和多地区节点分组
     */
    @JvmStatic
    fun createComprehensiveTemplate(): ConfigTemplate {
        // Groups are appended in a fixed order: selectors first, then the region url-test groups
        // they point to, then the direct, ad-block and fallback groups. "🚀 节点选择" names "自动选择" and
        // all seven region groups, and several service selectors name individual regions. Renaming
        // a region group therefore means editing every list that mentions it, as well as any rule
        // that targets it.
        val proxyGroups = mutableListOf<ProxyGroup>()
        
        // 1. 节点选择 (主选择组)
        proxyGroups.add(
            ProxyGroup(
                name = "🚀 节点选择",
                type = "select",
                proxies = listOf("自动选择", "香港节点", "台湾节点", "狮城节点", "日本节点", "美国节点", "韩国节点", "英国节点", "DIRECT")
            )
        )
        
        // 2. 自动选择
        proxyGroups.add(
            ProxyGroup(
                name = "自动选择",
                type = "url-test",
                interval = 300,
                tolerance = 50
            )
        )
        
        // 3. AI 服务
        proxyGroups.add(
            ProxyGroup(
                name = "🤖 AI 服务",
                type = "select",
                proxies = listOf("美国节点", "日本节点", "狮城节点", "🚀 节点选择")
            )
        )
        
        // 4. Telegram
        proxyGroups.add(
            ProxyGroup(
                name = "📲 Telegram",
                type = "select",
                proxies = listOf("🚀 节点选择", "香港节点", "狮城节点")
            )
        )
        
        // 5. 流媒体
        proxyGroups.add(
            ProxyGroup(
                name = "流媒体",
                type = "select",
                proxies = listOf("🚀 节点选择", "香港节点", "台湾节点", "日本节点", "美国节点")
            )
        )
        
        // 6. 游戏平台
        proxyGroups.add(
            ProxyGroup(
                name = "🎮 游戏平台",
                type = "select",
                proxies = listOf("DIRECT", "🚀 节点选择", "香港节点", "日本节点")
            )
        )
        
        // 7. 邮件服务
        proxyGroups.add(
            ProxyGroup(
                name = "📧 邮件服务",
                type = "select",
                proxies = listOf("DIRECT", "🚀 节点选择")
            )
        )
        
        // 8. 云服务
        proxyGroups.add(
            ProxyGroup(
                name = "☁️ 云服务",
                type = "select",
                proxies = listOf("DIRECT", "🚀 节点选择", "美国节点")
            )
        )
        
        // 9. Apple 服务
        proxyGroups.add(
            ProxyGroup(
                name = "🍎 Apple",
                type = "select",
                proxies = listOf("DIRECT", "🚀 节点选择", "美国节点")
            )
        )
        
        // 10. Microsoft
        proxyGroups.add(
            ProxyGroup(
                name = "Ⓜ️ Microsoft",
                type = "select",
                proxies = listOf("DIRECT", "🚀 节点选择")
            )
        )
        
        // 11-17. 各地区节点组（url-test）
        proxyGroups.add(ProxyGroup(name = "香港节点", type = "url-test", filter = "(港|HK|Hong Kong|🇭🇰)", interval = 300))
        // Each region group is a url-test group whose filter is an alternation of Chinese names,
        // short codes, English names and the flag emoji, so a node name containing "Taiwan" or
        // "🇹🇼" matches here. All region groups use the same interval of 300 as "自动选择".
        proxyGroups.add(ProxyGroup(name = "台湾节点", type = "url-test", filter = "(台|TW|Taiwan|🇹🇼)", interval = 300))
        // "坡" is an alternative on its own, so any name containing that character matches, not
        // only names containing 新加坡.
        proxyGroups.add(ProxyGroup(name = "狮城节点", type = "url-test", filter = "(新加坡|坡|狮城|SG|Singapore|🇸🇬)", interval = 300))
        // Besides country words, the alternatives include city names such as 东京, 大阪 and 埼玉, and
        // short tags such as 沪日 and 深日. A node named "深日 02" therefore lands here even without JP
        // or 日本 in its name.
        proxyGroups.add(ProxyGroup(name = "日本节点", type = "url-test", filter = "(日本|川日|东京|大阪|泉日|埼玉|沪日|深日|JP|Japan|🇯🇵)", interval = 300))
        // The US alternatives list many city names, so "洛杉矶 01" matches here. "美" alone is also an
        // alternative, so any name containing that character matches.
        proxyGroups.add(ProxyGroup(name = "美国节点", type = "url-test", filter = "(美|波特兰|达拉斯|俄勒冈|凤凰城|费利蒙|硅谷|拉斯维加斯|洛杉矶|圣何塞|圣克拉拉|西雅图|芝加哥|US|United States|🇺🇸)", interval = 300))
        // Both 韩 and 韓 are listed, together with KR, KOR, Korea and 首尔, so Simplified and
        // Traditional names both match.
        proxyGroups.add(ProxyGroup(name = "韩国节点", type = "url-test", filter = "(KR|Korea|KOR|首尔|韩|韓|🇰🇷)", interval = 300))
        // This is the last region group added. Its name is also the last region entry in "🚀 节点选择",
        // just before DIRECT.
        proxyGroups.add(ProxyGroup(name = "英国节点", type = "url-test", filter = "(英|UK|Britain|London|🇬🇧)", interval = 300))
        
        // 18. 全球直连
        proxyGroups.add(
            ProxyGroup(
                name = "全球直连",
                type = "select",
                proxies = listOf("DIRECT", "🚀 节点选择")
            )
        )
        
        // 19. 广告拦截
        proxyGroups.add(
            ProxyGroup(
                name = "🛑 广告拦截",
                type = "select",
                proxies = listOf("REJECT", "DIRECT")
            )
        )
        
        // 20. 漏网之鱼（最后的兜底）
        proxyGroups.add(
            ProxyGroup(
                name = "🐟 漏网之鱼",
                type = "select",
                proxies = listOf("🚀 节点选择", "全球直连", "DIRECT")
            )
        )
        
        // 创建完整的分流规则
        val rules = listOf(
            // AI 服务（优先匹配）
            "DOMAIN-SUFFIX,openai.com,🤖 AI 服务",
            "DOMAIN-SUFFIX,chatgpt.com,🤖 AI 服务",
            "DOMAIN-SUFFIX,anthropic.com,🤖 AI 服务",
            "DOMAIN-SUFFIX,claude.ai,🤖 AI 服务",
            "DOMAIN-SUFFIX,gemini.google.com,🤖 AI 服务",
            "DOMAIN-KEYWORD,openai,🤖 AI 服务",
            
            // Telegram
            "DOMAIN-SUFFIX,telegram.org,📲 Telegram",
            "DOMAIN-SUFFIX,t.me,📲 Telegram",
            "DOMAIN-SUFFIX,tdesktop.com,📲 Telegram",
            "DOMAIN-SUFFIX,telegra.ph,📲 Telegram",
            "DOMAIN-SUFFIX,telesco.pe,📲 Telegram",
            "IP-CIDR,91.108.4.0/22,📲 Telegram,no-resolve",
            "IP-CIDR,91.108.8.0/22,📲 Telegram,no-resolve",
            "IP-CIDR,91.108.12.0/22,📲 Telegram,no-resolve",
            "IP-CIDR,91.108.16.0/22,📲 Telegram,no-resolve",
            "IP-CIDR,91.108.56.0/22,📲 Telegram,no-resolve",
            "IP-CIDR,149.154.160.0/20,📲 Telegram,no-resolve",
            
            // 流媒体
            "DOMAIN-SUFFIX,netflix.com,流媒体",
            "DOMAIN-SUFFIX,netflix.net,流媒体",
            "DOMAIN-SUFFIX,nflxext.com,流媒体",
            "DOMAIN-SUFFIX,nflximg.net,流媒体",
            "DOMAIN-SUFFIX,nflxso.net,流媒体",
            "DOMAIN-SUFFIX,nflxvideo.net,流媒体",
            "DOMAIN-SUFFIX,disney.com,流媒体",
            "DOMAIN-SUFFIX,disneyplus.com,流媒体",
            "DOMAIN-SUFFIX,youtube.com,流媒体",
            "DOMAIN-SUFFIX,googlevideo.com,流媒体",
            "DOMAIN-SUFFIX,ytimg.com,流媒体",
            "DOMAIN-SUFFIX,spotify.com,流媒体",
            "DOMAIN-SUFFIX,scdn.co,流媒体",
            
            // 游戏
            "DOMAIN-SUFFIX,steampowered.com,🎮 游戏平台",
            "DOMAIN-SUFFIX,steamcommunity.com,🎮 游戏平台",
            "DOMAIN-SUFFIX,steamstatic.com,🎮 游戏平台",
            "DOMAIN-SUFFIX,epicgames.com,🎮 游戏平台",
            
            // 邮件服务
            "DOMAIN-SUFFIX,gmail.com,📧 邮件服务",
            "DOMAIN-SUFFIX,googlemail.com,📧 邮件服务",
            "DOMAIN-SUFFIX,outlook.com,📧 邮件服务",
            "DOMAIN-SUFFIX,office365.com,📧 邮件服务",
            
            // 云服务
            "DOMAIN-SUFFIX,amazonaws.com,☁️ 云服务",
            "DOMAIN-SUFFIX,aws.amazon.com,☁️ 云服务",
            "DOMAIN-SUFFIX,cloudfront.net,☁️ 云服务",
            "DOMAIN-SUFFIX,azure.com,☁️ 云服务",
            "DOMAIN-SUFFIX,googlecloud.com,☁️ 云服务",
            
            // Apple
            "DOMAIN-SUFFIX,apple.com,🍎 Apple",
            "DOMAIN-SUFFIX,icloud.com,🍎 Apple",
            "DOMAIN-SUFFIX,mzstatic.com,🍎 Apple",
            "DOMAIN-SUFFIX,apple-cloudkit.com,🍎 Apple",
            
            // Microsoft
            "DOMAIN-SUFFIX,microsoft.com,Ⓜ️ Microsoft",
            "DOMAIN-SUFFIX,windows.com,Ⓜ️ Microsoft",
            "DOMAIN-SUFFIX,microsoftonline.com,Ⓜ️ Microsoft",
            "DOMAIN-SUFFIX,live.com,Ⓜ️ Microsoft",
            
            // 广告拦截
            "DOMAIN-SUFFIX,googlesyndication.com,🛑 广告拦截",
            "DOMAIN-SUFFIX,googleadservices.com,🛑 广告拦截",
            "DOMAIN-SUFFIX,doubleclick.net,🛑 广告拦截",
            "DOMAIN-KEYWORD,adservice,🛑 广告拦截",
            
            // 本地网络
            "DOMAIN-SUFFIX,local,DIRECT",
            "IP-CIDR,127.0.0.0/8,DIRECT",
            "IP-CIDR,172.16.0.0/12,DIRECT",
            "IP-CIDR,192.168.0.0/16,DIRECT",
            "IP-CIDR,10.0.0.0/8,DIRECT",
            "IP-CIDR,100.64.0.0/10,DIRECT",
            
            // 中国直连
            "GEOIP,CN,全球直连",
            
            // 兜底规则
            "MATCH,🐟 漏网之鱼"
        )
        
        // DNS 配置
        val dns = DnsConfig(
            enable = true,
            nameserver = listOf("https://223.5.5.5/dns-query", "https://1.12.12.12/dns-query"),
            fallback = listOf("https://1.1.1.1/dns-query", "https://8.8.8.8/dns-query"),
            fallbackFilter = FallbackFilter()
        )
        
        // The rules above run from the specific service rules to the local ranges, then GEOIP,CN
        // to 全球直连, and finally MATCH to 🐟 漏网之鱼. The MATCH rule is the catch-all, so new rules
        // belong above it. For example, api.openai.com is caught by the openai.com suffix rule
        // long before GEOIP or MATCH. The eighth argument passes a default-constructed
        // AdvancedConfig positionally, right after dns. Both templates report category COMPREHENSIVE.
        return ConfigTemplate(
            id = "comprehensive",
            name = "完整策略",
            description = "包含所有常用服务的完整分流策略",
            category = ConfigCategory.COMPREHENSIVE,
            proxyGroups = proxyGroups,
            rules = rules,
            dnsConfig = dns,
            AdvancedConfig()
        )
    }
    
    /**
     * 创建精细化路由模板（专注服务差异化分流）
     */
    @JvmStatic
    fun createDetailedRoutingTemplate(): ConfigTemplate {
        // This has the same shape as the comprehensive template but is smaller. There is one
        // default selector offering only "自动选择" and DIRECT, one selector per service that lists
        // only the four flag-named region groups, and no direct, ad-block or named fallback group.
        // The region names here ("🇭🇰 香港" and so on) differ from the comprehensive template's
        // ("香港节点"), so groups and rules cannot be copied between the two without renaming their
        // references.
        val proxyGroups = mutableListOf<ProxyGroup>()
        
        // 主选择组
        proxyGroups.add(
            ProxyGroup(
                name = "🚀 默认策略",
                type = "select",
                proxies = listOf("自动选择", "DIRECT")
            )
        )
        
        // 自动选择
        proxyGroups.add(
            ProxyGroup(
                name = "自动选择",
                type = "url-test",
                interval = 300
            )
        )
        
        // Netflix
        proxyGroups.add(
            ProxyGroup(
                name = "🎥 Netflix",
                type = "select",
                proxies = listOf("🇭🇰 香港", "🇸🇬 新加坡", "🇯🇵 日本", "🇺🇲 美国")
            )
        )
        
        // Disney+（优先香港/新加坡）
        proxyGroups.add(
            ProxyGroup(
                name = "📺 Disney+",
                type = "select",
                proxies = listOf("🇭🇰 香港", "🇸🇬 新加坡", "🇯🇵 日本", "🇺🇲 美国")
            )
        )
        
        // YouTube
        proxyGroups.add(
            ProxyGroup(
                name = "📹 YouTube",
                type = "select",
                proxies = listOf("🇭🇰 香港", "🇸🇬 新加坡", "🇯🇵 日本")
            )
        )
        
        // Spotify
        proxyGroups.add(
            ProxyGroup(
                name = "🎵 Spotify",
                type = "select",
                proxies = listOf("🇭🇰 香港", "🇺🇲 美国")
            )
        )
        
        // Telegram
        proxyGroups.add(
            ProxyGroup(
                name = "📲 Telegram",
                type = "select",
                proxies = listOf("🇭🇰 香港", "🇸🇬 新加坡")
            )
        )
        
        // AI 服务
        proxyGroups.add(
            ProxyGroup(
                name = "🤖 AI",
                type = "select",
                proxies = listOf("🇺🇲 美国", "🇯🇵 日本", "🇸🇬 新加坡")
            )
        )
        
        // 各地区节点
        proxyGroups.add(ProxyGroup(name = "🇭🇰 香港", type = "url-test", filter = "(港|HK|Hong Kong|🇭🇰)", interval = 300))
        // The filter is identical to the one for 狮城节点 in the comprehensive template, so both
        // templates pick the same Singapore nodes.
        proxyGroups.add(ProxyGroup(name = "🇸🇬 新加坡", type = "url-test", filter = "(新加坡|坡|狮城|SG|Singapore|🇸🇬)", interval = 300))
        // This filter is shorter than the comprehensive Japan filter, which also lists 泉日, 埼玉, 沪日
        // and 深日. A node tagged only "沪日" matches 日本节点 in the comprehensive template but no region
        // group here.
        proxyGroups.add(ProxyGroup(name = "🇯🇵 日本", type = "url-test", filter = "(日本|川日|东京|大阪|JP|Japan|🇯🇵)", interval = 300))
        // Only 美, US, United States and the 🇺🇸 flag are alternatives; there are no city names, so
        // "洛杉矶 01" matches none of the four region groups here. The group's own name carries 🇺🇲,
        // and that exact string is what the Netflix, Disney+, Spotify and AI selectors reference.
        proxyGroups.add(ProxyGroup(name = "🇺🇲 美国", type = "url-test", filter = "(美|US|United States|🇺🇸)", interval = 300))
        
        // 路由规则（精细化）
        val rules = listOf(
            // Netflix
            "DOMAIN-SUFFIX,netflix.com,🎥 Netflix",
            "DOMAIN-SUFFIX,netflix.net,🎥 Netflix",
            
            // Disney+（优先香港/新加坡）
            "DOMAIN-SUFFIX,disneyplus.com,📺 Disney+",
            
            // YouTube（优先香港/新加坡）
            "DOMAIN-SUFFIX,youtube.com,📹 YouTube",
            "DOMAIN-SUFFIX,googlevideo.com,📹 YouTube",
            
            // Spotify
            "DOMAIN-SUFFIX,spotify.com,🎵 Spotify",
            
            // Telegram
            "DOMAIN-SUFFIX,telegram.org,📲 Telegram",
            "DOMAIN-SUFFIX,t.me,📲 Telegram",
            
            // AI 服务
            "DOMAIN-SUFFIX,openai.com,🤖 AI",
            "DOMAIN-SUFFIX,anthropic.com,🤖 AI",
            
            // 本地网络
            "DOMAIN-SUFFIX,local,DIRECT",
            "IP-CIDR,127.0.0.0/8,DIRECT",
            "IP-CIDR,192.168.0.0/16,DIRECT",
            "IP-CIDR,10.0.0.0/8,DIRECT",
            
            // 中国直连
            "GEOIP,CN,DIRECT",
            
            // 其他走默认策略
            "MATCH,🚀 默认策略"
        )
        
        return ConfigTemplate(
            id = "detailed_routing",
            name = "分流精细",
            description = "精细化流量分类，针对不同服务使用最优节点",
            category = ConfigCategory.COMPREHENSIVE,
            proxyGroups = proxyGroups,
            rules = rules
        )
    }

    // ─── from TemplateManager.8.kt ───
    /*
     * Holds built-in proxy configuration templates and a helper that strips leading emoji from group
     * names. Each create function builds a fresh ConfigTemplate in which selector groups and rules
     * refer to other groups by their exact name, so names must stay consistent within one template.
     * withoutIconGroupEmojiPrefixes takes such a template and returns a renamed copy, rewriting group
     * names, member lists and rule text together so those references still resolve. getTemplateById
     * looks templates up in the shared templates list.
     */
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
            category = ConfigCategory.GAMING,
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
                fallbackFilter = FallbackFilter()
            ),
            advancedConfig = AdvancedConfig(
                geodataMode = false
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
            category = ConfigCategory.AI,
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
                fallbackFilter = FallbackFilter()
            ),
            advancedConfig = AdvancedConfig(
                geodataMode = true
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
                category = ConfigCategory.BASIC,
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
                category = ConfigCategory.STREAMING,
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
                        filter = "(港|HK|Hong Kong|🇭🇰)",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "台湾节点",
                        type = "url-test",
                        filter = "(台|TW|Taiwan|🇹🇼)",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "日本节点",
                        type = "url-test",
                        filter = "(日本|川日|东京|大阪|泉日|埼玉|沪日|深日|JP|Japan|🇯🇵)",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "狮城节点",
                        type = "url-test",
                        filter = "(新加坡|坡|狮城|SG|Singapore|🇸🇬)",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "美国节点",
                        type = "url-test",
                        filter = "(美|波特兰|达拉斯|俄勒冈|凤凰城|费利蒙|硅谷|拉斯维加斯|洛杉矶|圣何塞|圣克拉拉|西雅图|芝加哥|US|United States|🇺🇸)",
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
                category = ConfigCategory.COMPREHENSIVE,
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
                        filter = "(港|HK|Hong Kong|🇭🇰)",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "台湾节点",
                        type = "url-test",
                        filter = "(台|TW|Taiwan|🇹🇼)",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "狮城节点",
                        type = "url-test",
                        filter = "(新加坡|坡|狮城|SG|Singapore|🇸🇬)",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "日本节点",
                        type = "url-test",
                        filter = "(日本|川日|东京|大阪|泉日|埼玉|沪日|深日|JP|Japan|🇯🇵)",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "美国节点",
                        type = "url-test",
                        filter = "(美|波特兰|达拉斯|俄勒冈|凤凰城|费利蒙|硅谷|拉斯维加斯|洛杉矶|圣何塞|圣克拉拉|西雅图|芝加哥|US|United States|🇺🇸)",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "韩国节点",
                        type = "url-test",
                        filter = "(KR|Korea|KOR|首尔|韩|韓|🇰🇷)",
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
                category = ConfigCategory.BASIC,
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
                category = ConfigCategory.SPEED,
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
                category = ConfigCategory.COMPREHENSIVE,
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
                        filter = "(港|HK|Hong Kong|🇭🇰)",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "台湾节点",
                        type = "url-test",
                        filter = "(台|TW|Taiwan|🇹🇼)",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "日本节点",
                        type = "url-test",
                        filter = "(日本|川日|东京|大阪|泉日|埼玉|沪日|深日|JP|Japan|🇯🇵)",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "狮城节点",
                        type = "url-test",
                        filter = "(新加坡|坡|狮城|SG|Singapore|🇸🇬)",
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
                category = ConfigCategory.SPEED,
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
                        filter = "(港|HK|Hong Kong|🇭🇰)",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "🇨🇳 台湾",
                        type = "url-test",
                        filter = "(台|TW|Taiwan|🇹🇼)",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "🇯🇵 日本",
                        type = "url-test",
                        filter = "(日本|川日|东京|大阪|泉日|埼玉|沪日|深日|JP|Japan|🇯🇵)",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "🇸🇬 新加坡",
                        type = "url-test",
                        filter = "(新加坡|坡|狮城|SG|Singapore|🇸🇬)",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "🇺🇲 美国",
                        type = "url-test",
                        filter = "(美|波特兰|达拉斯|俄勒冈|凤凰城|费利蒙|硅谷|拉斯维加斯|洛杉矶|圣何塞|圣克拉拉|西雅图|芝加哥|US|United States|🇺🇸)",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "🇪🇺 欧洲",
                        type = "url-test",
                        filter = "(英|法|德|荷|瑞|UK|FR|DE|NL|CH|Europe|欧洲)",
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
                category = ConfigCategory.AI,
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
                        filter = "(美|US|United States|🇺🇸)",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "日本节点",
                        type = "url-test",
                        filter = "(日本|JP|Japan|🇯🇵)",
                        interval = 300
                    ),
                    ProxyGroup(
                        name = "狮城节点",
                        type = "url-test",
                        filter = "(新加坡|SG|Singapore|🇸🇬)",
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
                category = ConfigCategory.BASIC,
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
                category = ConfigCategory.PRIVACY,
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
