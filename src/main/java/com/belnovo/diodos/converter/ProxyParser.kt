/*
 * Turns proxy config objects and URI parts into typed option values. Helpers convert org.json
 * trees into plain Kotlin maps and lists, decode URL and Base64 text, split query strings and user
 * info, and read optional fields so that absent keys become null instead of defaults. Each
 * protocol's known-key set is used with collectExtraFields, which keeps every other non-underscore
 * field. Most sub-option parsers return null when none of their fields is set, so callers can
 * leave out empty blocks.
 */
package com.belnovo.diodos.converter

import android.util.Base64
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

/** vless 已知字段名 — 用于收集 extra 字段 */
@JvmField
val VLESS_KNOWN_KEYS = setOf(
    "name", "type", "server", "port", "uuid", "flow", "tls", "servername", "sni",
    "skip-cert-verify", "client-fingerprint", "tls-fingerprint", "fingerprint", "alpn", "network",
    "ws-opts", "grpc-opts", "xhttp-opts", "h2-opts", "http-opts", "reality-opts", "udp",
    "packet-addr", "xudp", "packet-encoding", "ech-opts",
    "encryption",
    "smux",
)

/**
 * Same role as the vless set, for vmess objects; any key not listed here ends up in the
 * extra-field map.
 */
private val VMESS_KNOWN_KEYS = setOf(
    "name", "type", "server", "port", "uuid", "alterId", "cipher", "tls",
    "servername", "sni", "skip-cert-verify", "network", "ws-opts", "h2-opts", "grpc-opts", "http-opts",
    "client-fingerprint", "tls-fingerprint", "fingerprint", "alpn", "udp", "tfo",
    "packet-addr", "xudp", "packet-encoding", "ech-opts",
    "smux",
)

/**
 * Known keys for trojan objects; includes both "sni" and "servername", so neither spelling is
 * treated as extra.
 */
private val TROJAN_KNOWN_KEYS = setOf(
    "name", "type", "server", "port", "password", "sni", "servername", "skip-cert-verify",
    "network", "ws-opts", "grpc-opts", "alpn", "client-fingerprint",
    "tls-fingerprint", "fingerprint", "udp", "tfo", "reality-opts", "ss-opts",
    "packet-addr", "xudp",
    "ech-opts",
    "smux",
)

/**
 * Hysteria2 keys, listing both "hop-interval" and "hop_interval" so either spelling is treated as
 * known.
 */
private val HY2_KNOWN_KEYS = setOf(
    "name", "type", "server", "port", "password", "auth", "ports",
    "hop-interval", "hop_interval", "obfs", "obfs-password",
    "sni", "skip-cert-verify", "alpn", "up", "down", "tls",
    "fingerprint", "client-fingerprint", "ca", "ca-str",
    "cwnd", "fast-open", "quic-go-disable-gso",
    "initial-stream-receive-window", "max-stream-receive-window",
    "initial-connection-receive-window", "max-connection-receive-window",
    "ech-opts", "udp", "tfo",
)

/**
 * TUIC keys, with dash and underscore spellings of congestion and relay-mode fields both treated
 * as known.
 */
private val TUIC_KNOWN_KEYS = setOf(
    "name", "type", "server", "port", "uuid", "password", "token",
    "ip", "congestion-controller", "congestion_control",
    "udp-relay-mode", "udp_relay_mode",
    "alpn", "sni", "skip-cert-verify", "disable-sni",
    "client-fingerprint", "tls-fingerprint", "fingerprint",
    "reduce-rtt", "heartbeat-interval", "request-timeout",
    "max-udp-relay-packet-size", "fast-open",
    "udp-over-stream", "udp-over-stream-version", "max-open-streams",
    "ca", "ca-str", "cwnd", "ech-opts",
    "udp",
)

/**
 * WireGuard keys, including both "preshared-key" and "pre-shared-key" spellings.
 */
private val WG_KNOWN_KEYS = setOf(
    "name", "type", "server", "port", "private-key", "public-key", "preshared-key", "pre-shared-key",
    "ip", "ipv6", "reserved", "mtu", "dns", "workers",
    "refresh-server-ip-interval", "remote-dns-resolve", "dns-prefer-h3",
    "allowed-ips", "persistent-keepalive",
    "amnezia-wg-option", "peers", "udp",
)

/**
 * Shadowsocks keys, covering plugin fields and the protocol/obfs parameter names in dashed and
 * joined forms.
 */
private val SS_KNOWN_KEYS = setOf(
    "name", "type", "server", "port", "cipher", "password", "plugin",
    "plugin-opts", "udp", "tfo", "smux", "protocol", "obfs", "protocol-param",
    "obfs-param", "protocolparam", "obfsparam",
)

/**
 * 收集 proxy 配置中未被已知字段覆盖的多余字段为 Map（不含 _ 前缀）
 */
private fun collectExtraFields(obj: JSONObject, knownKeys: Set<String>): Map<String, Any?>? {
    val extra = mutableMapOf<String, Any?>()
    for (key in obj.keys()) {
        // Keys that start with an underscore are skipped even when they are not in the known set.
        if (key in knownKeys || key.startsWith("_")) continue
        val raw = obj.opt(key)
        // Absent and JSON-null values are dropped, so a key holding null never appears in the
        // result.
        if (raw != null && raw != JSONObject.NULL) {
            val value = when (raw) {
                is JSONObject -> jsonToMap(raw)
                is JSONArray -> jsonArrayToList(raw)
                else -> raw
            }
            extra[key] = value
        }
    }
    // Returns null instead of an empty map, so callers can treat "no extras" as a missing field.
    return if (extra.isEmpty()) null else extra
}

private fun extractEarlyDataFromPath(path: String): Pair<String, String?> {
    // With no ed parameter the path comes back unchanged, paired with an empty string rather than
    // null.
    val match = Regex("^(.*?)[?&]ed=([^&]+)(.*)$").find(path) ?: return Pair(path, "")
    // Removes the ed pair and keeps the rest of the query; "/ws?ed=2048&x=1" gives ("/ws?x=1",
    // "2048"), "/ws?a=1&ed=2048" gives ("/ws?a=1", "2048"), and "/ws?a=1&ed=2048&b=2" gives
    // ("/ws?a=1&b=2", "2048").
    val basePath = match.groupValues[1] + match.groupValues[3].removePrefix("&").let {
        if (it.isEmpty()) "" else if (match.groupValues[1].contains('?')) "&$it" else "?$it"
    }
    return Pair(basePath, match.groupValues[2])
}

fun jsonToMap(obj: JSONObject): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    for (key in obj.keys()) {
        val value = obj.opt(key)
        // Unlike collectExtraFields, JSON null is kept as a null entry; nested objects and arrays
        // are converted recursively.
        map[key] = if (value == JSONObject.NULL) null else when (value) {
            is JSONObject -> jsonToMap(value)
            is JSONArray -> jsonArrayToList(value)
            else -> value
        }
    }
    return map
}

fun jsonArrayToList(arr: JSONArray): List<Any?> {
    return (0 until arr.length()).map { i ->
        val v = arr.opt(i)
        if (v == JSONObject.NULL) null else when (v) {
            is JSONObject -> jsonToMap(v)
            is JSONArray -> jsonArrayToList(v)
            else -> v
        }
    }
}

/**
 * On malformed input, such as a lone "%", the original string is returned, so callers never get an
 * exception.
 */
fun safeUrlDecode(s: String): String = try {
    URLDecoder.decode(s, "UTF-8")
} catch (e: Exception) {
    s
}

/**
 * Tries standard Base64 first, then URL-safe without line wrapping, then URL-safe with padding
 * removed; if the third attempt fails, its exception reaches the caller.
 */
