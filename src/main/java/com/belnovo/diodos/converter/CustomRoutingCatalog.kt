/*
 * Holds the fixed data for custom routing: a list of regions, each with a regex that matches node
 * names, an icon and a boolean flag, and a list of services, each with a category, icon, rule
 * strings, a boolean flag and optional default exit, preferred and excluded region ids. Region patterns join
 * literal alternatives with the output of code(), which wraps each short code in word boundaries,
 * and words(), which puts English phrases in one case-insensitive group. Icons come from four URL
 * helpers, each of which only puts a name into a fixed CDN path. Every property is built once, in
 * declaration order, when the object is first used, so the id maps at the end see the finished
 * lists. Services refer to regions only by id strings, and the policy ids proxy, direct and reject
 * have no matching region.
 */
package com.belnovo.diodos.converter

/**
 * 自定义分流目录：包含服务与地区的定义、名称正则匹配、图标来源等数据。
 *
 * 新增服务只需往列表追加一个 [RoutingService] 即可，新增地区同理追加 [RoutingRegion]。
 */
object CustomRoutingCatalog {

    // ──────────────── 地区正则与图标辅助 ────────────────

    /** Qure 彩色图标地址。 */
    fun qure(name: String): String =
        "https://cdn.jsdelivr.net/gh/Koolson/Qure@master/IconSet/Color/$name.png"

    /**
     * Group icon URLs are built by qure(), which only puts the name into the Qure Color set path.
     * For example, qure("Proxy") gives a path ending in IconSet/Color/Proxy.png. The argument goes
     * in unchanged, keeping its case and underscores, and nothing is encoded or checked.
     */
    val ICON_SELECT = qure("Proxy")
    /**
     * These are vals, not functions, so each string is built once when the object starts up and
     * the same instance is returned on every read. They are declared before regions and services,
     * but those lists call qure() themselves rather than reading these constants.
     */
    val ICON_AUTO = qure("Auto")
    /**
     * The URL comes only from the argument and never from the property name. Here ICON_FALLBACK
     * resolves to Available.png, and renaming the property would leave the icon unchanged.
     */
    val ICON_FALLBACK = qure("Available")
    /**
     * The underscore is passed through as is, so the path ends in Round_Robin.png. qure() performs
     * no escaping, so the service list's qure("Disney+") likewise places a literal plus sign in
     * the path.
     */
    val ICON_BALANCE = qure("Round_Robin")
    /**
     * Resolves to Static.png in the same Color set, following the same single-substitution rule as
     * the constants above.
     */
    val ICON_MANUAL = qure("Static")
    /**
     * The "_1" suffix separates this file from ICON_FALLBACK's Available.png, so the two constants
     * give two distinct URLs even though their base names share a prefix.
     */
    val ICON_LOW_RATE = qure("Available_1")
    /**
     * Resolves to World_Map.png. The eight entries in regions each carry their own per-country
     * icon, so this constant sits beside those lists rather than replacing any of their icons.
     */
    val ICON_OTHER_REGION = qure("World_Map")
    /**
     * Resolves to China_Map.png. No entry in regions has a China id or pattern, so this icon does
     * not belong to any RoutingRegion in the catalog.
     */
    val ICON_CHINA = qure("China_Map")
    /**
     * Resolves to Final.png, built in the same one-time manner as the other group icons.
     */
    val ICON_FINAL = qure("Final")
    /**
     * Resolves to Direct.png. The services that use defaultExit = "direct", namely microsoft and
     * apple, store only that id string, and nothing in this object connects that string to this
     * constant.
     */
    val ICON_DIRECT = qure("Direct")
    /**
     * Resolves to Reject.png. In the same way, the adblock service sets defaultExit = "reject"
     * as a plain string, while its own icon is built separately with qure("AdBlack").
     */
    val ICON_REJECT = qure("Reject")

    /** `(?i:alt1|alt2|...)` — a non-capturing, case-insensitive group. */
    fun words(vararg alternatives: String): String =
        alternatives.joinToString(prefix = "(?i:", postfix = ")", separator = "|")

