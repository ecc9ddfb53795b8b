/*
 * Converts JSON proxy node objects in a SIP008-style layout into Proxy values. looksLikeSip008
 * decides cheaply whether a text is such a document, and parseSip008Node handles one entry of its
 * "servers" array. parseSip008Node picks a protocol from an explicit key or from the fields
 * present, then hands the object to a builder for that protocol. Every builder accepts several
 * spellings of the same setting (snake_case, kebab-case, camelCase), and the first non-blank one
 * wins. The shared requireServer and requirePort throw IllegalArgumentException, which
 * parseSip008Node catches and turns into a logged null, so one broken node is skipped without
 * ending the parse.
 */
package com.belnovo.diodos.converter

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

object Sip008Parser {

/**
 * Used only by parseSip008VMess to decide whether a "security" value names a cipher or a transport
 * mode; the value is lowercased before the lookup.
 */
@JvmField
val VMESS_CIPHERS = setOf(
    "auto", "none", "zero",
    "aes-128-gcm", "chacha20-poly1305", "aes-128-cfb"
)

/**
 * The string checks run first and reject most non-matching text without a JSON parse; for example,
 * a top-level array fails the "{" test at once. The result is true only when the root object has a
 * "servers" array with at least one entry. Malformed JSON, or a "servers" value that is not an
 * array (getJSONArray throws), ends in the catch and returns false.
 */
@JvmStatic
fun looksLikeSip008(text: String): Boolean {
    val trimmed = text.trim()
    if (!trimmed.startsWith("{") || !trimmed.contains("servers")) return false
    return try {
        val root = JSONObject(trimmed)
        root.has("servers") && root.getJSONArray("servers").length() > 0
    } catch (e: Exception) {
        false
    }
}

/**
 * The key order is "type", then "protocol", then "net", and the value is lowercased so "VLESS"
 * matches. An optString fallback applies only when a key is absent, so a present but empty "type"
 * yields "" and falls through to inference rather than to "protocol".
 */
@JvmStatic
fun parseSip008Node(obj: JSONObject): Proxy? {
    val proto = obj.optString(
        "type",
        obj.optString("protocol", obj.optString("net", ""))
    ).lowercase()
    // The order of tests matters: an object with both "method" and "uuid" becomes "ss", and "uuid"
    // with "alterId" is tested before bare "uuid". Trojan is inferred only from "password"
    // together with network "grpc". Anything else gives "", which reaches the else branch and
    // returns null.
    val type = proto.ifEmpty {
        when {
            obj.has("method") -> "ss"
            obj.has("uuid") && obj.has("alterId") -> "vmess"
            obj.has("uuid") -> "vless"
            obj.has("password") && obj.optString("network") == "grpc" -> "trojan"
            else -> ""
        }
    }
    // Builders signal missing required data by throwing, through getString for uuid, method or
    // password, or through requireServer and requirePort. The caller therefore gets null for both
    // unknown types and broken nodes, and only the broken ones are logged.
    return try {
        when (type) {
            "vless" -> parseSip008VLESS(obj)
            "vmess" -> parseSip008VMess(obj)
            "shadowsocks", "ss" -> parseSip008SS(obj)
            "trojan" -> parseSip008Trojan(obj)
            "hysteria2", "hy2" -> parseSip008Hy2(obj)
            "hysteria" -> parseSip008Hysteria(obj)
            "anytls", "any" -> parseSip008AnyTls(obj)
            else -> null
        }
    } catch (e: Exception) {
        Log.w("Sip008Parser", "Skip SIP008 node due to error: " + e.message)
        null
    }
}

/**
 * The fallback name is built from raw values, and optInt gives 0 for a missing port; with no
 * remarks or tag, server "h" and server_port 8388 give "SS h:8388". A present but blank "remarks"
 * still reaches the fallback through ifBlank.
 */
fun parseSip008SS(obj: JSONObject): Proxy.Shadowsocks {
    val name = obj.optString("remarks", obj.optString("tag", ""))
        .ifBlank { "SS ${obj.optString("server")}:${obj.optInt("server_port")}" }
    val plugin = obj.optString("plugin").takeIf { it.isNotBlank() }
    val pluginOpts = obj.optString("plugin_options").takeIf { it.isNotBlank() }
        ?.let { opts ->
            val map = opts.split(";", "|").mapNotNull {
                val kv = it.split("=", limit = 2)
                if (kv.size == 2 && kv[0].isNotBlank()) kv[0].trim() to kv[1].trim() else null
            }.toMap()
            // The tls field comes from the "tls" option, and toBooleanStrictOrNull accepts only
            // the exact strings "true" and "false"; any other text leaves it null. A bare "tls"
            // with no "=" turns it on, as in "tls;host=h".
            Proxy.Shadowsocks.PluginOpts(
                mode = map["mode"],
                host = map["host"],
                path = map["path"],
                tls = map["tls"]?.toBooleanStrictOrNull() ?: if (opts.split(";", "|").any { it.trim() == "tls" }) true else null,
                version = map["version"],
                password = map["password"],
            )
        }
    // A missing "method" or "password" throws from getString, so the node is skipped. The udp, tfo
    // and udpOverTcp fields stay null when their key is absent, which keeps "not set" apart from
    // false.
    return Proxy.Shadowsocks(
        name = name,
        server = requireServer(obj),
        port = requirePort(obj),
        cipher = obj.getString("method"),
        password = obj.getString("password"),
        plugin = plugin,
        pluginOpts = pluginOpts,
        udp = if (obj.has("udp")) obj.optBoolean("udp") else null,
        tfo = if (obj.has("tfo")) obj.optBoolean("tfo") else null,
        udpOverTcp = if (obj.has("uot")) obj.optBoolean("uot") else null,
    )
}

/**
 * The "host" value serves two purposes here: it becomes the WebSocket Host header when network is
 * "ws", and it is the sni fallback. Reality options are built whenever "pbk" or "public_key" is
 * non-blank, whatever the network or security keys say. "psk" is read only when the "password" key
 * is absent, and if neither exists the password is "".
 */
fun parseSip008Trojan(obj: JSONObject): Proxy.Trojan {
    val name = obj.optString("remarks", obj.optString("tag", ""))
        .ifBlank { "Trojan ${obj.optString("server")}:${obj.optInt("server_port")}" }
    val network = obj.optString("network", "tcp")
    val ws = if (network == "ws") {
        val headers = obj.optString("host").takeIf { it.isNotBlank() }?.let { mapOf("Host" to it) }
        Proxy.VMess.WsOpts(
            path = obj.optString("path").takeIf { it.isNotBlank() },
            headers = headers,
        )
    } else null
    val grpc = if (network == "grpc") {
        Proxy.VMess.GrpcOpts(serviceName = obj.optString("grpc_service_name").takeIf { it.isNotBlank() })
    } else null
    val pbk = obj.optString("pbk").takeIf { it.isNotBlank() }
        ?: obj.optString("public_key").takeIf { it.isNotBlank() }
    val reality = pbk?.let {
        Proxy.VLESS.RealityOpts(
            publicKey = it,
            shortId = obj.optString("sid").takeIf { s -> s.isNotBlank() }
                ?: obj.optString("short_id").takeIf { s -> s.isNotBlank() },
            spiderX = obj.optString("spx").takeIf { s -> s.isNotBlank() },
        )
    }
    // alpn is null when the key is absent and an empty list for an empty array; non-string
    // elements are dropped by filterIsInstance.
    return Proxy.Trojan(
        name = name,
        server = requireServer(obj),
        port = requirePort(obj),
        password = obj.optString("password", obj.optString("psk")),
        sni = obj.optString("sni").takeIf { it.isNotBlank() }
            ?: obj.optString("host").takeIf { it.isNotBlank() },
        skipCertVerify = if (obj.has("skip_cert_verify")) obj.optBoolean("skip_cert_verify") else null,
        network = network,
        wsOpts = ws,
        grpcOpts = grpc,
        alpn = obj.optJSONArray("alpn")?.let { arr -> List(arr.length()) { i -> arr.opt(i) }.filterIsInstance<String>() },
        clientFingerprint = obj.optString("fingerprint").takeIf { it.isNotBlank() },
        tlsFingerprint = obj.optString("pcs").takeIf { it.isNotBlank() },
        udp = if (obj.has("udp")) obj.optBoolean("udp") else null,
        tfo = if (obj.has("tfo")) obj.optBoolean("tfo") else null,
        reality = reality,
    )
}

fun parseSip008VLESS(obj: JSONObject): Proxy.VLESS {
    val name = obj.optString("remarks", obj.optString("tag", ""))
        .ifBlank { "VLESS ${obj.optString("server")}:${obj.optInt("server_port")}" }
    val network = obj.optString("network", "tcp")
    val ws = if (network == "ws") {
        val headers = obj.optString("host").takeIf { it.isNotBlank() }?.let { mapOf("Host" to it) }
        Proxy.VMess.WsOpts(
            path = obj.optString("path").takeIf { it.isNotBlank() },
            headers = headers,
        )
    } else null
    val grpc = if (network == "grpc") {
        Proxy.VMess.GrpcOpts(serviceName = obj.optString("grpc_service_name").takeIf { it.isNotBlank() })
    } else null
    // The nested xhttp object can be given under either "xhttp-opts" or "xhttpSettings", but it is
    // read only when network is "xhttp". For each field the lookup order is the nested kebab key,
    // then the nested camel key, then a top-level key; path, host and mode fall back to the plain
    // top-level keys.
    val xhttpSrc = obj.optJSONObject("xhttp-opts") ?: obj.optJSONObject("xhttpSettings")
    val xhttp = if (network == "xhttp") {
        Proxy.VLESS.XHttpOpts(
            path = xhttpSrc?.optString("path")?.takeIf { it.isNotBlank() }
                ?: obj.optString("path").takeIf { it.isNotBlank() },
            host = xhttpSrc?.optString("host")?.takeIf { it.isNotBlank() }
                ?: obj.optString("host").takeIf { it.isNotBlank() },
            mode = xhttpSrc?.optString("mode")?.takeIf { it.isNotBlank() }
                ?: obj.optString("mode").takeIf { it.isNotBlank() },
            noGrpcHeader = if (xhttpSrc != null && xhttpSrc.has("no-grpc-header")) xhttpSrc.optBoolean("no-grpc-header")
                else if (xhttpSrc != null && xhttpSrc.has("noGRPCHeader")) xhttpSrc.optBoolean("noGRPCHeader")
                else if (obj.has("no_grpc_header")) obj.optBoolean("no_grpc_header")
                else null,
            xPaddingBytes = xhttpSrc?.optString("x-padding-bytes")?.takeIf { it.isNotBlank() }
                ?: xhttpSrc?.optString("xPaddingBytes")?.takeIf { it.isNotBlank() }
                ?: obj.optString("x_padding_bytes").takeIf { it.isNotBlank() },
            scMaxEachPostBytes = if (xhttpSrc != null && xhttpSrc.has("sc-max-each-post-bytes")) xhttpSrc.optLong("sc-max-each-post-bytes")
                else if (xhttpSrc != null && xhttpSrc.has("scMaxEachPostBytes")) xhttpSrc.optLong("scMaxEachPostBytes")
                else if (obj.has("sc_max_each_post_bytes")) obj.optLong("sc_max_each_post_bytes")
                else null,
        )
    } else null
    // When "security" is absent, the "tls" key is read as a string, so a boolean "tls": true
    // arrives as "true". That value is neither blank nor "none", so the node ends up with tls
    // enabled, while a "false" is taken as blank and leaves tls off.
    val security = obj.optString("security", obj.optString("tls")).let { if (it.lowercase() == "false") "" else it }
    val pbk = obj.optString("pbk").takeIf { it.isNotBlank() }
        ?: obj.optString("public_key").takeIf { it.isNotBlank() }
    // A public key promotes a blank or "none" security to "reality"; for example, security "none"
    // with pbk "k" gives finalSecurity "reality" and tls true. An explicit "tls" with a pbk stays
    // "tls", and the check below then leaves reality null.
    val finalSecurity = if (pbk != null && (security.isBlank() || security.lowercase() == "none")) "reality" else security
    val reality = if (finalSecurity.lowercase() == "reality" && pbk != null) {
        Proxy.VLESS.RealityOpts(
            publicKey = pbk,
            shortId = obj.optString("sid").takeIf { it.isNotBlank() }
                ?: obj.optString("short_id").takeIf { it.isNotBlank() },
            spiderX = obj.optString("spx").takeIf { it.isNotBlank() }
                ?: obj.optString("spider_x").takeIf { it.isNotBlank() },
            serverName = obj.optString("server_name").takeIf { it.isNotBlank() },
        )
    } else null
    // Only "xudp" and "packet" (matched case-insensitively) set a flag. Any other encoding leaves
    // both flags null, but its raw text is still passed on as packetEncoding.
    val packetEncoding = obj.optString("packet_encoding").takeIf { it.isNotBlank() }
        ?: obj.optString("packetEncoding").takeIf { it.isNotBlank() }
    val packetEncodingLower = packetEncoding?.lowercase()
    val xudp = if (packetEncodingLower == "xudp") true else null
    val packetAddr = if (packetEncodingLower == "packet") true else null
    // A top-level "ech" string takes precedence over an "ech_opts" object and always yields enable
    // = true with that string as configList; the object is consulted only when "ech" is absent or
    // blank.
    val echBase64 = obj.optString("ech").takeIf { it.isNotBlank() }
    val echOpts = if (echBase64 != null) {
        EchOpts(enable = true, configList = echBase64)
    } else {
        obj.optJSONObject("ech_opts")?.let { echObj ->
            EchOpts(
                enable = if (echObj.has("enable")) echObj.optBoolean("enable") else null,
                config = echObj.optString("config").takeIf { it.isNotBlank() },
                configList = echObj.optString("config_list").takeIf { it.isNotBlank() }
                    ?: echObj.optString("configList").takeIf { it.isNotBlank() },
            )
        }
    }
    // A missing "uuid" throws here, so the node is dropped by parseSip008Node.
    return Proxy.VLESS(
        name = name,
        server = requireServer(obj),
        port = requirePort(obj),
        uuid = obj.getString("uuid"),
        flow = obj.optString("flow").takeIf { it.isNotBlank() },
        tls = finalSecurity.isNotBlank() && finalSecurity.lowercase() != "none",
        sni = obj.optString("sni").takeIf { it.isNotBlank() }
            ?: obj.optString("host").takeIf { it.isNotBlank() },
        skipCertVerify = if (obj.has("skip_cert_verify")) obj.optBoolean("skip_cert_verify") else null,
        network = network,
        wsOpts = ws,
        grpcOpts = grpc,
        xhttpOpts = xhttp,
        reality = reality,
        clientFingerprint = obj.optString("fingerprint").takeIf { it.isNotBlank() },
        tlsFingerprint = obj.optString("tls_fingerprint").takeIf { it.isNotBlank() }
            ?: obj.optString("pcs").takeIf { it.isNotBlank() },
        alpn = obj.optJSONArray("alpn")?.let { arr -> List(arr.length()) { i -> arr.opt(i) }.filterIsInstance<String>() },
        udp = if (obj.has("udp")) obj.optBoolean("udp") else null,
        xudp = xudp,
        packetAddr = packetAddr,
        packetEncoding = packetEncoding,
        echOpts = echOpts,
        encryption = obj.optString("encryption").takeIf { it.isNotBlank() },
        pqv = obj.optString("pqv").takeIf { it.isNotBlank() },
    )
}

/**
 * Within a "ws" network, max_early_data is kept only when it is positive, and v2ray-http-upgrade
 * defaults to false rather than null. For the "http" network, "method" is read as the HTTP method,
 * "path" must be an array (a plain string is ignored), and header values that are arrays keep only
 * their string items, while single strings are wrapped in a one-item list.
 */
fun parseSip008VMess(obj: JSONObject): Proxy.VMess {
    val name = obj.optString("remarks", obj.optString("tag", ""))
        .ifBlank { "VMess ${obj.optString("server")}:${obj.optInt("server_port")}" }
    val network = obj.optString("network", "tcp")
    val ws = if (network == "ws") {
        val headers = obj.optString("host").takeIf { it.isNotBlank() }?.let { mapOf("Host" to it) }
        val maxEarlyData = obj.optInt("max_early_data", 0).takeIf { it > 0 }
        Proxy.VMess.WsOpts(
            path = obj.optString("path").takeIf { it.isNotBlank() },
            headers = headers,
            maxEarlyData = maxEarlyData,
            earlyDataHeaderName = obj.optString("early_data_header_name").takeIf { it.isNotBlank() },
            v2rayHttpUpgrade = obj.optBoolean("v2ray-http-upgrade", false),
        )
    } else null
    val grpc = if (network == "grpc") {
        Proxy.VMess.GrpcOpts(serviceName = obj.optString("grpc_service_name").takeIf { it.isNotBlank() })
    } else null
    val http = if (network == "http") {
        Proxy.VMess.HttpOpts(
            method = obj.optString("method").takeIf { it.isNotBlank() },
            path = obj.optJSONArray("path")?.let { arr ->
                List(arr.length()) { i -> arr.opt(i) }.filterIsInstance<String>()
            },
            headers = obj.optJSONObject("headers")?.let { hObj ->
                val map = mutableMapOf<String, List<String>>()
                // Header values of any type other than an array or a string are skipped, so those
                // header names do not appear in the map.
                hObj.keys().forEach { key ->
                    when (val v = hObj.opt(key)) {
                        is JSONArray -> map[key] = List(v.length()) { i -> v.opt(i) }.filterIsInstance<String>()
                        is String -> map[key] = listOf(v)
                    }
                }
                map
            },
        )
    } else null
    // "security" is only taken as the cipher when it names a known VMess cipher
    var cipher = obj.optString("cipher").takeIf { it.isNotBlank() }
        ?: obj.optString("scy").takeIf { it.isNotBlank() }
        ?: obj.optString("security").takeIf { it.lowercase() in VMESS_CIPHERS }
        ?: "auto"
    // When "tls" is absent, the "security" value is used, so security "tls" with no tls key still
    // enables TLS. The optBoolean term covers "tls": true, whose string form "true" is not in the
    // list. The cipher keeps the original case of its source key: security "AES-128-GCM" matches
    // the set after lowercasing and is passed on unchanged, while security "tls" is not in the set
    // and falls through to "auto".
    val tlsVal = obj.optString("tls", obj.optString("security")).lowercase()
    // alterId defaults to 0 when the key is absent.
    return Proxy.VMess(
        name = name,
        server = requireServer(obj),
        port = requirePort(obj),
        uuid = obj.getString("uuid"),
        alterId = obj.optInt("alterId", 0),
        cipher = cipher,
        tls = tlsVal in listOf("tls", "reality") || obj.optBoolean("tls", false),
        sni = obj.optString("sni").takeIf { it.isNotBlank() }
            ?: obj.optString("host").takeIf { it.isNotBlank() },
        skipCertVerify = if (obj.has("skip_cert_verify")) obj.optBoolean("skip_cert_verify") else null,
        network = network,
        wsOpts = ws,
        grpcOpts = grpc,
        httpOpts = http,
        clientFingerprint = obj.optString("fingerprint").takeIf { it.isNotBlank() },
        alpn = obj.optJSONArray("alpn")?.let { arr -> List(arr.length()) { i -> arr.opt(i) }.filterIsInstance<String>() },
        udp = if (obj.has("udp")) obj.optBoolean("udp") else null,
        tfo = if (obj.has("tfo")) obj.optBoolean("tfo") else null,
    )
}

/**
 * The password lookup is "password", then "auth_str", then "auth-str", and each fallback applies
 * only when the key before it is absent. When "obfs" is an object, its "type" and "password" are
 * used even if empty, and the top-level strings are not consulted. When "obfs" is a plain string,
 * optJSONObject gives null, so that string and "obfs-password" are used. "skip-cert-verify" wins
 * over "insecure", and "pinSHA256" is the fallback for fingerprint.
 */
fun parseSip008Hy2(obj: JSONObject): Proxy.Hysteria2 {
    val name = obj.optString("remarks", obj.optString("tag", ""))
        .ifBlank { "Hysteria2 ${obj.optString("server")}:${obj.optInt("server_port")}" }
    val obfsObj = obj.optJSONObject("obfs")
    return Proxy.Hysteria2(
        name = name,
        server = requireServer(obj),
        port = requirePort(obj),
        password = obj.optString("password", obj.optString("auth_str", obj.optString("auth-str"))),
        auth = obj.optString("auth").takeIf { it.isNotBlank() },
        ports = obj.optString("ports").takeIf { it.isNotBlank() },
        hopInterval = obj.optString("hop_interval").takeIf { it.isNotBlank() },
        obfs = obfsObj?.optString("type")
            ?: obj.optString("obfs").takeIf { it.isNotBlank() },
        obfsPassword = obfsObj?.optString("password")
            ?: obj.optString("obfs-password").takeIf { it.isNotBlank() },
        sni = obj.optString("sni").takeIf { it.isNotBlank() },
        skipCertVerify = optBoolOrNull(obj, "skip-cert-verify") ?: optBoolOrNull(obj, "insecure"),
        alpn = obj.optJSONArray("alpn")?.let { arr -> List(arr.length()) { i -> arr.opt(i) }.filterIsInstance<String>() },
        up = obj.optString("up").takeIf { it.isNotBlank() },
        down = obj.optString("down").takeIf { it.isNotBlank() },
        tls = optBoolOrNull(obj, "tls"),
        fingerprint = obj.optString("fingerprint").takeIf { it.isNotBlank() }
            ?: obj.optString("pinSHA256").takeIf { it.isNotBlank() },
        clientFingerprint = obj.optString("client-fingerprint").takeIf { it.isNotBlank() }
            ?: obj.optString("fp").takeIf { it.isNotBlank() },
        ca = obj.optString("ca").takeIf { it.isNotBlank() },
        caStr = obj.optString("ca-str").takeIf { it.isNotBlank() },
        cwnd = if (obj.has("cwnd")) obj.optInt("cwnd") else null,
        fastOpen = optBoolOrNull(obj, "fast-open") ?: optBoolOrNull(obj, "fast_open") ?: optBoolOrNull(obj, "fastopen"),
        quicGoDisableGso = optBoolOrNull(obj, "quic-go-disable-gso") ?: optBoolOrNull(obj, "quic_go_disable_gso"),
        initialStreamReceiveWindow = optLongOrNull(obj, "initial-stream-receive-window") ?: optLongOrNull(obj, "initial_stream_receive_window"),
        maxStreamReceiveWindow = optLongOrNull(obj, "max-stream-receive-window") ?: optLongOrNull(obj, "max_stream_receive_window"),
        initialConnectionReceiveWindow = optLongOrNull(obj, "initial-connection-receive-window") ?: optLongOrNull(obj, "initial_connection_receive_window"),
        maxConnectionReceiveWindow = optLongOrNull(obj, "max-connection-receive-window") ?: optLongOrNull(obj, "max_connection_receive_window"),
    )
}

/**
 * Returns null only when the key is absent. A present value that is neither a boolean nor a
 * "true"/"false" string gives false.
 */
private fun optBoolOrNull(obj: JSONObject, key: String): Boolean? =
    if (obj.has(key)) obj.optBoolean(key) else null

/**
 * Returns null only when the key is absent. A present value that cannot be read as a number gives
 * 0.
 */
private fun optLongOrNull(obj: JSONObject, key: String): Long? =
    if (obj.has(key)) obj.optLong(key) else null

/**
 * protocol defaults to "udp". Unlike the Hysteria2 builder, hop_interval is read here as an
 * integer and is null only when the key is absent.
 */
fun parseSip008Hysteria(obj: JSONObject): Proxy.Hysteria {
    val name = obj.optString("remarks", obj.optString("tag", ""))
        .ifBlank { "Hysteria ${obj.optString("server")}:${obj.optInt("server_port")}" }
    return Proxy.Hysteria(
        name = name,
        server = requireServer(obj),
        port = requirePort(obj),
        protocol = obj.optString("protocol", "udp"),
        up = obj.optString("up").takeIf { it.isNotBlank() },
        down = obj.optString("down").takeIf { it.isNotBlank() },
        auth = obj.optString("auth").takeIf { it.isNotBlank() },
        authStr = obj.optString("auth_str", obj.optString("auth-str")).takeIf { it.isNotBlank() },
        obfs = obj.optString("obfs").takeIf { it.isNotBlank() },
        sni = obj.optString("sni").takeIf { it.isNotBlank() },
        skipCertVerify = if (obj.has("skip-cert-verify")) obj.optBoolean("skip-cert-verify") else null,
        alpn = obj.optJSONArray("alpn")?.let { arr -> List(arr.length()) { i -> arr.opt(i) }.filterIsInstance<String>() },
        ports = obj.optString("ports").takeIf { it.isNotBlank() },
        hopInterval = if (obj.has("hop_interval")) obj.optInt("hop_interval") else null,
    )
}

/**
 * ifBlank falls back to "pass" even when "password" is present but blank, unlike the optString
 * fallbacks elsewhere. For alpn, elements are converted with optString and blanks are dropped, so
 * ["h2", 1, ""] becomes ["h2", "1"] instead of dropping non-strings. The snake_case
 * skip_cert_verify is checked before the kebab-case form.
 */
fun parseSip008AnyTls(obj: JSONObject): Proxy.AnyTLS {
    val name = obj.optString("remarks", obj.optString("tag", ""))
        .ifBlank { "AnyTLS ${obj.optString("server")}:${obj.optInt("server_port")}" }
    return Proxy.AnyTLS(
        name = name,
        server = requireServer(obj),
        port = requirePort(obj),
        password = obj.optString("password").ifBlank { obj.optString("pass") },
        sni = obj.optString("sni").takeIf { it.isNotBlank() },
        alpn = obj.optJSONArray("alpn")?.let { arr ->
            (0 until arr.length()).mapNotNull { i -> arr.optString(i).takeIf(String::isNotBlank) }
        },
        clientFingerprint = obj.optString("client-fingerprint").takeIf { it.isNotBlank() },
        fingerprint = obj.optString("fingerprint").takeIf { it.isNotBlank() },
        skipCertVerify = optBoolOrNull(obj, "skip_cert_verify") ?: optBoolOrNull(obj, "skip-cert-verify"),
        udp = optBoolOrNull(obj, "udp"),
        tfo = optBoolOrNull(obj, "tfo"),
    )
}

/**
 * Numbers are truncated by toInt, so 443.9 gives 443, and numeric strings such as "443" are
 * parsed. Zero, negative and non-numeric values are skipped, so server_port "0" with port 8443
 * gives 8443. If neither key yields a positive value, it throws, and parseSip008Node drops the
 * node.
 */
fun requirePort(obj: JSONObject): Int {
    // "port" is tried when "server_port" is missing or not a positive number
    for (p in listOf(obj.opt("server_port"), obj.opt("port"))) {
        when (p) {
            is Number -> if (p.toInt() > 0) return p.toInt()
            is String -> p.toIntOrNull()?.takeIf { it > 0 }?.let { return it }
        }
    }
    throw IllegalArgumentException("Invalid or missing port in SIP008 node")
}

/**
 * "address" is consulted only when "server" is absent or blank. If both are blank it throws, and
 * the caller logs and skips the node.
 */
fun requireServer(obj: JSONObject): String {
    val server = obj.optString("server").ifBlank { obj.optString("address") }
        .takeIf { it.isNotBlank() }
        ?: throw IllegalArgumentException("Missing server in SIP008 node")
    return server
}
}