fun base64Decode(s: String): String = try {
    String(Base64.decode(s, Base64.DEFAULT), Charsets.UTF_8)
} catch (e: Exception) {
    try {
        String(Base64.decode(s, Base64.URL_SAFE or Base64.NO_WRAP), Charsets.UTF_8)
    } catch (e: Exception) {
        String(Base64.decode(s.trimEnd('='), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING), Charsets.UTF_8)
    }
}

private fun parseQueryParams(query: String): Map<String, String> {
    if (query.isEmpty()) return emptyMap()
    // Empty segments from "&&" are skipped; with a repeated key the later value wins.
    // "sni=a%2Eb&insecure" gives {sni=a.b, insecure=true}: a key without "=" becomes the flag
    // value "true".
    return query.split("&").filter { it.isNotEmpty() }.associate {
        val parts = it.split("=", limit = 2)
        // Only values are URL-decoded; keys are kept as written.
        parts[0] to if (parts.size > 1) safeUrlDecode(parts[1]) else "true"
    }
}

fun decodeUserInfo(userInfo: String): Pair<String?, String?> {
    if (userInfo.isEmpty()) return Pair(null, null)
    var decoded = safeUrlDecode(userInfo)
    // Base64 is tried only when the decoded text has no colon, and its output is used only if it
    // contains a colon and no control characters, so binary junk is rejected.
    if (!decoded.contains(':')) {
        // runCatching is needed because base64Decode can throw when all three of its attempts
        // fail.
        val b64 = runCatching { base64Decode(decoded) }.getOrNull()
        if (b64 != null && b64.contains(':') && b64.none { it.isISOControl() }) {
            decoded = b64
        }
    }
    // Splits at the first colon only, so "m:p:q" gives ("m", "p:q"); ":x" gives (null, "x"), and a
    // string with no colon gives (first part, null).
    val parts = decoded.split(":", limit = 2)
    return Pair(parts[0].ifEmpty { null }, parts.getOrNull(1)?.ifEmpty { null })
}

private fun parseAlpn(obj: JSONObject): List<String>? {
    // The array form takes precedence; an array with no usable entries returns null at once,
    // without falling back to the string form.
    obj.optJSONArray("alpn")?.let { arr ->
        return (0 until arr.length()).mapNotNull { arr.optString(it).ifBlank { null } }.takeIf { it.isNotEmpty() }
    }
    // String form is comma-separated: "h2, http/1.1" gives [h2, http/1.1].
    return obj.optString("alpn")?.takeIf { it.isNotEmpty() }?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.takeIf { it.isNotEmpty() }
}

private fun parseWsOpts(obj: JSONObject): Proxy.VMess.WsOpts {
    val path = obj.optString("path")?.takeIf { it.isNotEmpty() }
    val headers = parseStringMap(obj.optJSONObject("headers"))
    // has() separates an absent key from an explicit 0 or false, which stay as values instead of
    // becoming null.
    val maxEarlyData = if (obj.has("max-early-data")) obj.optInt("max-early-data") else null
    val earlyDataHeader = obj.optString("early-data-header-name")?.takeIf { it.isNotEmpty() }
    val v2rayUpgrade = if (obj.has("v2ray-http-upgrade")) obj.optBoolean("v2ray-http-upgrade") else null
    val v2rayUpgradeFastOpen = if (obj.has("v2ray-http-upgrade-fast-open")) obj.optBoolean("v2ray-http-upgrade-fast-open") else null
    return Proxy.VMess.WsOpts(path, headers, maxEarlyData, earlyDataHeader, v2rayUpgrade, v2rayUpgradeFastOpen)
}

private fun parseGrpcOpts(obj: JSONObject): Proxy.VMess.GrpcOpts? {
    // "grpc-service-name" wins over "service-name"; without either the whole block is null.
    val serviceName = obj.optString("grpc-service-name")?.takeIf { it.isNotEmpty() }
        ?: obj.optString("service-name")?.takeIf { it.isNotEmpty() }
    return if (serviceName != null) Proxy.VMess.GrpcOpts(serviceName) else null
}

private fun parseH2Opts(obj: JSONObject): Proxy.VMess.H2Opts? {
    // Host can be a JSON array or a comma-separated string; an empty array gives an empty list,
    // which the later check treats as missing.
    val host = obj.optJSONArray("host")?.let { arr ->
        (0 until arr.length()).mapNotNull { arr.optString(it).ifBlank { null } }
    } ?: obj.optString("host")?.takeIf { it.isNotBlank() }?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }
    val path = obj.optString("path")?.takeIf { it.isNotEmpty() }
    return if ((host != null && host.isNotEmpty()) || path != null) {
        Proxy.VMess.H2Opts(host, path)
    } else {
        null
    }
}

private fun parseHttpOpts(obj: JSONObject): Proxy.VMess.HttpOpts? {
    val method = obj.optString("method")?.takeIf { it.isNotEmpty() }
    val path = obj.optJSONArray("path")?.let { arr ->
        (0 until arr.length()).mapNotNull { arr.optString(it).ifBlank { null } }
    } ?: obj.optString("path")?.takeIf { it.isNotBlank() }?.let { listOf(it) }
    // Each header value can be an array or a single string, and both become a list; other value
    // types and blank entries are dropped.
    val headers = obj.optJSONObject("headers")?.let { headersObj ->
        headersObj.keys().asSequence().mapNotNull { name ->
            val values = headersObj.opt(name)
            when (values) {
                is JSONArray -> {
                    val list = (0 until values.length()).mapNotNull {
                        values.optString(it).ifBlank { null }
                    }
                    if (list.isNotEmpty()) name to list else null
                }
                is String -> if (values.isNotEmpty()) name to listOf(values) else null
                else -> null
            }
        }.toMap().ifEmpty { null }
    }
    // Returns null only when method, path and headers are all missing or empty.
    return if (method != null || (path != null && path.isNotEmpty()) || headers != null) {
        Proxy.VMess.HttpOpts(method, headers, path)
    } else null
}

private fun parseRealityOptsFull(obj: JSONObject): Proxy.VLESS.RealityOpts? {
    // A reality block without a public key is discarded entirely.
    val publicKey = obj.optString("public-key")?.takeIf { it.isNotEmpty() } ?: return null
    val shortId = obj.optString("short-id")?.takeIf { it.isNotEmpty() }
    // "_spider-x" is read as a fallback when "spider-x" is missing or empty.
    val spiderX = obj.optString("spider-x")?.takeIf { it.isNotEmpty() }
        ?: obj.optString("_spider-x")?.takeIf { it.isNotEmpty() }
    val supportMlkem768 = if (obj.has("support-x25519mlkem768")) obj.optBoolean("support-x25519mlkem768") else null
    val serverName = obj.optString("server-name")?.takeIf { it.isNotEmpty() }
    return Proxy.VLESS.RealityOpts(publicKey, shortId, spiderX, supportMlkem768, serverName)
}

fun parseStringMap(obj: JSONObject?): Map<String, String>? {
    obj ?: return null
    // Blank values are dropped, and an empty result or a null input both give null.
    return obj.keys().asSequence().mapNotNull { key ->
        obj.optString(key)?.takeIf { it.isNotBlank() }?.let { key to it }
    }.toMap().ifEmpty { null }
}

fun optLongOrNull(obj: JSONObject, key: String): Long? {
    if (!obj.has(key) || obj.isNull(key)) return null
    // Numeric strings are accepted: "443" gives 443, "abc" gives null, and a fractional number is
    // truncated by toLong.
    return when (val v = obj.opt(key)) {
        is Number -> v.toLong()
        is String -> v.toLongOrNull()
        else -> null
    }
}

