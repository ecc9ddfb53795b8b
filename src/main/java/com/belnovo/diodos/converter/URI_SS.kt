/*
 * The line parsers of ProxyParsers, merged by R8 into one class: classId picks the format. Each
 * test looks only at the line's shape (scheme or leading key), and parse hands the line to the
 * matching builder in ProxyParser.kt, which returns null for a line it cannot read.
 */
package com.belnovo.diodos.converter

import org.json.JSONObject

/**
 * classId picks the format for all three methods at once, and any value other than 0 to 13 falls
 * to the SOCKS5 branch in getName, test and parse alike.
 */
class URI_SS(private val classId: Int) : Parser {

    override fun getName(): String = when (classId) {
        0 -> "Shadowsocks URI Parser"
        1 -> "Loon Parser"
        2 -> "Quantumult X Parser"
        3 -> "HTTP URI Parser"
        4 -> "VMess URI Parser"
        5 -> "TUIC URI Parser"
        6 -> "WireGuard URI Parser"
        7 -> "VLESS URI Parser"
        8 -> "Clash Proxy Parser"
        9 -> "ShadowsocksR URI Parser"
        10 -> "AnyTLS URI Parser"
        11 -> "Hysteria URI Parser"
        12 -> "Hysteria2 URI Parser"
        13 -> "Trojan URI Parser"
        else -> "SOCKS5 URI Parser"
    }

    override fun test(line: String): Boolean {
        // The line is lowercased once so that each prefix check ignores case, while the regex
        // branches test the raw line with IGNORE_CASE instead.
        val lower = line.lowercase()
        return when (classId) {
            0 -> lower.startsWith("ss://")
            // This matches a name with no '=' or ',' followed by "= type ,", for example "HK =
            // vless, host, 443", and it accepts only these three types.
            1 -> Regex("^[^=,]+=\\s*(vless|shadowsocksr|hysteria2)\\s*,", RegexOption.IGNORE_CASE).containsMatchIn(line)
            // The type must open the line and be followed by "= host:port ,", so
            // "vmess=example.com:443, ..." matches but "vmess=example.com, ..." does not.
            2 -> Regex("^(shadowsocks|vmess|vless|trojan|http|socks5)\\s*=\\s*[^,=]+:\\d+\\s*,", RegexOption.IGNORE_CASE).containsMatchIn(line)
            // A plain http or https URL with neither '#' nor '@' is rejected here.
            3 -> (lower.startsWith("http://") || lower.startsWith("https://")) && (line.contains('#') || line.contains('@'))
            4 -> lower.startsWith("vmess://")
            5 -> lower.startsWith("tuic://")
            6 -> lower.startsWith("wireguard://") || lower.startsWith("wg://")
            7 -> lower.startsWith("vless://")
            // The raw line is checked untrimmed, so leading or trailing whitespace fails this
            // test.
            8 -> line.startsWith("{") && line.endsWith("}")
            9 -> lower.startsWith("ssr://")
            10 -> lower.startsWith("anytls://")
            11 -> lower.startsWith("hysteria://")
            12 -> lower.startsWith("hysteria2://") || lower.startsWith("hy2://")
            13 -> lower.startsWith("trojan://")
            else -> lower.startsWith("socks5://") || lower.startsWith("socks://") || lower.startsWith("socks5+tls://")
        }
    }

    /**
     * parse does not recheck the line's shape and dispatches on classId alone.
     */
    override fun parse(line: String): Proxy? = when (classId) {
        0 -> parseShadowsocksLink(line)
        1 -> parseLoonLine(line)
        2 -> parseQuantumultXLine(line)
        3 -> parseHttpLink(line)
        4 -> parseVMessLink(line)
        5 -> parseTUICLink(line)
        6 -> parseWireGuardLink(line)
        7 -> parseVLESSLink(line)
        // A line that passes test but is not valid JSON makes the JSONObject constructor throw
        // JSONException before the builder runs.
        8 -> parseClashProxy(JSONObject(line))
        9 -> parseShadowsocksRLink(line)
        10 -> parseAnyTLSLink(line)
        11 -> parseHysteriaLink(line)
        12 -> parseHysteria2Link(line)
        13 -> parseTrojanLink(line)
        else -> parseSocksLink(line)
    }
}
