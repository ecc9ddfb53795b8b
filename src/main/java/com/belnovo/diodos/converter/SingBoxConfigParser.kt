/*
 * Turns one outbound definition with snake_case keys into a proxy node with hyphenated keys,
 * building a fresh JSONObject and never changing the input. Conversion runs in a fixed order:
 * common fields, then fields for each protocol, then the TLS block, then the transport block. The
 * http transport reads the tls flag written by the TLS stage, so the stages cannot be reordered
 * freely. copyString and flattenHeaders are stateless helpers, and the object holds no mutable
 * state between calls.
 */
package com.belnovo.diodos.converter

import org.json.JSONArray
import org.json.JSONObject

object SingBoxConfigParser {

    /**
     * The converter never reads this set. An outbound of one of these types would get its type
     * name passed through unchanged and get no protocol fields.
     */
    val NON_PROXY_TYPES = setOf("direct", "block", "dns", "selector", "urltest")

    /**
     * Missing keys never throw: every read uses opt accessors, and optional values are written
     * only when present and non-blank or positive. Server and port are always written, even when
     * they are empty or zero.
     */
    fun convertOutboundToClash(outbound: JSONObject): JSONObject {
        val node = JSONObject()
        // Lowercasing lets "VLESS" or "Trojan" match the branches below.
        val type = outbound.optString("type").lowercase()
        // A blank or missing tag falls back to "proxy". Duplicate names across calls are not
        // resolved here.
        node.put("name", outbound.optString("tag").ifBlank { "proxy" })
        // Only the output type is renamed, for example "shadowsocks" becomes "ss" and "socks"
        // becomes "socks5". Any other type, such as "vless", is written as it is.
        node.put("type", when (type) {
            "hysteria2", "hy2" -> "hysteria2"
            "shadowsocks" -> "ss"
            "any" -> "anytls"
            "socks" -> "socks5"
            else -> type
        })
        node.put("server", outbound.optString("server"))
        // server_port wins over port, and port wins over 0. For {"port":443}, the node gets 443.
        node.put("port", outbound.optInt("server_port", outbound.optInt("port", 0)))
        if (outbound.optBoolean("tcp_fast_open", false)) node.put("tfo", true)

        // The branches match the lowercased input type, not the renamed output type. A type with
        // no branch gets only the common, TLS and transport fields.
        when (type) {
            "trojan" -> {
                copyString(outbound, node, "password", "password")
            }

            "vless" -> {
                copyString(outbound, node, "uuid", "uuid")
                copyString(outbound, node, "flow", "flow")
                copyString(outbound, node, "packet_encoding", "packet-encoding")
            }

            "vmess" -> {
                copyString(outbound, node, "uuid", "uuid")
                node.put("alterId", outbound.optInt("alter_id", 0))
                val security = outbound.optString("security")
                node.put("cipher", security.ifBlank { "auto" })
                if (outbound.optBoolean("global_padding", false)) node.put("global-padding", true)
                if (outbound.optBoolean("authenticated_length", false)) node.put("authenticated-length", true)
                copyString(outbound, node, "packet_encoding", "packet-encoding")
            }

            "shadowsocks" -> {
                copyString(outbound, node, "method", "cipher")
                copyString(outbound, node, "password", "password")
                // udp_over_tcp is accepted either as a plain boolean or as an object whose enabled
                // flag is true.
                val udpOverTcpEnabled = if (outbound.optBoolean("udp_over_tcp", false)) true
                    else outbound.optJSONObject("udp_over_tcp")?.optBoolean("enabled") == true
                if (udpOverTcpEnabled) node.put("udp-over-tcp", true)

                val plugin = outbound.optString("plugin")
                val pluginOpts = outbound.optString("plugin_opts")
                val pluginResult = if (plugin.isNotBlank()) {
                    // plugin_opts is split on ';', and a part with no '=' maps to "true". For
                    // example, "obfs=http;obfs-host=a.com;tls" gives {obfs=http, obfs-host=a.com,
                    // tls=true}. When a key repeats, the last value wins.
                    val o = pluginOpts.split(';').mapNotNull {
                        it.trim().takeIf { s -> s.isNotEmpty() }?.let { s ->
                            s.substringBefore('=') to s.substringAfter('=', "true")
                        }
                    }.toMap()
                    // An unrecognised plugin name yields null, so the node gets neither plugin nor
                    // plugin-opts.
                    when (plugin) {
                        "obfs", "obfs-local", "simple-obfs" -> {
                            val opts = JSONObject()
                            (o["obfs"] ?: o["mode"])?.let { opts.put("mode", it) }
                            (o["obfs-host"] ?: o["host"])?.let { opts.put("host", it) }
                            "obfs" to opts
                        }
                        "v2ray-plugin" -> {
                            val opts = JSONObject()
                            // When no mode option is given, the mode defaults to "websocket".
                            opts.put("mode", o["mode"] ?: "websocket")
                            // The tls option is enabled if the key is present at all, whatever its
                            // value.
                            if (o.containsKey("tls")) opts.put("tls", true)
                            o["host"]?.let { opts.put("host", it) }
                            o["path"]?.let { opts.put("path", it) }
                            // For mux, only "true" or "1" count as enabled; any other value writes
                            // false.
                            o["mux"]?.let { opts.put("mux", it == "true" || it == "1") }
                            "v2ray-plugin" to opts
                        }
                        else -> null
                    }
                } else null
                if (pluginResult != null) {
                    val (tag, opts) = pluginResult
                    node.put("plugin", tag)
                    node.put("plugin-opts", opts)
                }
            }

            "hysteria2", "hy2" -> {
                copyString(outbound, node, "password", "password")
                outbound.optJSONObject("obfs")?.let { obfs ->
                    obfs.optString("type").takeIf { it.isNotBlank() }?.let { node.put("obfs", it) }
                    obfs.optString("password").takeIf { it.isNotBlank() }?.let { node.put("obfs-password", it) }
                }
                // Bandwidth is written only when positive, as a string with units, so up_mbps 100
                // becomes "100 Mbps".
                val up = outbound.optInt("up_mbps", 0)
                if (up > 0) node.put("up", "$up Mbps")
                val down = outbound.optInt("down_mbps", 0)
                if (down > 0) node.put("down", "$down Mbps")
                // Port ranges use ':' in the input and '-' in the output, joined by commas. For
                // example, ["20000:30000","443"] becomes "20000-30000,443". Blank entries are
                // dropped.
                val ports = outbound.optJSONArray("server_ports")
                if (ports != null) {
                    val list = (0 until ports.length()).mapNotNull {
                        ports.optString(it).takeIf { s -> s.isNotBlank() }?.replace(':', '-')
                    }
                    if (list.isNotEmpty()) node.put("ports", list.joinToString(","))
                }
                copyString(outbound, node, "hop_interval", "hop-interval")
            }

            "hysteria" -> {
                // For both up and down, an explicit string value is preferred. Otherwise a
                // positive up_mbps or down_mbps is formatted, for example 50 becomes "50 Mbps".
                // With neither, the key is omitted.
                copyString(outbound, node, "auth_str", "auth-str")
                copyString(outbound, node, "auth", "auth")
                copyString(outbound, node, "obfs", "obfs")
                (outbound.optString("up").takeIf { it.isNotBlank() }
                    ?: outbound.optInt("up_mbps", 0).takeIf { it > 0 }?.let { "$it Mbps" })
                    ?.let { node.put("up", it) }
                (outbound.optString("down").takeIf { it.isNotBlank() }
                    ?: outbound.optInt("down_mbps", 0).takeIf { it > 0 }?.let { "$it Mbps" })
                    ?.let { node.put("down", it) }
                // Receive windows are read as longs and written only when positive.
                outbound.optLong("recv_window_conn", 0).takeIf { it > 0 }?.let { node.put("recv-window-conn", it) }
                outbound.optLong("recv_window", 0).takeIf { it > 0 }?.let { node.put("recv-window", it) }
                if (outbound.optBoolean("disable_mtu_discovery", false)) node.put("disable-mtu-discovery", true)
            }

            "tuic" -> {
                copyString(outbound, node, "uuid", "uuid")
                copyString(outbound, node, "password", "password")
                copyString(outbound, node, "congestion_control", "congestion-controller")
                copyString(outbound, node, "udp_relay_mode", "udp-relay-mode")
                if (outbound.optBoolean("zero_rtt_handshake", false)) node.put("reduce-rtt", true)
                if (outbound.optBoolean("udp_over_stream", false)) node.put("udp-over-stream", true)
                copyString(outbound, node, "heartbeat", "heartbeat-interval")
            }

            "anytls" -> {
                copyString(outbound, node, "password", "password")
                copyString(outbound, node, "idle_session_check_interval", "idle-session-check-interval")
                copyString(outbound, node, "idle_session_timeout", "idle-session-timeout")
            }

            "wireguard" -> {
                copyString(outbound, node, "private_key", "private-key")
                copyString(outbound, node, "peer_public_key", "public-key")
                copyString(outbound, node, "pre_shared_key", "pre-shared-key")
                // An mtu of zero or less is omitted from the node.
                val mtu = outbound.optInt("mtu", 0)
                if (mtu > 0) node.put("mtu", mtu)
                val reserved = outbound.optJSONArray("reserved")
                if (reserved != null) node.put("reserved", reserved)
                val addrs = outbound.optJSONArray("local_address")
                if (addrs != null) {
                    for (i in 0 until addrs.length()) {
                        val addr = addrs.optString(i).substringBefore('/')
                        if (addr.isBlank()) continue
                        if (addr.contains(':')) {
                            if (!node.has("ipv6")) node.put("ipv6", addr)
                        } else {
                            if (!node.has("ip")) node.put("ip", addr)
                        }
                    }
                }
                // Every wireguard node gets udp enabled, whatever the input says.
                node.put("udp", true)
            }

            "http" -> {
                copyString(outbound, node, "username", "username")
                copyString(outbound, node, "password", "password")
                outbound.optJSONObject("headers")?.let { node.put("headers", it) }
            }

            "socks" -> {
                copyString(outbound, node, "username", "username")
                copyString(outbound, node, "password", "password")
            }
        }

        val tls = outbound.optJSONObject("tls")
        // The block is skipped entirely unless tls.enabled is true, so a tls object with enabled
        // false or missing adds nothing.
        if (tls != null && tls.optBoolean("enabled", false)) {
            // For these types no tls flag is written, but SNI, ALPN, fingerprint and reality
            // options are still copied. Because trojan is excluded here, the http transport below
            // checks for trojan by name.
            if (type != "hysteria2" && type != "hy2" && type != "hysteria" && type != "tuic" && type != "anytls" && type != "trojan") {
                node.put("tls", true)
            }
            // The same server name is written under both sni and servername.
            tls.optString("server_name").takeIf { it.isNotBlank() }?.let {
                node.put("sni", it)
                node.put("servername", it)
            }
            if (tls.optBoolean("insecure", false)) node.put("skip-cert-verify", true)
            tls.optJSONArray("alpn")?.let { node.put("alpn", it) }
            tls.optJSONObject("utls")?.let { utls ->
                if (utls.optBoolean("enabled", false)) {
                    // When utls is enabled but the fingerprint is blank, the fingerprint defaults
                    // to "chrome".
                    node.put("client-fingerprint", utls.optString("fingerprint").ifBlank { "chrome" })
                }
            }
            tls.optJSONObject("reality")?.let { reality ->
                if (reality.optBoolean("enabled", false)) {
                    val opts = JSONObject()
                    // public-key is always written when reality is enabled, even as an empty
                    // string, while short-id is optional.
                    opts.put("public-key", reality.optString("public_key"))
                    reality.optString("short_id").takeIf { it.isNotBlank() }?.let { opts.put("short-id", it) }
                    node.put("reality-opts", opts)
                }
            }
        }

        val transport = outbound.optJSONObject("transport")
        if (transport != null) {
            // A transport type other than ws, httpupgrade, grpc or http adds nothing and leaves
            // network unset.
            when (transport.optString("type").lowercase()) {
                "ws" -> {
                    node.put("network", "ws")
                    val opts = JSONObject()
                    transport.optString("path").takeIf { it.isNotBlank() }?.let { opts.put("path", it) }
                    transport.optJSONObject("headers")?.let { opts.put("headers", flattenHeaders(it)) }
                    // max-early-data is written only when positive.
                    val med = transport.optInt("max_early_data", 0)
                    if (med > 0) opts.put("max-early-data", med)
                    transport.optString("early_data_header_name").takeIf { it.isNotBlank() }?.let { opts.put("early-data-header-name", it) }
                    node.put("ws-opts", opts)
                }

                "httpupgrade" -> {
                    // httpupgrade is expressed as ws with the v2ray-http-upgrade flag. A non-blank
                    // host is merged into the headers as Host and replaces any Host taken from the
                    // headers object.
                    node.put("network", "ws")
                    val opts = JSONObject()
                    transport.optString("path").takeIf { it.isNotBlank() }?.let { opts.put("path", it) }
                    val headers = transport.optJSONObject("headers")?.let { flattenHeaders(it) } ?: JSONObject()
                    transport.optString("host").takeIf { it.isNotBlank() }?.let { headers.put("Host", it) }
                    if (headers.length() > 0) opts.put("headers", headers)
                    opts.put("v2ray-http-upgrade", true)
                    node.put("ws-opts", opts)
                }

                "grpc" -> {
                    node.put("network", "grpc")
                    val opts = JSONObject()
                    // The service name is written even when it is empty.
                    opts.put("grpc-service-name", transport.optString("service_name"))
                    node.put("grpc-opts", opts)
                }

                "http" -> {
                    val host = transport.optJSONArray("host")
                    // This depends on the TLS stage having run first. It chooses h2 when the tls
                    // flag was set, or when the type is trojan, which never gets that flag.
                    val useH2 = (node.optBoolean("tls", false) || type == "trojan")
                    if (useH2) {
                        node.put("network", "h2")
                        val opts = JSONObject()
                        host?.let { opts.put("host", it) }
                        transport.optString("path").takeIf { it.isNotBlank() }?.let { opts.put("path", it) }
                        node.put("h2-opts", opts)
                    } else {
                        node.put("network", "http")
                        val opts = JSONObject()
                        transport.optString("method").takeIf { it.isNotBlank() }?.let { opts.put("method", it) }
                        // In the plain http form, path is wrapped in a one-element array, and the
                        // whole host array becomes the Host header value.
                        transport.optString("path").takeIf { it.isNotBlank() }?.let { opts.put("path", JSONArray().put(it)) }
                        if (host != null) opts.put("headers", JSONObject().put("Host", host))
                        node.put("http-opts", opts)
                    }
                }
            }
        }

        return node
    }

    /**
     * Missing or blank source values are skipped, so the node never receives empty strings through
     * this helper.
     */
    private fun copyString(src: JSONObject, dst: JSONObject, key: String, dstKey: String) {
        src.optString(key).takeIf { it.isNotBlank() }?.let { dst.put(dstKey, it) }
    }

    /**
     * Reduces each header to a single string. An array keeps only its first element, and the key
     * is dropped if that element is blank, so {"Host":["a.com","b.com"]} becomes {"Host":"a.com"}.
     * Any other value is converted with toString.
     */
    fun flattenHeaders(headers: JSONObject): JSONObject {
        val out = JSONObject()
        val keys = headers.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = headers.opt(key)
            when (value) {
                is JSONArray -> value.optString(0)?.takeIf { it.isNotBlank() }?.let { out.put(key, it) }
                else -> value?.let { out.put(key, it.toString()) }
            }
        }
        return out
    }
}