fun optBooleanOrNull(obj: JSONObject, key: String): Boolean? {
    if (!obj.has(key) || obj.isNull(key)) return null
    val value = obj.opt(key) ?: return null
    // Any nonzero number is true after truncation to Int, so 0.5 gives false; strings outside the
    // listed words give null.
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.lowercase()) {
            "1", "true", "yes", "on" -> true
            "0", "false", "no", "off" -> false
            else -> null
        }
        else -> null
    }
}

private fun parsePacketEncoding(obj: JSONObject): Triple<Boolean?, Boolean?, String?> {
    // Triple order is (xudp, packet-addr, packet-encoding); the booleans are null only when their
    // key is absent.
    val xudp = if (obj.has("xudp")) obj.optBoolean("xudp") else null
    val packetAddr = if (obj.has("packet-addr")) obj.optBoolean("packet-addr") else null
    val packetEncoding = obj.optString("packet-encoding")?.takeIf { it.isNotEmpty() }
    return Triple(xudp, packetAddr, packetEncoding)
}

private fun parseEchOpts(obj: JSONObject?): EchOpts? {
    obj ?: return null
    val enable = if (obj.has("enable")) obj.optBoolean("enable") else null
    val config = obj.optString("config")?.takeIf { it.isNotEmpty() }
    val configList = obj.optString("config-list")?.takeIf { it.isNotEmpty() }
    val dynamicRecordSizingDisabled = if (obj.has("dynamic-record-sizing-disabled")) {
        obj.optBoolean("dynamic-record-sizing-disabled")
    } else {
        null
    }
    // An ECH block with none of its four fields set becomes null instead of an empty object.
    return if (enable != null || config != null || configList != null || dynamicRecordSizingDisabled != null) {
        EchOpts(enable, config, configList, dynamicRecordSizingDisabled)
    } else {
        null
    }
}

/**
 * Input is trimmed and lowercased first, so " Yes " gives true; null or an unknown word gives
 * null.
 */
private fun parseBooleanParam(value: String?): Boolean? = when (value?.trim()?.lowercase()) {
    "1", "true", "yes", "on" -> true
    "0", "false", "no", "off" -> false
    else -> null
}

fun parseXHttpReuseSettings(obj: JSONObject?): Proxy.VLESS.XHttpReuseSettings? {
    obj ?: return null
    // Each setting is kept as a string, so a JSON number such as 8 becomes "8" through optString.
    return Proxy.VLESS.XHttpReuseSettings(
        maxConnections = obj.optString("max-connections")?.takeIf { it.isNotEmpty() },
        maxConcurrency = obj.optString("max-concurrency")?.takeIf { it.isNotEmpty() },
        cMaxReuseTimes = obj.optString("c-max-reuse-times")?.takeIf { it.isNotEmpty() },
        hMaxRequestTimes = obj.optString("h-max-request-times")?.takeIf { it.isNotEmpty() },
        hMaxReusableSecs = obj.optString("h-max-reusable-secs")?.takeIf { it.isNotEmpty() },
    ).takeIf {
        // The settings object is dropped when all five fields are null.
        it.maxConnections != null || it.maxConcurrency != null ||
            it.cMaxReuseTimes != null || it.hMaxRequestTimes != null ||
            it.hMaxReusableSecs != null
    }
}

// ─── Clash proxy objects ─────────────────────────────────

private fun JSONObject.str(vararg keys: String): String? {
    for (key in keys) {
        if (!has(key) || isNull(key)) continue
        val v = opt(key)
        val s = (if (v is Number && v.toDouble() == v.toLong().toDouble()) v.toLong().toString() else v.toString()).trim()
        if (s.isNotEmpty()) return s
    }
    return null
}

private fun JSONObject.int(vararg keys: String): Int? = keys.firstNotNullOfOrNull { optLongOrNull(this, it)?.toInt() }

private fun JSONObject.bool(vararg keys: String): Boolean? = keys.firstNotNullOfOrNull { optBooleanOrNull(this, it) }

private fun JSONObject.stringList(key: String): List<String>? {
    optJSONArray(key)?.let { arr ->
        return (0 until arr.length()).mapNotNull { arr.optString(it).trim().ifEmpty { null } }
    }
    return str(key)?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
}

/**
 * Builds a node from one Clash proxy mapping as JSON (what SubscriptionPreprocessor writes for each
 * YAML entry, and what SetPropertyOp and ScriptOp hand back). Returns null for a type this model
 * has no class for or when name, server or port is missing.
 */
