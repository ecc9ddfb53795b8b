/*
 * Assembles one fixed routing template for a Clash Meta style configuration, built entirely from
 * literals into a ConfigTemplate. Groups refer to each other, and to the built-in DIRECT and
 * REJECT, only by display name. Every rule string also ends in one of those names, so the name
 * strings are the only link between the group list and the rules. Region url-test groups pick
 * nodes by name pattern, the general groups take the ALL_PROXIES token, service groups choose
 * among both, and rules send traffic to a group with the first match winning. The finished
 * template goes through withoutIconGroupEmojiPrefixes before it is returned.
 */
package com.belnovo.diodos.converter

object TemplateManager {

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
        val nodeSelect = ProxyGroup("节点选择", "select", listOf("自动优选", "故障转移", "负载均衡", "手动选择", "香港优选", "台湾优选", "日本优选", "新加坡优选", "美国优选", "欧洲优选", "DIRECT"), iconUrl = ICONS["rocket"])
        // 节点选择, just above, is the hub that most service groups fall back to. It must never list a
        // group that lists 节点选择 in turn, or the two groups would form a loop. This group and the
        // next three take only the ALL_PROXIES token as their members.
        val manualSelect = ProxyGroup("手动选择", "select", listOf("ALL_PROXIES"), iconUrl = ICONS["proxy"])
        // A url-test group probes each member every interval seconds and keeps the fastest one. It
        // switches only when another node beats the current one by more than tolerance
        // milliseconds. For example, with the current node at 120 ms and another at 90 ms, the gap
        // is 30, which is below 50, so it stays.
        val autoSelect = ProxyGroup("自动优选", "url-test", listOf("ALL_PROXIES"), url = "http://www.gstatic.com/generate_204", tolerance = 50, interval = 180, iconUrl = ICONS["auto"])
        // A fallback group uses the first member in list order that passes its probe, and moves to
        // the next one only when that member fails.
        val failover = ProxyGroup("故障转移", "fallback", listOf("ALL_PROXIES"), url = "http://www.gstatic.com/generate_204", interval = 180, iconUrl = ICONS["available"])
        // consistent-hashing sends requests for the same destination to the same node, so a site's
        // session does not jump between exits.
        val loadBalance = ProxyGroup("负载均衡", "load-balance", listOf("ALL_PROXIES"), url = "http://www.gstatic.com/generate_204", interval = 300, strategy = "consistent-hashing", iconUrl = ICONS["round_robin"])

        // 业务分流组
        val chatGpt = ProxyGroup("ChatGPT", "select", listOf("美国优选", "新加坡优选", "日本优选", "故障转移", "节点选择"), iconUrl = ICONS["chatgpt"])
        // Receives GEOSITE,anthropic. Like every select group here, it starts on its first member,
        // in this case 美国优选.
        val claude = ProxyGroup("Claude", "select", listOf("美国优选", "欧洲优选", "新加坡优选", "故障转移", "节点选择"), iconUrl = ICONS["claude"])
        // gemini.google.com reaches this group only because its DOMAIN-SUFFIX rule sits above
        // GEOSITE,google in the rule list. If that rule moved below the Google rule, Gemini
        // traffic would go to the Google group instead.
        val gemini = ProxyGroup("Gemini", "select", listOf("美国优选", "新加坡优选", "日本优选", "节点选择"), iconUrl = ICONS["gemini"])
        val perplexity = ProxyGroup("Perplexity", "select", listOf("美国优选", "新加坡优选", "欧洲优选", "节点选择"), iconUrl = ICONS["perplexity"])
        // copilot.microsoft.com and bing.com are matched above GEOSITE,microsoft, so they land
        // here rather than in the Microsoft group. The rule order must be kept for this to work.
        val copilot = ProxyGroup("Copilot", "select", listOf("美国优选", "新加坡优选", "日本优选", "节点选择"), iconUrl = ICONS["copilot"])
        // Fed by two DOMAIN-SUFFIX rules, x.ai and grok.com, not by a GEOSITE set.
        val grok = ProxyGroup("Grok", "select", listOf("美国优选", "欧洲优选", "故障转移", "节点选择"), iconUrl = ICONS["grok"])

