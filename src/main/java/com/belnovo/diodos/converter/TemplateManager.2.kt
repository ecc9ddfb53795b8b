/*
 * Builds one fixed Clash Meta configuration template aimed at AI services: a list of proxy groups,
 * a list of rule strings, DoH DNS settings and port and mode settings, all wrapped in a
 * ConfigTemplate. Rules send traffic to groups by exact group name. Each per-service select group
 * offers region groups plus the automatic "AI 优选" group. The region groups are url-test groups
 * whose filter regex picks nodes by name, so a node named "US-01" matches "(美|US|United
 * States|🇺🇸)". Traffic that no earlier rule matches falls to the final MATCH rule and the "🐟 漏网之鱼"
 * group. Nothing is cached or shared between calls, because each call builds new lists.
 */
package com.belnovo.diodos.converter

/**
 * Holds only the four private icon URL prefixes and the template builder, with no mutable state,
 * so calls can come in any order. Every url-test group in the template uses interval 60 and the
 * shared tolerance of 30. Under Clash's url-test behaviour a group switches only when another node
 * beats the current one by more than the tolerance. With the current node at 120 and another at
 * 100, the gap of 20 keeps the current node. The ICON_CDN prefix serves the AI selector, AI 优选,
 * Character.AI, Leonardo AI and 其他 AI icons.
 */
object TemplateManager {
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
                testUrl = "http://www.gstatic.com/generate_204",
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
            ProxyGroup("美国节点", "url-test", filter = "(美|US|United States|🇺🇸)", testUrl = "http://www.gstatic.com/generate_204", interval = 60, tolerance = autoTestTolerance, icon = ICON_CDN_ICON_RULE + "US(1).png"),
            ProxyGroup("新加坡节点", "url-test", filter = "(新加坡|坡|狮城|SG|Singapore|🇸🇬)", testUrl = "http://www.gstatic.com/generate_204", interval = 60, tolerance = autoTestTolerance, icon = ICON_CDN2 + "Singapore.png"),
            ProxyGroup("日本节点", "url-test", filter = "(日本|川日|东京|大阪|泉日|埼玉|沪日|深日|JP|Japan|🇯🇵)", testUrl = "http://www.gstatic.com/generate_204", interval = 60, tolerance = autoTestTolerance, icon = ICON_CDN2 + "Japan.png"),
            ProxyGroup("台湾节点", "url-test", filter = "(台|TW|Taiwan|🇹🇼)", testUrl = "http://www.gstatic.com/generate_204", interval = 60, tolerance = autoTestTolerance, icon = ICON_CDN2 + "China.png"),
            ProxyGroup("英国节点", "url-test", filter = "(英|UK|Britain|London|🇬🇧)", testUrl = "http://www.gstatic.com/generate_204", interval = 60, tolerance = autoTestTolerance, icon = ICON_CDN2 + "UK.png"),
            ProxyGroup("德国节点", "url-test", filter = "(德|DE|Germany|🇩🇪)", testUrl = "http://www.gstatic.com/generate_204", interval = 60, tolerance = autoTestTolerance, icon = ICON_CDN2 + "Germany.png"),
            ProxyGroup("法国节点", "url-test", filter = "(法|FR|France|🇫🇷)", testUrl = "http://www.gstatic.com/generate_204", interval = 60, tolerance = autoTestTolerance, icon = ICON_CDN2 + "France.png"),
            ProxyGroup("加拿大节点", "url-test", filter = "(加拿大|CA|Canada|🇨🇦)", testUrl = "http://www.gstatic.com/generate_204", interval = 60, tolerance = autoTestTolerance, icon = ICON_CDN2 + "Canada.png"),
            ProxyGroup("🇦🇺 澳大利亚节点", "url-test", filter = "(澳|AU|Australia|🇦🇺)", testUrl = "http://www.gstatic.com/generate_204", interval = 60, tolerance = autoTestTolerance, icon = ICON_CDN2 + "Australia.png"),
            ProxyGroup("韩国节点", "url-test", filter = "(KR|Korea|KOR|首尔|韩|韓|🇰🇷)", testUrl = "http://www.gstatic.com/generate_204", interval = 60, tolerance = autoTestTolerance, icon = ICON_CDN2 + "Korea.png"),
            ProxyGroup("🇮🇳 印度节点", "url-test", filter = "(印度|IN|India|🇮🇳)", testUrl = "http://www.gstatic.com/generate_204", interval = 60, tolerance = autoTestTolerance, icon = ICON_CDN2 + "India.png"),
            ProxyGroup("🇧🇷 巴西节点", "url-test", filter = "(巴西|BR|Brazil|🇧🇷)", testUrl = "http://www.gstatic.com/generate_204", interval = 60, tolerance = autoTestTolerance, icon = ICON_CDN2 + "Brazil.png"),
            ProxyGroup("🇲🇽 墨西哥节点", "url-test", filter = "(墨西哥|MX|Mexico|🇲🇽)", testUrl = "http://www.gstatic.com/generate_204", interval = 60, tolerance = autoTestTolerance, icon = ICON_CDN2 + "Mexico.png"),
            ProxyGroup("🇿🇦 南非节点", "url-test", filter = "(南非|ZA|South Africa|🇿🇦)", testUrl = "http://www.gstatic.com/generate_204", interval = 60, tolerance = autoTestTolerance, icon = "https://raw.githubusercontent.com/yammadev/flag-icons/refs/heads/master/png/ZA%402x.png")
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
            redirPort = 7892,
            allowLan = false,
            mode = "rule",
            logLevel = "info",
            unifiedDelay = true,
            tcpConcurrent = true,
            findProcessMode = true
        )

        // The assembled template, with id "clash_meta_ai" and version 7, is passed through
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
            version = 7,
            proxyGroups = proxyGroups,
            rules = rules,
            dns = dns,
            advanced = advancedConfig
        ))
    }

}