fun parseClashProxy(obj: JSONObject): Proxy? {
    val type = obj.str("type")?.lowercase() ?: return null
    val name = obj.str("name") ?: return null
    val server = obj.str("server") ?: return null
    val port = obj.int("port") ?: return null
    val sni = obj.str("servername", "sni")
    val skip = obj.bool("skip-cert-verify")
    val udp = obj.bool("udp")
    val tfo = obj.bool("tfo", "fast-open")
    return when (type) {
        "ss", "shadowsocks" -> {
            val plugin = obj.str("plugin")
            val pluginOpts = obj.optJSONObject("plugin-opts")?.let { o ->
                val known = setOf("mode", "host", "path", "mux", "version", "password", "tls", "fingerprint", "skip-cert-verify", "custom-headers")
                Proxy.Shadowsocks.PluginOpts(
                    mode = o.str("mode"),
                    host = o.str("host"),
                    path = o.str("path"),
                    mux = o.bool("mux"),
                    version = o.str("version"),
                    password = o.str("password"),
                    tls = o.bool("tls"),
                    fingerprint = o.str("fingerprint"),
                    skipCertVerify = o.bool("skip-cert-verify"),
                    customHeaders = parseStringMap(o.optJSONObject("custom-headers")),
                    extra = collectExtraFields(o, known),
                )
            }
            Proxy.Shadowsocks(
                name, server, port,
                cipher = obj.str("cipher", "method") ?: return null,
                password = obj.str("password") ?: "",
                plugin = plugin,
                pluginOpts = pluginOpts,
                udp = udp,
                tfo = tfo,
                udpOverTcp = obj.bool("udp-over-tcp"),
                smux = obj.optJSONObject("smux")?.let { jsonToMap(it) },
                extraFields = collectExtraFields(obj, SS_KNOWN_KEYS + "udp-over-tcp"),
            )
        }
        "ssr", "shadowsocksr" -> Proxy.Shadowsocks(
            name, server, port,
            cipher = obj.str("cipher", "method") ?: return null,
            password = obj.str("password") ?: "",
            plugin = obj.str("obfs") ?: "plain",
            udp = udp,
            tfo = tfo,
            ssrProtocol = obj.str("protocol") ?: "origin",
            ssrProtocolParam = obj.str("protocol-param", "protocolparam"),
            ssrObfsParam = obj.str("obfs-param", "obfsparam"),
            extraFields = collectExtraFields(obj, SS_KNOWN_KEYS),
        )
        "vmess" -> {
            val (xudp, packetAddr, packetEncoding) = parsePacketEncoding(obj)
            Proxy.VMess(
                name, server, port,
                uuid = obj.str("uuid") ?: return null,
                alterId = obj.int("alterId", "alter-id") ?: 0,
                cipher = obj.str("cipher") ?: "auto",
                tls = obj.bool("tls") ?: false,
                sni = sni,
                skipCertVerify = skip,
                network = obj.str("network") ?: "tcp",
                wsOpts = obj.optJSONObject("ws-opts")?.let { parseWsOpts(it) },
                h2Opts = obj.optJSONObject("h2-opts")?.let { parseH2Opts(it) },
                grpcOpts = obj.optJSONObject("grpc-opts")?.let { parseGrpcOpts(it) },
                httpOpts = obj.optJSONObject("http-opts")?.let { parseHttpOpts(it) },
                clientFingerprint = obj.str("client-fingerprint"),
                tlsFingerprint = obj.str("fingerprint", "tls-fingerprint"),
                alpn = parseAlpn(obj),
                udp = udp,
                tfo = tfo,
                packetAddr = packetAddr,
                xudp = xudp,
                packetEncoding = packetEncoding,
                echOpts = parseEchOpts(obj.optJSONObject("ech-opts")),
                smux = obj.optJSONObject("smux")?.let { jsonToMap(it) },
                extraFields = collectExtraFields(obj, VMESS_KNOWN_KEYS),
            )
        }
        "vless" -> {
            val (xudp, packetAddr, packetEncoding) = parsePacketEncoding(obj)
            val xhttp = obj.optJSONObject("xhttp-opts")?.let { x ->
                Proxy.VLESS.XHttpOpts(
                    path = x.str("path"),
                    host = x.str("host"),
                    mode = x.str("mode"),
                    headers = parseStringMap(x.optJSONObject("headers")),
                    noGrpcHeader = x.bool("no-grpc-header"),
                    xPaddingBytes = x.str("x-padding-bytes"),
                    scMaxEachPostBytes = optLongOrNull(x, "sc-max-each-post-bytes"),
                    scMinPostsIntervalMs = optLongOrNull(x, "sc-min-posts-interval-ms"),
                    reuseSettings = parseXHttpReuseSettings(x.optJSONObject("reuse-settings")),
                )
            }
            Proxy.VLESS(
                name, server, port,
                uuid = obj.str("uuid") ?: return null,
                flow = obj.str("flow"),
                tls = obj.bool("tls") ?: false,
                sni = sni,
                skipCertVerify = skip,
                network = obj.str("network") ?: "tcp",
                wsOpts = obj.optJSONObject("ws-opts")?.let { parseWsOpts(it) },
                grpcOpts = obj.optJSONObject("grpc-opts")?.let { parseGrpcOpts(it) },
                xhttpOpts = xhttp,
                h2Opts = obj.optJSONObject("h2-opts")?.let { parseH2Opts(it) },
                httpOpts = obj.optJSONObject("http-opts")?.let { parseHttpOpts(it) },
                reality = obj.optJSONObject("reality-opts")?.let { parseRealityOptsFull(it) },
                clientFingerprint = obj.str("client-fingerprint"),
                tlsFingerprint = obj.str("fingerprint", "tls-fingerprint"),
                alpn = parseAlpn(obj),
                udp = udp,
                packetAddr = packetAddr,
                xudp = xudp,
                packetEncoding = packetEncoding,
                echOpts = parseEchOpts(obj.optJSONObject("ech-opts")),
                encryption = obj.str("encryption"),
                smux = obj.optJSONObject("smux")?.let { jsonToMap(it) },
                tfo = tfo,
                extraFields = collectExtraFields(obj, VLESS_KNOWN_KEYS + "tfo"),
            )
        }
        "trojan" -> {
            val (xudp, packetAddr, _) = parsePacketEncoding(obj)
            Proxy.Trojan(
                name, server, port,
                password = obj.str("password") ?: return null,
                sni = sni,
                skipCertVerify = skip,
                network = obj.str("network"),
                wsOpts = obj.optJSONObject("ws-opts")?.let { parseWsOpts(it) },
                grpcOpts = obj.optJSONObject("grpc-opts")?.let { parseGrpcOpts(it) },
                alpn = parseAlpn(obj),
                reality = obj.optJSONObject("reality-opts")?.let { parseRealityOptsFull(it) },
                clientFingerprint = obj.str("client-fingerprint"),
                tlsFingerprint = obj.str("fingerprint", "tls-fingerprint"),
                ssOpts = obj.optJSONObject("ss-opts")?.let { TrojanSsOpts(it.str("method"), it.str("password"), it.bool("enabled") ?: false) },
                packetAddr = packetAddr,
                xudp = xudp,
                echOpts = parseEchOpts(obj.optJSONObject("ech-opts")),
                udp = udp,
                tfo = tfo,
                extraFields = collectExtraFields(obj, TROJAN_KNOWN_KEYS),
            )
        }
        "hysteria2", "hy2" -> Proxy.Hysteria2(
            name, server, port,
            password = obj.str("password", "auth") ?: "",
            auth = obj.str("auth"),
            sni = sni,
            skipCertVerify = skip,
            obfs = obj.str("obfs"),
            obfsPassword = obj.str("obfs-password"),
            up = obj.str("up"),
            down = obj.str("down"),
            ports = obj.str("ports"),
            hopInterval = obj.str("hop-interval", "hop_interval"),
            alpn = parseAlpn(obj),
            udp = udp,
            tfo = obj.bool("tfo"),
            tls = obj.bool("tls"),
            fingerprint = obj.str("fingerprint"),
            clientFingerprint = obj.str("client-fingerprint"),
            ca = obj.str("ca"),
            caStr = obj.str("ca-str"),
            cwnd = obj.int("cwnd"),
            fastOpen = obj.bool("fast-open"),
            quicGoDisableGso = obj.bool("quic-go-disable-gso"),
            initialStreamReceiveWindow = optLongOrNull(obj, "initial-stream-receive-window"),
            maxStreamReceiveWindow = optLongOrNull(obj, "max-stream-receive-window"),
            initialConnectionReceiveWindow = optLongOrNull(obj, "initial-connection-receive-window"),
            maxConnectionReceiveWindow = optLongOrNull(obj, "max-connection-receive-window"),
            echOpts = parseEchOpts(obj.optJSONObject("ech-opts")),
            extraFields = collectExtraFields(obj, HY2_KNOWN_KEYS),
        )
        "hysteria" -> Proxy.Hysteria(
            name, server, port,
            protocol = obj.str("protocol") ?: "udp",
            up = obj.str("up"),
            down = obj.str("down"),
            auth = obj.str("auth"),
            authStr = obj.str("auth-str", "auth_str"),
            obfs = obj.str("obfs"),
            obfsProtocol = obj.str("obfs-protocol"),
            sni = sni,
            skipCertVerify = skip,
            alpn = parseAlpn(obj),
            ports = obj.str("ports"),
            hopInterval = obj.int("hop-interval"),
            ca = obj.str("ca"),
            caStr = obj.str("ca-str"),
            recvWindowConn = obj.int("recv-window-conn"),
            recvWindow = obj.int("recv-window"),
            disableMtuDiscovery = obj.bool("disable-mtu-discovery"),
            fingerprint = obj.str("fingerprint"),
            clientFingerprint = obj.str("client-fingerprint"),
            fastOpen = obj.bool("fast-open"),
            echOpts = obj.optJSONObject("ech-opts")?.let { jsonToMap(it) },
        )
        "tuic" -> Proxy.TUIC(
            name, server, port,
            uuid = obj.str("uuid") ?: "",
            password = obj.str("password") ?: "",
            congestionController = obj.str("congestion-controller", "congestion_control"),
            udpRelayMode = obj.str("udp-relay-mode", "udp_relay_mode"),
            alpn = parseAlpn(obj),
            sni = sni,
            skipCertVerify = skip,
            disableSni = obj.bool("disable-sni"),
            clientFingerprint = obj.str("client-fingerprint"),
            tlsFingerprint = obj.str("fingerprint", "tls-fingerprint"),
            reduceRtt = obj.bool("reduce-rtt"),
            heartbeatInterval = obj.int("heartbeat-interval"),
            requestTimeout = obj.int("request-timeout"),
            maxUdpRelayPacketSize = obj.int("max-udp-relay-packet-size"),
            fastOpen = obj.bool("fast-open"),
            udpOverStream = obj.bool("udp-over-stream"),
            udpOverStreamVersion = obj.int("udp-over-stream-version"),
            maxOpenStreams = obj.int("max-open-streams"),
            ca = obj.str("ca"),
            caStr = obj.str("ca-str"),
            ip = obj.str("ip"),
            token = obj.str("token"),
            cwnd = obj.int("cwnd"),
            echOpts = parseEchOpts(obj.optJSONObject("ech-opts")),
            udp = udp,
            extraFields = collectExtraFields(obj, TUIC_KNOWN_KEYS),
        ).takeIf { it.uuid.isNotEmpty() || it.token != null }
        "wireguard", "wg" -> Proxy.WireGuard(
            name, server, port,
            privateKey = obj.str("private-key") ?: return null,
            publicKey = obj.str("public-key"),
            presharedKey = obj.str("preshared-key", "pre-shared-key"),
            ip = obj.str("ip"),
            ipv6 = obj.str("ipv6"),
            reserved = obj.optJSONArray("reserved")?.let { jsonArrayToList(it) }
                ?: obj.str("reserved")?.split(',')?.mapNotNull { it.trim().toIntOrNull() },
            mtu = obj.int("mtu"),
            udp = obj.bool("udp") ?: true,
            dns = obj.stringList("dns"),
            workers = obj.int("workers"),
            refreshServerIpInterval = obj.int("refresh-server-ip-interval"),
            remoteDnsResolve = obj.bool("remote-dns-resolve"),
            dnsPreferH3 = obj.bool("dns-prefer-h3"),
            allowedIps = obj.stringList("allowed-ips"),
            persistentKeepalive = obj.int("persistent-keepalive"),
            amneziawg = obj.optJSONObject("amnezia-wg-option")?.let { a ->
                Proxy.WireGuard.AmneziaWgOpts(
                    a.int("jc"), a.int("jmin"), a.int("jmax"), a.int("s1"), a.int("s2"),
                    optLongOrNull(a, "h1"), optLongOrNull(a, "h2"), optLongOrNull(a, "h3"), optLongOrNull(a, "h4"),
                )
            },
            peers = obj.optJSONArray("peers")?.let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    val p = arr.optJSONObject(i) ?: return@mapNotNull null
                    Proxy.WireGuard.Peer(
                        server = p.str("server") ?: return@mapNotNull null,
                        port = p.int("port") ?: return@mapNotNull null,
                        publicKey = p.str("public-key") ?: return@mapNotNull null,
                        presharedKey = p.str("preshared-key", "pre-shared-key"),
                        allowedIps = p.stringList("allowed-ips"),
                        reserved = p.optJSONArray("reserved")?.let { r -> (0 until r.length()).map { r.optInt(it) } },
                    )
                }
            },
            extraFields = collectExtraFields(obj, WG_KNOWN_KEYS),
        )
        "anytls" -> Proxy.AnyTLS(
            name, server, port,
            password = obj.str("password") ?: return null,
            sni = sni,
            alpn = parseAlpn(obj),
            clientFingerprint = obj.str("client-fingerprint"),
            fingerprint = obj.str("fingerprint"),
            skipCertVerify = skip,
            udp = udp,
            tfo = tfo,
            idleSessionCheckInterval = obj.int("idle-session-check-interval"),
            idleSessionTimeout = obj.int("idle-session-timeout"),
            echOpts = obj.optJSONObject("ech-opts")?.let { jsonToMap(it) },
        )
        "socks5", "socks" -> Proxy.Socks5(
            name, server, port,
            username = obj.str("username"),
            password = obj.str("password"),
            tls = obj.bool("tls") ?: false,
            sni = sni,
            skipCertVerify = skip,
            udp = udp,
            tfo = tfo,
        )
        "http", "https" -> Proxy.Http(
            name, server, port,
            username = obj.str("username"),
            password = obj.str("password"),
            tls = obj.bool("tls") ?: (type == "https"),
            sni = sni,
            skipCertVerify = skip,
            fingerprint = obj.str("fingerprint"),
            clientFingerprint = obj.str("client-fingerprint"),
            headers = parseStringMap(obj.optJSONObject("headers")),
            tfo = tfo,
        )
        else -> null
    }
}

