/*
 * Builds two preset routing templates, each a ConfigTemplate made of an ordered list of ProxyGroup
 * entries and a list of rule strings; the comprehensive one also gets a DnsConfig and an
 * AdvancedConfig. Groups refer to each other only by name. A select group's proxies list names
 * other groups or the DIRECT and REJECT policies. Each rule's third field names the group that
 * handles matching traffic. Nothing here checks these names, so every rule target and every
 * proxies entry must equal a group name character for character, emoji and spaces included. Each
 * call builds fresh lists and keeps no state between calls.
 */
package com.belnovo.diodos.converter

// Factory functions that assemble preset proxy configuration templates.
object TemplateManager {
    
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
            defaultNameserver = listOf("https://223.5.5.5/dns-query", "https://1.12.12.12/dns-query"),
            nameserver = listOf("https://1.1.1.1/dns-query", "https://8.8.8.8/dns-query"),
            fallbackFilter = FallbackFilter()
        )
        
        // The rules above run from the specific service rules to the local ranges, then GEOIP,CN
        // to 全球直连, and finally MATCH to 🐟 漏网之鱼. The MATCH rule is the catch-all, so new rules
        // belong above it. For example, api.openai.com is caught by the openai.com suffix rule
        // long before GEOIP or MATCH. The eighth argument passes a default-constructed
        // AdvancedConfig positionally, right after dns. Both templates report version 6.
        return ConfigTemplate(
            id = "comprehensive",
            name = "完整策略",
            description = "包含所有常用服务的完整分流策略",
            version = 6,
            proxyGroups = proxyGroups,
            rules = rules,
            dns = dns,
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
            version = 6,
            proxyGroups = proxyGroups,
            rules = rules
        )
    }
}