        // Has no 节点选择 member, so a user can pick only from the region groups and 故障转移 listed here.
        val netflix = ProxyGroup("Netflix", "select", listOf("新加坡优选", "日本优选", "美国优选", "香港优选", "台湾优选", "故障转移"), iconUrl = ICONS["netflix"])
        val disney = ProxyGroup("Disney+", "select", listOf("美国优选", "新加坡优选", "日本优选", "香港优选", "节点选择"), iconUrl = ICONS["disney"])
        val primeVideo = ProxyGroup("Prime Video", "select", listOf("美国优选", "日本优选", "欧洲优选", "节点选择"), iconUrl = ICONS["prime_video"])
        // The rule that targets this group is GEOSITE,hbo. Rule targets must equal the group name
        // ("Max"), not the GEOSITE tag.
        val max = ProxyGroup("Max", "select", listOf("美国优选", "欧洲优选", "故障转移"), iconUrl = ICONS["max"])
        val hulu = ProxyGroup("Hulu", "select", listOf("美国优选", "故障转移", "节点选择"), iconUrl = ICONS["hulu"])
        // 节点选择 comes first, so by default YouTube follows whatever the hub group has selected.
        val youtube = ProxyGroup("YouTube", "select", listOf("节点选择", "香港优选", "台湾优选", "日本优选", "新加坡优选", "美国优选"), iconUrl = ICONS["youtube"])
        val appleTVplus = ProxyGroup("Apple TV+", "select", listOf("美国优选", "新加坡优选", "日本优选", "节点选择"), iconUrl = ICONS["apple_tv"])
        val spotify = ProxyGroup("Spotify", "select", listOf("节点选择", "美国优选", "新加坡优选", "欧洲优选"), iconUrl = ICONS["spotify"])
        val tiktok = ProxyGroup("TikTok", "select", listOf("新加坡优选", "日本优选", "美国优选", "节点选择"), iconUrl = ICONS["tiktok"])
        val twitch = ProxyGroup("Twitch", "select", listOf("美国优选", "新加坡优选", "日本优选", "节点选择"), iconUrl = ICONS["twitch"])
        // Starts on 香港优选 and offers 故障转移 instead of 节点选择 as its last choice.
        val telegram = ProxyGroup("Telegram", "select", listOf("香港优选", "新加坡优选", "美国优选", "故障转移"), iconUrl = ICONS["telegram"])
        val whatsApp = ProxyGroup("WhatsApp", "select", listOf("新加坡优选", "美国优选", "欧洲优选", "节点选择"), iconUrl = ICONS["whatsapp"])
        val discord = ProxyGroup("Discord", "select", listOf("美国优选", "新加坡优选", "日本优选", "故障转移"), iconUrl = ICONS["discord"])
        // The group is named "X", and three rules (x.com, twitter.com, twimg.com) point to it.
        // Renaming it means editing all three rule strings.
        val twitter = ProxyGroup("X", "select", listOf("美国优选", "日本优选", "新加坡优选", "故障转移"), iconUrl = ICONS["x"])
        // The name contains a space. Rule strings use it verbatim after the last comma, so "Meta
        // 社交" must match exactly, space included.
        val metaSocial = ProxyGroup("Meta 社交", "select", listOf("新加坡优选", "美国优选", "日本优选", "节点选择"), iconUrl = ICONS["meta"])
        
        val github = ProxyGroup("GitHub", "select", listOf("节点选择", "美国优选", "新加坡优选", "日本优选", "故障转移"), iconUrl = ICONS["github"])
        val googleService = ProxyGroup("Google", "select", listOf("节点选择", "美国优选", "新加坡优选", "日本优选"), iconUrl = ICONS["google"])
        val notion = ProxyGroup("Notion", "select", listOf("节点选择", "美国优选", "新加坡优选"), iconUrl = ICONS["notion"])
        // Lists DIRECT last, so direct access is a manual choice and not the default.
        val dropbox = ProxyGroup("Dropbox", "select", listOf("节点选择", "美国优选", "新加坡优选", "DIRECT"), iconUrl = ICONS["dropbox"])
        // Offers 自动优选 directly, skipping the hub, and DIRECT as the third choice. Both
        // cloudflare.com and cloudflare-dns.com route here.
        val cloudflare = ProxyGroup("Cloudflare", "select", listOf("节点选择", "自动优选", "DIRECT"), iconUrl = ICONS["cloudflare"])