// ─── share links ─────────────────────────────────────────

/** scheme://userinfo@host:port/path?query#fragment, split without java.net.URI's strictness. */
private class Link(line: String) {
    val scheme: String
    val userInfo: String?
    val host: String
    val port: Int?
    val path: String
    val query: Map<String, String>
    val fragment: String?

    init {
        val schemeEnd = line.indexOf("://")
        scheme = line.substring(0, schemeEnd).lowercase()
        var rest = line.substring(schemeEnd + 3)
        fragment = rest.substringAfter('#', "").takeIf { rest.contains('#') }?.let { safeUrlDecode(it) }
        rest = rest.substringBefore('#')
        query = if (rest.contains('?')) parseQueryParams(rest.substringAfter('?')) else emptyMap()
        rest = rest.substringBefore('?')
        val at = rest.lastIndexOf('@')
        userInfo = if (at >= 0) rest.substring(0, at) else null
        rest = rest.substring(at + 1)
        path = if (rest.contains('/')) rest.substring(rest.indexOf('/')) else ""
        rest = rest.substringBefore('/')
        if (rest.startsWith("[")) {
            host = rest.substring(1, rest.indexOf(']').let { if (it < 0) rest.length else it })
            port = rest.substringAfter("]:", "").toIntOrNull()
        } else if (rest.count { it == ':' } == 1) {
            host = rest.substringBefore(':')
            port = rest.substringAfter(':').toIntOrNull()
        } else {
            host = rest
            port = null
        }
    }

    fun q(vararg keys: String): String? = keys.firstNotNullOfOrNull { query[it]?.trim()?.ifEmpty { null } }
    fun flag(vararg keys: String): Boolean? = keys.firstNotNullOfOrNull { parseBooleanParam(query[it]) }
    fun list(vararg keys: String): List<String>? = q(*keys)?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.ifEmpty { null }
    fun name(default: String): String = fragment?.trim()?.ifEmpty { null } ?: default
}

private fun wsFromQuery(link: Link): Proxy.VMess.WsOpts {
    val rawPath = link.q("path") ?: "/"
    val (path, ed) = extractEarlyDataFromPath(rawPath)
    val early = link.q("ed")?.toIntOrNull() ?: ed?.toIntOrNull()
    return Proxy.VMess.WsOpts(
        path = path.ifEmpty { "/" },
        headers = link.q("host")?.let { mapOf("Host" to it) },
        maxEarlyData = early,
        earlyDataHeaderName = link.q("eh") ?: if (early != null) "Sec-WebSocket-Protocol" else null,
    )
}