    /** ISO short codes, each word-bounded to avoid substring noise. */
    fun code(vararg codes: String): String =
        codes.joinToString(separator = "|") { "\\b$it\\b" }

    /** 应用图标地址，供服务图标使用。 */
    fun app(name: String): String =
        "https://cdn.jsdelivr.net/gh/fmz200/wool_scripts@main/icons/apps/$name.png"

    /** dashboard-icons 图标地址。 */
    fun dash(name: String): String =
        "https://cdn.jsdelivr.net/gh/homarr-labs/dashboard-icons/png/$name.png"

    /** LobeHub 图标地址。 */
    fun lobe(name: String): String =
        "https://registry.npmmirror.com/@lobehub/icons-static-png/latest/files/light/$name.png"

    // ──────────────── 地区 ────────────────

    /**
     * 地区定义：每个地区带有匹配节点名称的正则与图标。
     */
    val regions: List<RoutingRegion> = listOf(
        RoutingRegion("hk", "香港", "香港|港|🇭🇰|${code("HK", "HKG")}|${words("hong\\s*kong")}", qure("Hong_Kong"), true),
        RoutingRegion("tw", "台湾", "台湾|台灣|台北|新北|台中|高雄|彰化|🇹🇼|${code("TW", "TWN")}|${words("taiwan", "taipei")}", qure("Taiwan"), true),
        RoutingRegion("jp", "日本", "日本|东京|東京|大阪|埼玉|名古屋|🇯🇵|${code("JP", "JPN")}|${words("japan", "tokyo", "osaka")}", qure("Japan"), true),
        RoutingRegion("sg", "新加坡", "新加坡|狮城|獅城|🇸🇬|${code("SG", "SGP")}|${words("singapore")}", qure("Singapore"), true),
        RoutingRegion("us", "美国", "美国|美國|洛杉矶|洛杉磯|圣何塞|聖何塞|硅谷|西雅图|纽约|紐約|芝加哥|达拉斯|凤凰城|波特兰|🇺🇸|${code("US", "USA")}|${words("united\\s*states", "america", "los\\s*angeles", "san\\s*jose", "seattle", "silicon\\s*valley")}", qure("United_States"), true),
        RoutingRegion("kr", "韩国", "韩国|韓國|首尔|首爾|春川|釜山|🇰🇷|${code("KR", "KOR")}|${words("korea", "seoul")}", qure("Korea"), false),
        RoutingRegion("uk", "英国", "英国|英國|伦敦|倫敦|🇬🇧|${code("UK", "GB", "GBR")}|${words("united\\s*kingdom", "britain", "london")}", qure("United_Kingdom"), false),
        RoutingRegion("de", "德国", "德国|德國|法兰克福|法蘭克福|🇩🇪|${code("DE", "DEU")}|${words("germany", "frankfurt")}", qure("Germany"), false),
    )

    // ──────────────── 服务 ────────────────