        // DIRECT is the first member, so Apple traffic goes out directly unless a user switches
        // it. Microsoft, on the next line, does the same.
        val appleService = ProxyGroup("Apple", "select", listOf("DIRECT", "节点选择", "美国优选"), iconUrl = ICONS["apple"])
        val microsoft = ProxyGroup("Microsoft", "select", listOf("DIRECT", "节点选择", "美国优选"), iconUrl = ICONS["microsoft"])
        // Starts on 自动优选, which tests every node, rather than on a single region.
        val steam = ProxyGroup("Steam", "select", listOf("自动优选", "香港优选", "日本优选", "美国优选", "DIRECT"), iconUrl = ICONS["steam"])
        val epic = ProxyGroup("Epic Games", "select", listOf("自动优选", "美国优选", "香港优选", "日本优选"), iconUrl = ICONS["epic"])
        val xbox = ProxyGroup("Xbox", "select", listOf("美国优选", "欧洲优选", "自动优选", "DIRECT"), iconUrl = ICONS["xbox"])
        val playStation = ProxyGroup("PlayStation", "select", listOf("日本优选", "美国优选", "欧洲优选", "自动优选"), iconUrl = ICONS["playstation"])
        val nintendo = ProxyGroup("Nintendo", "select", listOf("日本优选", "美国优选", "自动优选"), iconUrl = ICONS["nintendo"])
        
        // GEOSITE,cn and GEOIP,CN both lead here. They sit after all service rules, so a listed
        // service is routed by its own rule before these are tried.
        val chinaService = ProxyGroup("国内服务", "select", listOf("DIRECT", "节点选择"), iconUrl = ICONS["china_map"])
        // Starts on REJECT, so matches of GEOSITE,category-ads-all are blocked by default. That
        // rule follows only the local-network rules, so it is checked before any service rule.
        val adBlock = ProxyGroup("广告拦截", "select", listOf("REJECT", "DIRECT"), iconUrl = ICONS["ad_black"])
        // Target of MATCH, the last rule, which catches everything that no earlier rule matched.
        // Any rule added after MATCH would never be reached.
        val leakProtection = ProxyGroup("漏网之鱼", "select", listOf("节点选择", "故障转移", "DIRECT"), iconUrl = ICONS["final"])

        // 地区优选
        val hkAuto = ProxyGroup("香港优选", "url-test", filter = "(港|HK|Hong Kong|🇭🇰)", url = "http://www.gstatic.com/generate_204", interval = 240, tolerance = 40, iconUrl = ICONS["hk"])
        // The filter is a regular expression applied to node names. For example, a node named "HK
        // 01 Hong Kong" matches through "HK", and also "Hong Kong", and so joins 香港优选. These
        // region groups list no members, so the filter alone decides who is in them.
        val twAuto = ProxyGroup("台湾优选", "url-test", filter = "(台|TW|Taiwan|🇹🇼)", url = "http://www.gstatic.com/generate_204", interval = 240, tolerance = 40, iconUrl = ICONS["tw"])
        val jpAuto = ProxyGroup("日本优选", "url-test", filter = "(日本|东京|大阪|JP|Japan|🇯🇵)", url = "http://www.gstatic.com/generate_204", interval = 240, tolerance = 40, iconUrl = ICONS["jp"])
        val sgAuto = ProxyGroup("新加坡优选", "url-test", filter = "(新加坡|坡|狮城|SG|Singapore|🇸🇬)", url = "http://www.gstatic.com/generate_204", interval = 240, tolerance = 40, iconUrl = ICONS["sg"])
        // Service groups name this group more often than any other region group. Renaming it means
        // updating those member lists too.
        val usAuto = ProxyGroup("美国优选", "url-test", filter = "(美国|美|US|United States|🇺🇸)", url = "http://www.gstatic.com/generate_204", interval = 240, tolerance = 40, iconUrl = ICONS["us"])
        // Uses a longer interval and a wider tolerance than the other regions: 300 s and 50 ms,
        // against 240 s and 40 ms.
        val euAuto = ProxyGroup("欧洲优选", "url-test", filter = "(英国|法国|德国|荷兰|瑞士|UK|FR|DE|NL|CH|Europe|欧洲|🇬🇧|🇫🇷|🇩🇪|🇳🇱|🇨🇭)", url = "http://www.gstatic.com/generate_204", interval = 300, tolerance = 50, iconUrl = ICONS["eu"])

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
            fallbackFilter = FallbackFilter(listOf("240.0.0.0/4"))
        )

        // The return hands over the groups, the rule list (whose order sets priority) and DNS
        // settings. The DNS settings list nameserver and fallback resolvers, with a one-entry
        // fallback filter.
        return withoutIconGroupEmojiPrefixes(
            ConfigTemplate(
                id = "clash_meta_pro_v2",
                name = "Clash Meta 专业分流 2",
                description = "细颗粒度业务分流，覆盖 AI、流媒体、社交、生产力与游戏平台",
                version = 6,
                proxyGroups = proxyGroups,
                rules = businessRules,
                dns = dnsConfig,
                advanced = AdvancedConfig(3, true)
            )
        )
    }
}