/** ss://BASE64(method:password)@host:port/?plugin=..#name, or the whole body Base64-encoded. */
fun parseShadowsocksLink(line: String): Proxy? {
    var body = line.substringAfter("://").substringBefore('#')
    val fragment = line.substringAfter('#', "").takeIf { line.contains('#') }
    if (!body.substringBefore('?').contains('@')) {
        // Legacy form: everything before the query is Base64 of method:password@host:port
        val decoded = base64Decode(body.substringBefore('?').trimEnd('/'))
        body = decoded + (if (body.contains('?')) "?" + body.substringAfter('?') else "")
    }
    val link = Link("ss://" + body + (fragment?.let { "#$it" } ?: ""))
    val (method, password) = decodeUserInfo(link.userInfo ?: return null)
    val port = link.port ?: return null
    var plugin: String? = null
    var pluginOpts: Proxy.Shadowsocks.PluginOpts? = null
    link.q("plugin")?.let { spec ->
        val parts = spec.split(';')
        val opts = parts.drop(1).associate { it.substringBefore('=').trim() to it.substringAfter('=', "true").trim() }
        when (parts[0].trim()) {
            "obfs-local", "simple-obfs", "obfs" -> {
                plugin = "obfs"
                pluginOpts = Proxy.Shadowsocks.PluginOpts(mode = opts["obfs"] ?: opts["mode"], host = opts["obfs-host"] ?: opts["host"], path = opts["obfs-uri"] ?: opts["path"])
            }
            "v2ray-plugin" -> {
                plugin = "v2ray-plugin"
                pluginOpts = Proxy.Shadowsocks.PluginOpts(
                    mode = opts["mode"] ?: "websocket",
                    host = opts["host"],
                    path = opts["path"],
                    mux = opts["mux"]?.let { it == "true" || it == "1" },
                    tls = if (opts.containsKey("tls")) true else null,
                )
            }
            else -> {
                plugin = parts[0].trim()
                pluginOpts = Proxy.Shadowsocks.PluginOpts(mode = opts["mode"], host = opts["host"], path = opts["path"], version = opts["version"], password = opts["password"])
            }
        }
    }
    return Proxy.Shadowsocks(
        link.name("${link.host}:$port"), link.host, port,
        cipher = method ?: return null,
        password = password ?: "",
        plugin = plugin,
        pluginOpts = pluginOpts,
        udpOverTcp = link.flag("uot", "udp-over-tcp"),
    )
}

/** ssr://BASE64(host:port:protocol:method:obfs:BASE64(password)/?obfsparam=..&protoparam=..&remarks=..) */
fun parseShadowsocksRLink(line: String): Proxy? {
    val decoded = base64Decode(line.substringAfter("://").trim())
    val main = decoded.substringBefore("/?").substringBefore('?')
    val params = parseQueryParams(decoded.substringAfter('?', ""))
    // The host may be an IPv6 literal, so the five trailing fields are taken from the right
    val fields = main.split(':')
    if (fields.size < 6) return null
    val n = fields.size
    val server = fields.subList(0, n - 5).joinToString(":").removePrefix("[").removeSuffix("]")
    val port = fields[n - 5].toIntOrNull() ?: return null
    fun b64(key: String) = params[key]?.let { runCatching { base64Decode(it) }.getOrNull() }?.ifEmpty { null }
    return Proxy.Shadowsocks(
        b64("remarks") ?: "$server:$port", server, port,
        cipher = fields[n - 3],
        password = base64Decode(fields[n - 1]),
        plugin = fields[n - 2],
        ssrProtocol = fields[n - 4],
        ssrProtocolParam = b64("protoparam"),
        ssrObfsParam = b64("obfsparam"),
    )
}

/** vmess://BASE64(JSON with v, ps, add, port, id, aid, scy, net, host, path, tls, sni, ...) */
fun parseVMessLink(line: String): Proxy? {
    val body = line.substringAfter("://").substringBefore('#').trim()
    val json = runCatching { JSONObject(base64Decode(body)) }.getOrNull() ?: return null
    val server = json.str("add") ?: return null
    val port = json.int("port") ?: return null
    var network = json.str("net")?.lowercase() ?: "tcp"
    val host = json.str("host")
    val path = json.str("path")
    val httpUpgrade = network == "httpupgrade"
    if (httpUpgrade) network = "ws"
    val tlsValue = json.str("tls")?.lowercase()
    val (wsPath, ed) = extractEarlyDataFromPath(path ?: "/")
    val packetEncoding = json.str("packetEncoding")
    return Proxy.VMess(
        json.str("ps") ?: "$server:$port", server, port,
        uuid = json.str("id") ?: return null,
        alterId = json.int("aid") ?: 0,
        cipher = json.str("scy") ?: "auto",
        tls = tlsValue == "tls" || tlsValue == "true",
        sni = json.str("sni") ?: host?.takeIf { tlsValue == "tls" },
        skipCertVerify = json.bool("allowInsecure", "skip-cert-verify"),
        network = if (network == "h2") "h2" else network,
        wsOpts = if (network == "ws") Proxy.VMess.WsOpts(
            path = wsPath.ifEmpty { "/" },
            headers = host?.let { mapOf("Host" to it) },
            maxEarlyData = ed?.toIntOrNull(),
            earlyDataHeaderName = if (ed?.toIntOrNull() != null) "Sec-WebSocket-Protocol" else null,
            v2rayHttpUpgrade = if (httpUpgrade) true else null,
            v2rayHttpUpgradeEd = if (httpUpgrade) json.str("ed") else null,
        ) else null,
        h2Opts = if (network == "h2") Proxy.VMess.H2Opts(host?.split(',')?.map { it.trim() }, path) else null,
        grpcOpts = if (network == "grpc") Proxy.VMess.GrpcOpts(path) else null,
        httpOpts = if (network == "http") Proxy.VMess.HttpOpts(null, host?.let { mapOf("Host" to listOf(it)) }, path?.let { listOf(it) }) else null,
        clientFingerprint = json.str("fp"),
        tlsFingerprint = json.str("pcs"),
        alpn = json.str("alpn")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() },
        packetAddr = if (packetEncoding == "packet") true else null,
        xudp = if (packetEncoding == "xudp") true else null,
    )
}

/** vless://uuid@host:port?type=..&security=..&...#name */
fun parseVLESSLink(line: String): Proxy? {
    val link = Link(line)
    val port = link.port ?: return null
    val security = link.q("security")?.lowercase() ?: "none"
    val network = link.q("type")?.lowercase() ?: "tcp"
    val httpUpgrade = network == "httpupgrade"
    val net = if (httpUpgrade) "ws" else network
    val packetEncoding = link.q("packetEncoding")
    return Proxy.VLESS(
        link.name("${link.host}:$port"), link.host, port,
        uuid = safeUrlDecode(link.userInfo ?: return null),
        flow = link.q("flow"),
        tls = security == "tls" || security == "reality",
        sni = link.q("sni", "peer"),
        skipCertVerify = link.flag("allowInsecure", "insecure"),
        network = net,
        wsOpts = if (net == "ws") wsFromQuery(link).let { if (httpUpgrade) it.copy(v2rayHttpUpgrade = true) else it } else null,
        grpcOpts = if (net == "grpc") Proxy.VMess.GrpcOpts(link.q("serviceName", "path")) else null,
        xhttpOpts = if (net == "xhttp") Proxy.VLESS.XHttpOpts(link.q("path"), link.q("host"), link.q("mode"), null, null, null, scMaxEachPostBytes = null) else null,
        h2Opts = if (net == "h2") Proxy.VMess.H2Opts(link.list("host"), link.q("path")) else null,
        httpOpts = if (net == "http") Proxy.VMess.HttpOpts(null, link.q("host")?.let { mapOf("Host" to listOf(it)) }, link.q("path")?.let { listOf(it) }) else null,
        reality = if (security == "reality") Proxy.VLESS.RealityOpts(link.q("pbk"), link.q("sid"), link.q("spx")) else null,
        clientFingerprint = link.q("fp"),
        tlsFingerprint = link.q("pcs"),
        alpn = link.list("alpn"),
        packetAddr = if (packetEncoding == "packet") true else null,
        xudp = if (packetEncoding == "xudp") true else null,
        packetEncoding = packetEncoding?.takeIf { it != "packet" && it != "xudp" && it != "none" },
        encryption = link.q("encryption")?.takeIf { it != "none" },
    )
}