    val services: List<RoutingService> = listOf(
        // ─── AI ───
        RoutingService("chatgpt", "ChatGPT", RoutingCategory.AI, qure("ChatGPT"), listOf("GEOSITE,openai"), true, defaultExit = "us", preferredRegions = listOf("us", "sg", "jp", "tw"), excludedRegions = setOf("hk")),
        RoutingService("claude", "Claude", RoutingCategory.AI, lobe("claude-color"), listOf("GEOSITE,anthropic"), true, defaultExit = "us", preferredRegions = listOf("us", "sg", "jp", "tw"), excludedRegions = setOf("hk")),
        RoutingService("gemini", "Gemini", RoutingCategory.AI, lobe("gemini-color"), listOf("GEOSITE,google-gemini"), true, defaultExit = "us", preferredRegions = listOf("us", "sg", "jp", "tw"), excludedRegions = setOf("hk")),
        RoutingService("grok", "Grok", RoutingCategory.AI, lobe("grok"), listOf("GEOSITE,xai"), false, defaultExit = "us", preferredRegions = listOf("us", "sg", "jp", "tw"), excludedRegions = setOf("hk")),
        RoutingService("perplexity", "Perplexity", RoutingCategory.AI, lobe("perplexity-color"), listOf("GEOSITE,perplexity"), false, defaultExit = "us", preferredRegions = listOf("us", "sg", "jp", "tw"), excludedRegions = setOf("hk")),
        RoutingService("copilot", "Copilot", RoutingCategory.AI, lobe("copilot-color"),
            listOf("DOMAIN-SUFFIX,copilot.microsoft.com", "DOMAIN-SUFFIX,githubcopilot.com", "DOMAIN-SUFFIX,copilot.cloud.microsoft"), false, defaultExit = "us", preferredRegions = listOf("us", "sg", "jp", "tw"), excludedRegions = setOf("hk")),
        RoutingService("cursor", "Cursor", RoutingCategory.AI, lobe("cursor"), listOf("GEOSITE,cursor"), false, defaultExit = "us", preferredRegions = listOf("us", "sg", "jp", "tw"), excludedRegions = setOf("hk")),
        RoutingService("huggingface", "Hugging Face", RoutingCategory.AI, lobe("huggingface-color"), listOf("GEOSITE,huggingface"), false, defaultExit = "proxy", preferredRegions = listOf("us", "sg", "jp", "tw")),
        RoutingService("poe", "Poe", RoutingCategory.AI, lobe("poe-color"), listOf("GEOSITE,poe"), false, defaultExit = "us", preferredRegions = listOf("us", "sg", "jp", "tw")),
        RoutingService("groq", "Groq", RoutingCategory.AI, lobe("groq"), listOf("GEOSITE,groq"), false, defaultExit = "us", preferredRegions = listOf("us", "sg", "jp", "tw")),
        RoutingService("elevenlabs", "ElevenLabs", RoutingCategory.AI, lobe("elevenlabs"), listOf("GEOSITE,elevenlabs"), false, defaultExit = "us", preferredRegions = listOf("us", "sg", "jp")),

        // ─── 流媒体 ───
        RoutingService("youtube", "YouTube", RoutingCategory.STREAMING, qure("YouTube"), listOf("GEOSITE,youtube"), true),
        RoutingService("netflix", "Netflix", RoutingCategory.STREAMING, qure("Netflix"), listOf("GEOSITE,netflix", "GEOIP,netflix,no-resolve"), true, preferredRegions = listOf("sg", "hk", "tw", "jp", "us")),
        RoutingService("disney", "Disney+", RoutingCategory.STREAMING, qure("Disney+"), listOf("GEOSITE,disney"), true, preferredRegions = listOf("sg", "hk", "jp", "us")),
        RoutingService("primevideo", "Prime Video", RoutingCategory.STREAMING, qure("Prime_Video"), listOf("GEOSITE,primevideo"), false, preferredRegions = listOf("us", "jp", "sg")),
        RoutingService("max", "Max", RoutingCategory.STREAMING, qure("HBO_Max"), listOf("GEOSITE,hbo"), false, defaultExit = "us", preferredRegions = listOf("us")),
        RoutingService("hulu", "Hulu", RoutingCategory.STREAMING, qure("Hulu"), listOf("GEOSITE,hulu"), false, defaultExit = "us", preferredRegions = listOf("us", "jp")),
        RoutingService("appletv", "Apple TV+", RoutingCategory.STREAMING, qure("Apple_TV_Plus"), listOf("GEOSITE,apple-tvplus"), false),
        RoutingService("spotify", "Spotify", RoutingCategory.STREAMING, qure("Spotify"), listOf("GEOSITE,spotify"), true),
        RoutingService("tiktok", "TikTok", RoutingCategory.STREAMING, qure("TikTok"), listOf("GEOSITE,tiktok"), true, preferredRegions = listOf("jp", "sg", "us", "tw"), excludedRegions = setOf("hk")),
        RoutingService("twitch", "Twitch", RoutingCategory.STREAMING, qure("Twitch"), listOf("GEOSITE,twitch"), false),
        RoutingService("bahamut", "巴哈姆特", RoutingCategory.STREAMING, qure("Bahamut"), listOf("GEOSITE,bahamut"), false, defaultExit = "tw", preferredRegions = listOf("tw")),
        RoutingService("abema", "AbemaTV", RoutingCategory.STREAMING, qure("AbemaTV"), listOf("GEOSITE,abema"), false, defaultExit = "jp", preferredRegions = listOf("jp")),
        RoutingService("niconico", "Niconico", RoutingCategory.STREAMING, qure("niconico"), listOf("GEOSITE,niconico"), false, defaultExit = "jp", preferredRegions = listOf("jp")),
        RoutingService("dazn", "DAZN", RoutingCategory.STREAMING, qure("DAZN"), listOf("GEOSITE,dazn"), false, defaultExit = "jp", preferredRegions = listOf("jp", "us")),
        RoutingService("tvb", "TVB", RoutingCategory.STREAMING, qure("TVB"), listOf("GEOSITE,tvb"), false, defaultExit = "hk", preferredRegions = listOf("hk")),
        RoutingService("tidal", "TIDAL", RoutingCategory.STREAMING, qure("TIDAL"), listOf("GEOSITE,tidal"), false, preferredRegions = listOf("us", "sg")),
        RoutingService("applemusic", "Apple Music", RoutingCategory.STREAMING, qure("Apple_Music"), listOf("GEOSITE,apple-music"), false),
        RoutingService("soundcloud", "SoundCloud", RoutingCategory.STREAMING, dash("soundcloud"), listOf("GEOSITE,soundcloud"), false),
        RoutingService("deezer", "Deezer", RoutingCategory.STREAMING, qure("deezer"), listOf("GEOSITE,deezer"), false),
        RoutingService("vimeo", "Vimeo", RoutingCategory.STREAMING, qure("Vimeo"), listOf("GEOSITE,vimeo"), false),
        RoutingService("bbc", "BBC", RoutingCategory.STREAMING, qure("BBC_iPlayer"), listOf("GEOSITE,bbc"), false, defaultExit = "uk", preferredRegions = listOf("uk")),
        RoutingService("espn", "ESPN", RoutingCategory.STREAMING, qure("ESPN+"), listOf("GEOSITE,espn"), false, defaultExit = "us", preferredRegions = listOf("us")),
        RoutingService("fox", "FOX", RoutingCategory.STREAMING, qure("FOX"), listOf("GEOSITE,fox"), false, defaultExit = "us", preferredRegions = listOf("us")),
        RoutingService("tubi", "Tubi", RoutingCategory.STREAMING, qure("Tubi"), listOf("GEOSITE,tubi"), false, defaultExit = "us", preferredRegions = listOf("us")),
        RoutingService("kkbox", "KKBOX", RoutingCategory.STREAMING, qure("KKBOX"), listOf("GEOSITE,kkbox"), false, defaultExit = "tw", preferredRegions = listOf("tw", "hk")),
        RoutingService("kktv", "KKTV", RoutingCategory.STREAMING, qure("KKTV"), listOf("GEOSITE,kktv"), false, defaultExit = "tw", preferredRegions = listOf("tw")),
        RoutingService("litv", "LiTV", RoutingCategory.STREAMING, qure("LiTV"), listOf("GEOSITE,litv"), false, defaultExit = "tw", preferredRegions = listOf("tw")),
        RoutingService("mytvsuper", "myTV SUPER", RoutingCategory.STREAMING, qure("myTV_SUPER"), listOf("GEOSITE,mytvsuper"), false, defaultExit = "hk", preferredRegions = listOf("hk")),
        RoutingService("viu", "Viu", RoutingCategory.STREAMING, qure("Viu"), listOf("GEOSITE,viu"), false, defaultExit = "proxy", preferredRegions = listOf("hk", "sg")),

        // ─── 社交 ───
        RoutingService("telegram", "Telegram", RoutingCategory.SOCIAL, qure("Telegram"), listOf("GEOSITE,telegram", "GEOIP,telegram,no-resolve"), true, preferredRegions = listOf("sg", "hk")),
        RoutingService("x", "X", RoutingCategory.SOCIAL, qure("X"), listOf("GEOSITE,twitter", "GEOIP,twitter,no-resolve"), true),
        RoutingService("meta", "Meta", RoutingCategory.SOCIAL, app("meta"), listOf("GEOSITE,facebook", "GEOSITE,instagram", "GEOSITE,threads", "GEOIP,facebook,no-resolve"), true),
        RoutingService("whatsapp", "WhatsApp", RoutingCategory.SOCIAL, app("WhatsApp"), listOf("GEOSITE,whatsapp"), false),
        RoutingService("discord", "Discord", RoutingCategory.SOCIAL, qure("Discord"), listOf("GEOSITE,discord"), false),
        RoutingService("line", "LINE", RoutingCategory.SOCIAL, qure("Line"), listOf("GEOSITE,line"), false, preferredRegions = listOf("jp", "tw")),
        RoutingService("linkedin", "LinkedIn", RoutingCategory.SOCIAL, qure("Linkedin"), listOf("GEOSITE,linkedin"), false),
        RoutingService("reddit", "Reddit", RoutingCategory.SOCIAL, dash("reddit"), listOf("GEOSITE,reddit"), false),
        RoutingService("signal", "Signal", RoutingCategory.SOCIAL, dash("signal"), listOf("GEOSITE,signal"), false),
        RoutingService("pinterest", "Pinterest", RoutingCategory.SOCIAL, dash("pinterest"), listOf("GEOSITE,pinterest"), false),
        RoutingService("tumblr", "Tumblr", RoutingCategory.SOCIAL, dash("tumblr"), listOf("GEOSITE,tumblr"), false),
        RoutingService("medium", "Medium", RoutingCategory.SOCIAL, dash("medium"), listOf("GEOSITE,medium"), false),
        RoutingService("kakao", "Kakao", RoutingCategory.SOCIAL, qure("Kakao"), listOf("GEOSITE,kakao"), false, defaultExit = "kr", preferredRegions = listOf("kr")),

        // ─── 游戏 ───
        RoutingService("steam", "Steam", RoutingCategory.GAMING, qure("Steam"), listOf("GEOSITE,steam"), true, preferredRegions = listOf("hk", "jp")),
        RoutingService("epic", "Epic Games", RoutingCategory.GAMING, qure("Epic_Games"), listOf("GEOSITE,epicgames"), false),
        RoutingService("playstation", "PlayStation", RoutingCategory.GAMING, qure("PlayStation"), listOf("GEOSITE,playstation"), false, preferredRegions = listOf("jp", "hk", "us")),
        RoutingService("xbox", "Xbox", RoutingCategory.GAMING, qure("Xbox"), listOf("GEOSITE,xbox"), false),
        RoutingService("nintendo", "Nintendo", RoutingCategory.GAMING, qure("Nintendo"), listOf("GEOSITE,nintendo"), false, preferredRegions = listOf("jp", "hk")),
        RoutingService("riot", "Riot Games", RoutingCategory.GAMING, app("RiotGames"), listOf("GEOSITE,riot"), false),
        RoutingService("ea", "EA", RoutingCategory.GAMING, dash("electronic-arts"), listOf("GEOSITE,ea"), false),
        RoutingService("roblox", "Roblox", RoutingCategory.GAMING, dash("roblox"), listOf("GEOSITE,roblox"), false),
        RoutingService("hoyoverse", "HoYoverse", RoutingCategory.GAMING, dash("genshin-impact-icon"), listOf("GEOSITE,hoyoverse"), false, defaultExit = "proxy", preferredRegions = listOf("jp", "hk", "sg")),

        // ─── 开发 ───
        RoutingService("github", "GitHub", RoutingCategory.DEVELOPER, qure("GitHub"), listOf("GEOSITE,github"), true),
        RoutingService("cloudflare", "Cloudflare", RoutingCategory.DEVELOPER, qure("Cloudflare"), listOf("GEOSITE,cloudflare"), false),
        RoutingService("gitlab", "GitLab", RoutingCategory.DEVELOPER, dash("gitlab"), listOf("GEOSITE,gitlab"), false),
        RoutingService("docker", "Docker", RoutingCategory.DEVELOPER, dash("docker"), listOf("GEOSITE,docker"), false),
        RoutingService("jetbrains", "JetBrains", RoutingCategory.DEVELOPER, dash("intellij"), listOf("GEOSITE,jetbrains", "GEOSITE,jetbrains-ai"), false),
        RoutingService("vercel", "Vercel", RoutingCategory.DEVELOPER, dash("vercel"), listOf("GEOSITE,vercel"), false),
        RoutingService("digitalocean", "DigitalOcean", RoutingCategory.DEVELOPER, dash("digital-ocean"), listOf("GEOSITE,digitalocean"), false),
        RoutingService("nvidia", "NVIDIA", RoutingCategory.DEVELOPER, dash("nvidia"), listOf("GEOSITE,nvidia"), false),

        // ─── 办公 ───
        RoutingService("notion", "Notion", RoutingCategory.OFFICE, qure("Notion"), listOf("GEOSITE,notion"), false),
        RoutingService("slack", "Slack", RoutingCategory.OFFICE, dash("slack"), listOf("GEOSITE,slack"), false),
        RoutingService("zoom", "Zoom", RoutingCategory.OFFICE, dash("zoom"), listOf("GEOSITE,zoom"), false),
        RoutingService("figma", "Figma", RoutingCategory.OFFICE, dash("figma"), listOf("GEOSITE,figma"), false),
        RoutingService("canva", "Canva", RoutingCategory.OFFICE, dash("canva"), listOf("GEOSITE,canva"), false),
        RoutingService("atlassian", "Atlassian", RoutingCategory.OFFICE, dash("atlassian"), listOf("GEOSITE,atlassian"), false),
        RoutingService("adobe", "Adobe", RoutingCategory.OFFICE, dash("adobe"), listOf("GEOSITE,adobe"), false),
        RoutingService("proton", "Proton", RoutingCategory.OFFICE, dash("proton-mail"), listOf("GEOSITE,protonmail"), false),
        RoutingService("bitwarden", "Bitwarden", RoutingCategory.OFFICE, dash("bitwarden"), listOf("GEOSITE,bitwarden"), false),

        // ─── 教育 ───
        RoutingService("scholar", "学术资源", RoutingCategory.EDUCATION, qure("Scholar"), listOf("GEOSITE,category-scholar-!cn"), false),
        RoutingService("wikipedia", "维基百科", RoutingCategory.EDUCATION, dash("wikipedia"), listOf("GEOSITE,wikimedia"), false),
        RoutingService("duolingo", "Duolingo", RoutingCategory.EDUCATION, dash("duolingo"), listOf("GEOSITE,duolingo"), false),
        RoutingService("coursera", "Coursera", RoutingCategory.EDUCATION, dash("coursera"), listOf("GEOSITE,coursera"), false),
        RoutingService("udemy", "Udemy", RoutingCategory.EDUCATION, dash("udemy"), listOf("GEOSITE,udemy"), false),

        // ─── 金融 ───
        RoutingService("paypal", "PayPal", RoutingCategory.FINANCE, qure("PayPal"), listOf("GEOSITE,paypal"), false, preferredRegions = listOf("us")),
        RoutingService("crypto", "加密货币", RoutingCategory.FINANCE, qure("Cryptocurrency"), listOf("GEOSITE,category-cryptocurrency", "GEOSITE,binance"), false, preferredRegions = listOf("jp", "sg"), excludedRegions = setOf("us")),
        RoutingService("stripe", "Stripe", RoutingCategory.FINANCE, dash("stripe"), listOf("GEOSITE,stripe"), false, defaultExit = "proxy", preferredRegions = listOf("us")),
        RoutingService("wise", "Wise", RoutingCategory.FINANCE, dash("wise-moneytransfer"), listOf("GEOSITE,wise"), false),

        // ─── 工具 ───
        RoutingService("onedrive", "OneDrive", RoutingCategory.UTILITY, qure("OneDrive"), listOf("GEOSITE,onedrive"), false),
        RoutingService("pikpak", "PikPak", RoutingCategory.UTILITY, app("PikPak"), listOf("GEOSITE,pikpak"), false),
        RoutingService("speedtest", "Speedtest", RoutingCategory.UTILITY, qure("Speedtest"), listOf("GEOSITE,speedtest"), false),
        RoutingService("adblock", "广告拦截", RoutingCategory.UTILITY, qure("AdBlack"), listOf("GEOSITE,category-ads-all"), true, defaultExit = "reject"),
        RoutingService("dropbox", "Dropbox", RoutingCategory.UTILITY, dash("dropbox"), listOf("GEOSITE,dropbox"), false),
        RoutingService("mega", "MEGA", RoutingCategory.UTILITY, dash("mega-nz"), listOf("GEOSITE,mega"), false),
        RoutingService("tailscale", "Tailscale", RoutingCategory.UTILITY, dash("tailscale"), listOf("GEOSITE,tailscale"), false),

        // ─── 平台 ───
        RoutingService("google", "Google", RoutingCategory.PLATFORM, qure("Google"), listOf("GEOSITE,google", "GEOIP,google,no-resolve"), true),
        RoutingService("microsoft", "Microsoft", RoutingCategory.PLATFORM, qure("Microsoft"), listOf("GEOSITE,microsoft"), true, defaultExit = "direct"),
        RoutingService("apple", "Apple", RoutingCategory.PLATFORM, qure("Apple"), listOf("GEOSITE,icloud", "GEOSITE,apple"), true, defaultExit = "direct"),
        RoutingService("amazon", "Amazon", RoutingCategory.PLATFORM, qure("Amazon"), listOf("GEOSITE,amazon"), false),
        RoutingService("yahoo", "Yahoo", RoutingCategory.PLATFORM, qure("Yahoo"), listOf("GEOSITE,yahoo"), false),
        RoutingService("azure", "Azure", RoutingCategory.DEVELOPER, qure("Azure"), listOf("GEOSITE,azure"), false),
        RoutingService("oracle", "Oracle", RoutingCategory.PLATFORM, dash("oracle"), listOf("GEOSITE,oracle"), false),
    )

