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
    // "2048"), and "/ws?a=1&ed=2048" gives ("/ws?a=1", "2048").
    val basePath = match.groupValues[1] + match.groupValues[3].removePrefix("&").let {
        if (it.isNotEmpty()) "?$it" else ""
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