/** trojan://password@host:port?security=..&sni=..&type=..#name */
fun parseTrojanLink(line: String): Proxy? {
    val link = Link(line)
    val port = link.port ?: return null
    val network = link.q("type")?.lowercase()
    val packetEncoding = link.q("packetEncoding")
    return Proxy.Trojan(
        link.name("${link.host}:$port"), link.host, port,
        password = safeUrlDecode(link.userInfo ?: return null),
        sni = link.q("sni", "peer"),
        skipCertVerify = link.flag("allowInsecure", "insecure"),
        network = network?.takeIf { it != "tcp" },
        wsOpts = if (network == "ws") wsFromQuery(link) else null,
        grpcOpts = if (network == "grpc") Proxy.VMess.GrpcOpts(link.q("serviceName", "path")) else null,
        alpn = link.list("alpn"),
        reality = if (link.q("security") == "reality") Proxy.VLESS.RealityOpts(link.q("pbk"), link.q("sid"), link.q("spx")) else null,
        clientFingerprint = link.q("fp"),
        tlsFingerprint = link.q("pcs"),
        packetAddr = if (packetEncoding == "packet") true else null,
        xudp = if (packetEncoding == "xudp") true else null,
    )
}

/** hysteria2://password@host:port?sni=..&obfs=..#name (hy2:// too); user:pass logins keep the pair. */
fun parseHysteria2Link(line: String): Proxy? {
    val link = Link(line)
    val port = link.port ?: link.q("mport")?.substringBefore(',')?.substringBefore('-')?.toIntOrNull() ?: return null
    return Proxy.Hysteria2(
        link.name("${link.host}:$port"), link.host, port,
        password = safeUrlDecode(link.userInfo ?: link.q("auth") ?: ""),
        sni = link.q("sni", "peer"),
        skipCertVerify = link.flag("insecure", "allowInsecure"),
        obfs = link.q("obfs")?.takeIf { it != "none" },
        obfsPassword = link.q("obfs-password", "obfs_password"),
        up = link.q("up", "upmbps"),
        down = link.q("down", "downmbps"),
        ports = link.q("mport", "ports"),
        hopInterval = link.q("hop-interval", "hop_interval"),
        alpn = link.list("alpn"),
        fingerprint = link.q("pinSHA256"),
        clientFingerprint = link.q("fp"),
        ca = link.q("ca"),
        cwnd = link.q("cwnd")?.toIntOrNull(),
        fastOpen = link.flag("fastopen", "fast-open"),
        quicGoDisableGso = link.flag("quic-go-disable-gso"),
    )
}

/** hysteria://host:port?protocol=..&auth=..&peer=..&upmbps=..&downmbps=..#name */
fun parseHysteriaLink(line: String): Proxy? {
    val link = Link(line)
    val port = link.port ?: return null
    val obfs = link.q("obfsParam", "obfs-param")
    return Proxy.Hysteria(
        link.name("${link.host}:$port"), link.host, port,
        protocol = link.q("protocol") ?: "udp",
        up = link.q("upmbps", "up")?.let { if (it.all { c -> c.isDigit() }) "$it Mbps" else it },
        down = link.q("downmbps", "down")?.let { if (it.all { c -> c.isDigit() }) "$it Mbps" else it },
        authStr = link.q("auth", "auth_str"),
        obfs = obfs ?: link.q("obfs")?.takeIf { it != "xplus" && it != "none" },
        sni = link.q("peer", "sni"),
        skipCertVerify = link.flag("insecure", "allowInsecure"),
        alpn = link.list("alpn"),
        ports = link.q("mport"),
        hopInterval = null,
    )
}

/** tuic://uuid:password@host:port?congestion_control=..&alpn=..#name */
fun parseTUICLink(line: String): Proxy? {
    val link = Link(line)
    val port = link.port ?: return null
    val (uuid, password) = decodeUserInfo(link.userInfo ?: return null)
    return Proxy.TUIC(
        link.name("${link.host}:$port"), link.host, port,
        uuid = uuid ?: return null,
        password = password ?: "",
        congestionController = link.q("congestion_control", "congestion-control", "congestion-controller"),
        udpRelayMode = link.q("udp_relay_mode", "udp-relay-mode"),
        alpn = link.list("alpn"),
        sni = link.q("sni"),
        skipCertVerify = link.flag("allow_insecure", "insecure", "allowInsecure"),
        disableSni = link.flag("disable_sni", "disable-sni"),
        clientFingerprint = link.q("fp"),
        reduceRtt = link.flag("reduce_rtt", "reduce-rtt"),
        heartbeatInterval = link.q("heartbeat-interval", "heartbeat")?.filter { it.isDigit() }?.toIntOrNull(),
        requestTimeout = link.q("request-timeout")?.toIntOrNull(),
        maxUdpRelayPacketSize = link.q("max-udp-relay-packet-size")?.toIntOrNull(),
        fastOpen = link.flag("fast-open"),
        udpOverStream = link.flag("udp-over-stream"),
        udpOverStreamVersion = link.q("udp-over-stream-version")?.toIntOrNull(),
        cwnd = link.q("cwnd")?.toIntOrNull(),
    )
}

/** wireguard://privateKey@host:port?publickey=..&address=..#name (wg:// too) */
fun parseWireGuardLink(line: String): Proxy? {
    val link = Link(line)
    val port = link.port ?: return null
    val addresses = link.list("address", "ip") ?: emptyList()
    return Proxy.WireGuard(
        link.name("${link.host}:$port"), link.host, port,
        privateKey = safeUrlDecode(link.userInfo ?: link.q("privatekey") ?: return null),
        publicKey = link.q("publickey", "public-key", "peer"),
        presharedKey = link.q("presharedkey", "preshared-key"),
        ip = addresses.firstOrNull { !it.contains(':') }?.substringBefore('/'),
        ipv6 = addresses.firstOrNull { it.contains(':') }?.substringBefore('/'),
        reserved = link.list("reserved")?.mapNotNull { it.toIntOrNull() },
        mtu = link.q("mtu")?.toIntOrNull(),
        dns = link.list("dns"),
    )
}

/** anytls://password@host:port?sni=..#name */
fun parseAnyTLSLink(line: String): Proxy? {
    val link = Link(line)
    val port = link.port ?: return null
    return Proxy.AnyTLS(
        link.name("${link.host}:$port"), link.host, port,
        password = safeUrlDecode(link.userInfo ?: return null),
        sni = link.q("sni", "peer"),
        alpn = link.list("alpn"),
        clientFingerprint = link.q("client-fingerprint", "fp"),
        fingerprint = link.q("hpkp"),
        skipCertVerify = link.flag("insecure", "allowInsecure"),
        udp = link.flag("udp"),
        tfo = link.flag("tfo"),
    )
}

/** socks5://[BASE64(user:pass)|user:pass@]host:port#name (socks://, socks5+tls:// too) */
fun parseSocksLink(line: String): Proxy? {
    val link = Link(line)
    val port = link.port ?: return null
    val (user, pass) = link.userInfo?.let { decodeUserInfo(it) } ?: Pair(null, null)
    return Proxy.Socks5(
        link.name("${link.host}:$port"), link.host, port,
        username = user,
        password = pass,
        tls = link.scheme.endsWith("+tls") || link.flag("tls") == true,
        sni = link.q("sni"),
        skipCertVerify = link.flag("allowInsecure", "insecure"),
    )
}