    // ──────────────── 查找索引 ────────────────

    val servicesById: Map<String, RoutingService> = services.associateBy { it.id }
    /**
     * associateBy keeps the last element when two share an id, so a duplicate region id would
     * silently replace the earlier one here; the current ids hk, tw, jp, sg, us, kr, uk and de are
     * all distinct. The map holds the raw pattern strings; for example, hk maps to the pattern
     * 香港|港|🇭🇰|\bHK\b|\bHKG\b|(?i:hong\s*kong). The code alternatives sit outside the (?i:) group,
     * so they match only as written in upper case, and in regex syntax "HK-01" satisfies \bHK\b
     * while "HK01" does not, because 0 is a word character. Looking up proxy, direct or reject
     * returns null.
     */
    val regionsById: Map<String, RoutingRegion> = regions.associateBy { it.id }

    /** Name of the url-test or select group that holds one region's nodes, e.g. "香港节点". */
    fun regionGroupName(region: RoutingRegion): String = region.name + "节点"

    /**
     * The service's matchers as Clash rules aimed at its group; a trailing no-resolve stays last:
     * "GEOIP,google,no-resolve" becomes "GEOIP,google,Google,no-resolve".
     */
    fun rulesFor(service: RoutingService): List<String> = service.matchers.map { matcher ->
        if (matcher.endsWith(",no-resolve")) "${matcher.removeSuffix(",no-resolve")},${service.name},no-resolve"
        else "$matcher,${service.name}"
    }
}