/** http(s)://[user:pass@]host:port#name */
fun parseHttpLink(line: String): Proxy? {
    val link = Link(line)
    val port = link.port ?: return null
    if (link.path.trim('/').isNotEmpty()) return null
    val (user, pass) = link.userInfo?.let { decodeUserInfo(it) } ?: Pair(null, null)
    return Proxy.Http(
        link.name("${link.host}:$port"), link.host, port,
        username = user,
        password = pass,
        tls = link.scheme == "https",
        sni = link.q("sni"),
        skipCertVerify = link.flag("allowInsecure", "insecure"),
    )
}

// ─── Quantumult X and Loon lines ─────────────────────────

/**
 * A Quantumult X [server_local] line: "type=host:port, key=value, ..., tag=name" for
 * shadowsocks, vmess, vless, trojan, http and socks5.
 */
fun parseQuantumultXLine(line: String): Proxy? {
    val parts = line.split(',').map { it.trim() }.filter { it.isNotEmpty() }
    val type = parts[0].substringBefore('=').trim().lowercase()
    val hostPort = parts[0].substringAfter('=').trim()
    val server = hostPort.substringBeforeLast(':').removePrefix("[").removeSuffix("]")
    val port = hostPort.substringAfterLast(':').toIntOrNull() ?: return null
    val kv = parts.drop(1).associate { it.substringBefore('=').trim().lowercase() to it.substringAfter('=', "").trim() }
    val name = kv["tag"] ?: "$server:$port"
    val udp = parseBooleanParam(kv["udp-relay"])
    val tfo = parseBooleanParam(kv["fast-open"])
    val skip = parseBooleanParam(kv["tls-verification"])?.not()
    val obfs = kv["obfs"]?.lowercase()
    val ws = if (obfs == "ws" || obfs == "wss") Proxy.VMess.WsOpts(path = kv["obfs-uri"] ?: "/", headers = kv["obfs-host"]?.let { mapOf("Host" to it) }) else null
    return when (type) {
        "shadowsocks" -> if (kv["ssr-protocol"] != null) Proxy.Shadowsocks(
            name, server, port,
            cipher = kv["method"] ?: return null,
            password = kv["password"] ?: "",
            plugin = obfs ?: "plain",
            udp = udp, tfo = tfo,
            ssrProtocol = kv["ssr-protocol"],
            ssrProtocolParam = kv["ssr-protocol-param"],
            ssrObfsParam = kv["obfs-host"],
        ) else Proxy.Shadowsocks(
            name, server, port,
            cipher = kv["method"] ?: return null,
            password = kv["password"] ?: "",
            plugin = when (obfs) {
                "http", "tls" -> "obfs"
                "ws", "wss" -> "v2ray-plugin"
                else -> null
            },
            pluginOpts = when (obfs) {
                "http", "tls" -> Proxy.Shadowsocks.PluginOpts(mode = obfs, host = kv["obfs-host"], path = kv["obfs-uri"])
                "ws", "wss" -> Proxy.Shadowsocks.PluginOpts(mode = "websocket", host = kv["obfs-host"], path = kv["obfs-uri"], tls = if (obfs == "wss") true else null)
                else -> null
            },
            udp = udp, tfo = tfo,
        )
        "vmess", "vless" -> {
            val tls = obfs == "wss" || obfs == "over-tls" || parseBooleanParam(kv["over-tls"]) == true
            val network = if (ws != null) "ws" else "tcp"
            val sni = kv["tls-host"] ?: kv["obfs-host"]?.takeIf { tls }
            if (type == "vmess") Proxy.VMess(
                name, server, port,
                uuid = kv["password"] ?: return null,
                alterId = if (parseBooleanParam(kv["aead"]) == false) 1 else 0,
                cipher = kv["method"] ?: "auto",
                tls = tls, sni = sni, skipCertVerify = skip, network = network, wsOpts = ws,
                udp = udp, tfo = tfo,
            ) else Proxy.VLESS(
                name, server, port,
                uuid = kv["password"] ?: return null,
                flow = kv["vless-flow"],
                tls = tls || kv["reality-base64-pubkey"] != null, sni = sni, skipCertVerify = skip, network = network, wsOpts = ws,
                reality = kv["reality-base64-pubkey"]?.let { Proxy.VLESS.RealityOpts(it, kv["reality-hex-shortid"]) },
                udp = udp, tfo = tfo,
            )
        }
        "trojan" -> Proxy.Trojan(
            name, server, port,
            password = kv["password"] ?: return null,
            sni = kv["tls-host"],
            skipCertVerify = skip,
            network = if (ws != null) "ws" else null,
            wsOpts = ws,
            udp = udp, tfo = tfo,
        )
        "http" -> Proxy.Http(
            name, server, port,
            username = kv["username"], password = kv["password"],
            tls = parseBooleanParam(kv["over-tls"]) == true,
            sni = kv["tls-host"], skipCertVerify = skip, tfo = tfo,
        )
        "socks5" -> Proxy.Socks5(
            name, server, port,
            username = kv["username"], password = kv["password"],
            tls = parseBooleanParam(kv["over-tls"]) == true,
            sni = kv["tls-host"], skipCertVerify = skip, udp = udp, tfo = tfo,
        )
        else -> null
    }
}

/**
 * A Loon proxy line for the types Surge has no line for: "name = VLESS,host,port,"uuid",k=v..",
 * "name = ShadowsocksR,host,port,method,"password",protocol=..,obfs=.." and
 * "name = Hysteria2,host,port,"password",sni=..".
 */
fun parseLoonLine(line: String): Proxy? {
    val name = line.substringBefore('=').trim().ifEmpty { return null }
    val fields = line.substringAfter('=').split(',').map { it.trim().trim('"') }
    if (fields.size < 4) return null
    val type = fields[0].lowercase()
    val server = fields[1]
    val port = fields[2].toIntOrNull() ?: return null
    val positional = fields.drop(3).takeWhile { !it.contains('=') }
    val kv = fields.drop(3).filter { it.contains('=') }.associate { it.substringBefore('=').trim().lowercase() to it.substringAfter('=').trim().trim('"') }
    val skip = parseBooleanParam(kv["skip-cert-verify"])
    val udp = parseBooleanParam(kv["udp"])
    return when (type) {
        "vless" -> {
            val network = kv["transport"]?.lowercase() ?: "tcp"
            Proxy.VLESS(
                name, server, port,
                uuid = positional.firstOrNull() ?: return null,
                flow = kv["flow"],
                tls = parseBooleanParam(kv["over-tls"]) == true || kv["public-key"] != null,
                sni = kv["sni"] ?: kv["tls-name"],
                skipCertVerify = skip,
                network = network,
                wsOpts = if (network == "ws") Proxy.VMess.WsOpts(kv["path"] ?: "/", kv["host"]?.let { mapOf("Host" to it) }) else null,
                grpcOpts = if (network == "grpc") Proxy.VMess.GrpcOpts(kv["grpc-service-name"] ?: kv["path"]) else null,
                reality = kv["public-key"]?.let { Proxy.VLESS.RealityOpts(it, kv["short-id"]) },
                udp = udp,
            )
        }
        "shadowsocksr" -> Proxy.Shadowsocks(
            name, server, port,
            cipher = positional.getOrNull(0) ?: return null,
            password = positional.getOrNull(1) ?: "",
            plugin = kv["obfs"] ?: "plain",
            udp = udp,
            ssrProtocol = kv["protocol"] ?: "origin",
            ssrProtocolParam = kv["protocol-param"],
            ssrObfsParam = kv["obfs-param"],
        )
        "hysteria2" -> Proxy.Hysteria2(
            name, server, port,
            password = positional.firstOrNull() ?: kv["password"] ?: return null,
            sni = kv["sni"],
            skipCertVerify = skip,
            down = kv["download-bandwidth"]?.let { "$it Mbps" },
            udp = udp,
        )
        else -> null
    }
}
