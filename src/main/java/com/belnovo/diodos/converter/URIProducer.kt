/*
 * Writes nodes out in the share-link family of formats. produce turns a whole list into one text:
 * plain share links one per line (URI), or that text Base64-encoded for subscription clients
 * (BASE64, SHADOWROCKET, V2RAY; V2RAY keeps only the protocols v2rayN reads). Each share link comes
 * from the per-node body in SharedFunction (kind 24). The companion holds the single-node forms
 * the config generators use: a Quantumult X server line, a Surge proxy line and a sing-box outbound,
 * each null for a node that format cannot carry, plus the VLESS and WireGuard link builders.
 */
package com.belnovo.diodos.converter

import android.util.Base64
import androidx.transition.PathMotionMerged
import com.belnovo.diodos.SharedFunction
import java.net.URLEncoder
import org.json.JSONObject

/**
 * produce runs a fixed pipeline: it optionally filters by protocol, builds one share link per
 * node, drops nodes whose link throws, and joins the links with newlines. Every mode except URI
 * then Base64-encodes the result. The mode is fixed at construction, so one instance always writes
 * one format.
 */
class URIProducer(val mode: Mode) : Producer {

    /**
     * Only V2RAY filters nodes, and only URI skips Base64. BASE64 and SHADOWROCKET therefore
     * produce identical text here.
     */
    enum class Mode { URI, BASE64, V2RAY, SHADOWROCKET }

    /**
     * The R8-merged form: the number is the mode's ordinal, and anything else means URI.
     */
    constructor(classId: Int) : this(Mode.entries.getOrElse(classId) { Mode.URI })

    /**
     * An empty list gives an empty string in every mode, because Base64 of no bytes is also empty.
     * The joined text has no trailing newline.
     */
    override fun produce(proxies: List<Proxy>): String {
        // The filter compares the node's type string against V2RAY_TYPES, so any type not in that
        // set is silently left out of a V2RAY subscription.
        val kept = if (mode == Mode.V2RAY) proxies.filter { it.type in V2RAY_TYPES } else proxies
        val lines = kept.mapNotNull { proxy ->
            try {
                // A node whose link cannot be built is skipped, so one bad node does not fail the
                // whole list.
                shareLink(proxy)
            } catch (e: Exception) {
                null
            }
        }
        val text = lines.joinToString("\n")
        // NO_WRAP keeps the encoded subscription on a single line.
        return if (mode == Mode.URI) text
        else Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    }

    /**
     * The members below are stateless and work on one node at a time. The three format converters
     * return null for a node they cannot express, and the callers are expected to skip those
     * nodes.
     */
    companion object {
        /** The node types v2rayN imports from a subscription. */
        private val V2RAY_TYPES = setOf("ss", "vmess", "vless", "trojan", "hysteria2", "tuic", "wireguard", "socks5")

        /**
         * URLEncoder uses form encoding, so a space becomes "+" and a comma becomes "%2C". The
         * fragment name uses PathMotionMerged.encodeUriComponent instead.
         */
        private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

        /** The node's share link, e.g. "trojan://pass@host:443?security=tls&sni=a.b#name". */
        @JvmStatic
        fun shareLink(proxy: Proxy): String = SharedFunction(24, null).invoke(proxy) as String

        /** URL-safe Base64 without padding or line breaks, as SSR links use. */
        @JvmStatic
        fun base64UrlNoPad(s: String): String =
            Base64.encodeToString(s.toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

        /**
         * vless://uuid@host:port?query#name. security is reality when REALITY options are set, tls
         * when TLS is on, else none; transport settings follow the network.
         */
        @JvmStatic
        fun generateVLESSUri(proxy: Proxy.VLESS): String {
            // Each entry is "key=value", and the query keeps exactly the order in which entries
            // are added below.
            val p = ArrayList<String>()
            p.add("encryption=" + enc(proxy.encryption ?: "none"))
            // REALITY wins over the tls flag: a node with both gets security=reality.
            val security = when {
                proxy.reality != null -> "reality"
                proxy.tls -> "tls"
                else -> "none"
            }
            p.add("security=$security")
            proxy.flow?.let { p.add("flow=" + enc(it)) }
            proxy.sni?.let { p.add("sni=" + enc(it)) }
            // The ALPN list is joined before encoding, so ["h2","http/1.1"] becomes
            // alpn=h2%2Chttp%2F1.1.
            if (proxy.alpn?.isNotEmpty() == true) p.add("alpn=" + enc(proxy.alpn.joinToString(",")))
            proxy.clientFingerprint?.let { p.add("fp=" + enc(it)) }
            proxy.tlsFingerprint?.let { p.add("pcs=" + enc(it)) }
            // Each REALITY key is added only when that value is present.
            proxy.reality?.let { r ->
                r.publicKey?.let { p.add("pbk=" + enc(it)) }
                r.shortId?.let { p.add("sid=" + enc(it)) }
                r.spiderX?.let { p.add("spx=" + enc(it)) }
            }
            // The network name goes in unencoded. Networks not matched below, such as tcp, add no
            // transport keys.
            p.add("type=" + proxy.network)
            when (proxy.network) {
                "ws" -> {
                    proxy.wsOpts?.headers?.get("Host")?.let { p.add("host=" + enc(it)) }
                    proxy.wsOpts?.path?.let { p.add("path=" + enc(it)) }
                }
                "grpc" -> proxy.grpcOpts?.serviceName?.let { p.add("serviceName=" + enc(it)) }
                "h2" -> {
                    // An empty h2 host list is skipped, and a non-empty one is comma-joined into a
                    // single host value.
                    proxy.h2Opts?.host?.takeIf { it.isNotEmpty() }?.let { p.add("host=" + enc(it.joinToString(","))) }
                    proxy.h2Opts?.path?.let { p.add("path=" + enc(it)) }
                }
                "http" -> {
                    // Only the first Host header value and the first path of an http transport are
                    // kept.
                    proxy.httpOpts?.headers?.get("Host")?.firstOrNull()?.let { p.add("host=" + enc(it)) }
                    proxy.httpOpts?.path?.firstOrNull()?.let { p.add("path=" + enc(it)) }
                }
                "xhttp" -> {
                    proxy.xhttpOpts?.host?.let { p.add("host=" + enc(it)) }
                    proxy.xhttpOpts?.path?.let { p.add("path=" + enc(it)) }
                    proxy.xhttpOpts?.mode?.let { p.add("mode=" + enc(it)) }
                }
            }
            proxy.packetEncoding?.let { p.add("packetEncoding=" + enc(it)) }
            // Only an explicit true adds allowInsecure=1; false and null add nothing.
            if (proxy.skipCertVerify == true) p.add("allowInsecure=1")
            val tag = PathMotionMerged.encodeUriComponent(proxy.name)
            // With TLS on, no optional fields and network tcp, the query is
            // "encryption=none&security=tls&type=tcp".
            return "vless://${enc(proxy.uuid)}@${PathMotionMerged.uriHost(proxy.server)}:${proxy.port}?${p.joinToString("&")}#$tag"
        }

        /**
         * wireguard://privateKey@host:port?publickey=..&address=..#name, with the keys URL-encoded
         * since Base64 keys may hold + and /.
         */
        @JvmStatic
        fun generateWireGuardUri(proxy: Proxy.WireGuard): String {
            // publicKey is preferred over peerPublicKey, and the key is omitted when neither is
            // set.
            val p = ArrayList<String>()
            (proxy.publicKey ?: proxy.peerPublicKey)?.let { p.add("publickey=" + enc(it)) }
            proxy.presharedKey?.let { p.add("presharedkey=" + enc(it)) }
            val addresses = listOfNotNull(
                proxy.ip?.let { if (it.contains('/')) it else "$it/32" },
                proxy.ipv6?.let { if (it.contains('/')) it else "$it/128" },
            )
            if (addresses.isNotEmpty()) p.add("address=" + enc(addresses.joinToString(",")))
            // The MTU is a number, so it needs no encoding.
            proxy.mtu?.let { p.add("mtu=$it") }
            // Empty reserved and dns lists are treated like missing ones.
            proxy.reserved?.takeIf { it.isNotEmpty() }?.let { p.add("reserved=" + enc(it.joinToString(","))) }
            proxy.dns?.takeIf { it.isNotEmpty() }?.let { p.add("dns=" + enc(it.joinToString(","))) }
            // With no parameters at all, the link has no "?" and goes straight from the port to
            // "#".
            val q = if (p.isNotEmpty()) "?" + p.joinToString("&") else ""
            val tag = PathMotionMerged.encodeUriComponent(proxy.name)
            return "wireguard://${enc(proxy.privateKey)}@${PathMotionMerged.uriHost(proxy.server)}:${proxy.port}$q#$tag"
        }

        // ─── Quantumult X ───────────────────────────────────

        /**
         * One [server_local] line, e.g. "shadowsocks=host:443, method=aes-128-gcm,
         * password=p, tag=name"; null for protocols Quantumult X has no line for.
         */
        @JvmStatic
        fun convert(proxy: Proxy): String? {
            // The parts are joined with ", " in insertion order. The type and host:port come first
            // and the tag is always last.
            val parts = ArrayList<String>()
            // The server is written as it is here, with no bracketing or encoding, unlike in the
            // share links.
            val hostPort = "${proxy.server}:${proxy.port}"
            when (proxy) {
                is Proxy.Shadowsocks -> {
                    parts.add("shadowsocks=$hostPort")
                    parts.add("method=${proxy.cipher}")
                    parts.add("password=${proxy.password}")
                    // For SSR the plugin field holds the obfs name, falling back to "plain".
                    if (proxy.ssrProtocol != null) {
                        parts.add("ssr-protocol=${proxy.ssrProtocol}")
                        proxy.ssrProtocolParam?.let { parts.add("ssr-protocol-param=$it") }
                        parts.add("obfs=${proxy.plugin ?: "plain"}")
                        proxy.ssrObfsParam?.let { parts.add("obfs-host=$it") }
                    } else if (proxy.plugin != null) {
                        // Any plugin other than the obfs family and v2ray-plugin makes the whole
                        // node unrepresentable, so null is returned.
                        val opts = proxy.pluginOpts
                        when (proxy.plugin) {
                            "obfs", "obfs-local", "simple-obfs" -> {
                                // The obfs mode defaults to http when no options are set.
                                parts.add("obfs=${opts?.mode ?: "http"}")
                                opts?.host?.let { parts.add("obfs-host=$it") }
                                opts?.path?.let { parts.add("obfs-uri=$it") }
                            }
                            "v2ray-plugin" -> {
                                // v2ray-plugin maps to websocket obfs, which becomes wss only when
                                // its options have tls set to true.
                                parts.add("obfs=" + if (opts?.tls == true) "wss" else "ws")
                                opts?.host?.let { parts.add("obfs-host=$it") }
                                opts?.path?.let { parts.add("obfs-uri=$it") }
                            }
                            else -> return null
                        }
                    }
                }
                is Proxy.VMess -> {
                    parts.add("vmess=$hostPort")
                    // Only three ciphers pass through; anything else, such as "auto", is written
                    // as chacha20-poly1305.
                    val method = proxy.cipher.takeIf { it in listOf("chacha20-poly1305", "aes-128-gcm", "none") } ?: "chacha20-poly1305"
                    parts.add("method=$method")
                    parts.add("password=${proxy.uuid}")
                    // A transport the line cannot carry discards the parts built so far and drops
                    // the node.
                    if (!qxTransport(parts, proxy.network, proxy.tls, proxy.wsOpts, proxy.sni)) return null
                    // alterId 0 marks AEAD; any other value leaves the key out.
                    if (proxy.alterId == 0) parts.add("aead=true")
                }
                is Proxy.VLESS -> {
                    // xhttp is rejected before anything is added.
                    if (proxy.network == "xhttp") return null
                    parts.add("vless=$hostPort")
                    parts.add("method=none")
                    parts.add("password=${proxy.uuid}")
                    // REALITY counts as TLS when choosing between ws and wss or adding over-tls.
                    if (!qxTransport(parts, proxy.network, proxy.tls || proxy.reality != null, proxy.wsOpts, proxy.sni)) return null
                    proxy.reality?.let { r ->
                        r.publicKey?.let { parts.add("reality-base64-pubkey=$it") }
                        r.shortId?.let { parts.add("reality-hex-shortid=$it") }
                    }
                    proxy.flow?.let { parts.add("vless-flow=$it") }
                }
                is Proxy.Trojan -> {
                    // Trojan over REALITY has no line form here.
                    if (proxy.reality != null) return null
                    parts.add("trojan=$hostPort")
                    parts.add("password=${proxy.password}")
                    // Websocket Trojan is always wss, and the path defaults to "/".
                    if (proxy.network == "ws") {
                        parts.add("obfs=wss")
                        proxy.wsOpts?.headers?.get("Host")?.let { parts.add("obfs-host=$it") }
                        parts.add("obfs-uri=${proxy.wsOpts?.path ?: "/"}")
                    } else if (proxy.network == null || proxy.network == "tcp") {
                        // A missing network is treated as tcp; grpc, h2 and any other network drop
                        // the node.
                        parts.add("over-tls=true")
                    } else {
                        return null
                    }
                    proxy.sni?.let { parts.add("tls-host=$it") }
                }
                is Proxy.Http -> {
                    parts.add("http=$hostPort")
                    proxy.username?.let { parts.add("username=$it") }
                    proxy.password?.let { parts.add("password=$it") }
                    if (proxy.tls) parts.add("over-tls=true")
                    proxy.sni?.let { parts.add("tls-host=$it") }
                }
                is Proxy.Socks5 -> {
                    parts.add("socks5=$hostPort")
                    proxy.username?.let { parts.add("username=$it") }
                    proxy.password?.let { parts.add("password=$it") }
                    if (proxy.tls) parts.add("over-tls=true")
                    proxy.sni?.let { parts.add("tls-host=$it") }
                }
                else -> return null
            }
            // Only these five types have a skip-cert field; Shadowsocks yields null and never gets
            // the key.
            val skip = when (proxy) {
                is Proxy.VMess -> proxy.skipCertVerify
                is Proxy.VLESS -> proxy.skipCertVerify
                is Proxy.Trojan -> proxy.skipCertVerify
                is Proxy.Http -> proxy.skipCertVerify
                is Proxy.Socks5 -> proxy.skipCertVerify
                else -> null
            }
            // Only true is written; false and null both leave the server's verification default in
            // place.
            if (skip == true) parts.add("tls-verification=false")
            // tfo and udp are written whenever they are set, including false, as in
            // "fast-open=false".
            proxy.tfo?.let { parts.add("fast-open=$it") }
            proxy.udp?.let { parts.add("udp-relay=$it") }
            parts.add("tag=${proxy.name}")
            return parts.joinToString(", ")
        }

        /** Adds the obfs keys of a VMess/VLESS line; false for a transport Quantumult X lacks. */
        private fun qxTransport(parts: ArrayList<String>, network: String, tls: Boolean, ws: Proxy.VMess.WsOpts?, sni: String?): Boolean {
            // For ws the obfs is ws or wss with a path defaulting to "/". For tcp, obfs=over-tls
            // is added only with TLS, and plain tcp adds nothing. Any other network returns false,
            // possibly after nothing was added.
            when (network) {
                "ws" -> {
                    parts.add("obfs=" + if (tls) "wss" else "ws")
                    ws?.headers?.get("Host")?.let { parts.add("obfs-host=$it") }
                    parts.add("obfs-uri=${ws?.path ?: "/"}")
                }
                "tcp" -> if (tls) parts.add("obfs=over-tls")
                else -> return false
            }
            // tls-host is written only when TLS is on, even if an SNI is set.
            if (tls) sni?.let { parts.add("tls-host=$it") }
            return true
        }

        // ─── Surge ──────────────────────────────────────────

        /**
         * One [Proxy] line, e.g. "name = trojan, host, 443, password=p, sni=a.b"; null for
         * protocols Surge has no line for. A Shadowsocks node carrying the snell markers of
         * SurgeParser is written back as snell.
         */
        @JvmStatic
        fun convertToSurgeFormat(proxy: Proxy): String? {
            // The result reads "name = type, server, port, key=value, ...". head must run first
            // because it supplies the first three parts.
            val parts = ArrayList<String>()
            val head = { type: String -> parts.add("${proxy.name} = $type"); parts.add(proxy.server); parts.add(proxy.port.toString()) }
            when (proxy) {
                is Proxy.Shadowsocks -> {
                    // SSR nodes have no line form.
                    if (proxy.ssrProtocol != null) return null
                    val extra = proxy.pluginOpts?.extra
                    // The _snell_version entry in the plugin options' extra map is what turns a
                    // Shadowsocks node back into a snell line.
                    val snellVersion = extra?.get("_snell_version")
                    if (snellVersion != null) {
                        head("snell")
                        // The PSK comes from the _snell_psk extra entry when present, else from
                        // the node's password.
                        parts.add("psk=${extra["_snell_psk"] ?: proxy.password}")
                        parts.add("version=$snellVersion")
                        proxy.pluginOpts?.mode?.let { parts.add("obfs=$it") }
                        proxy.pluginOpts?.host?.let { parts.add("obfs-host=$it") }
                    } else {
                        head("ss")
                        parts.add("encrypt-method=${proxy.cipher}")
                        parts.add("password=${proxy.password}")
                        // Without a plugin no obfs keys are added. The obfs family is carried,
                        // while v2ray-plugin and any other plugin drop the node.
                        when (proxy.plugin) {
                            null -> {}
                            "obfs", "obfs-local", "simple-obfs" -> {
                                parts.add("obfs=${proxy.pluginOpts?.mode ?: "http"}")
                                proxy.pluginOpts?.host?.let { parts.add("obfs-host=$it") }
                                proxy.pluginOpts?.path?.let { parts.add("obfs-uri=$it") }
                            }
                            else -> return null
                        }
                        // udp-over-tcp is written whenever it is set, including false.
                        proxy.udpOverTcp?.let { parts.add("udp-over-tcp=$it") }
                    }
                }
                is Proxy.VMess -> {
                    head("vmess")
                    parts.add("username=${proxy.uuid}")
                    // A non-ws, non-tcp transport drops the node even though the head has already
                    // been written, because the parts are discarded.
                    if (!surgeTransport(parts, proxy.network, proxy.wsOpts)) return null
                    if (proxy.tls) parts.add("tls=true")
                    proxy.sni?.let { parts.add("sni=$it") }
                    // alterId 0 adds vmess-aead=true; other values add nothing.
                    if (proxy.alterId == 0) parts.add("vmess-aead=true")
                    if (proxy.skipCertVerify == true) parts.add("skip-cert-verify=true")
                }
                is Proxy.Trojan -> {
                    if (proxy.reality != null) return null
                    head("trojan")
                    parts.add("password=${proxy.password}")
                    // A Trojan node without a network counts as tcp.
                    if (!surgeTransport(parts, proxy.network ?: "tcp", proxy.wsOpts)) return null
                    proxy.sni?.let { parts.add("sni=$it") }
                    if (proxy.skipCertVerify == true) parts.add("skip-cert-verify=true")
                }
                is Proxy.Http -> {
                    // The TLS flag picks the type name, https or http, instead of adding a tls
                    // key.
                    head(if (proxy.tls) "https" else "http")
                    proxy.username?.let { parts.add("username=$it") }
                    proxy.password?.let { parts.add("password=$it") }
                    proxy.sni?.let { parts.add("sni=$it") }
                    if (proxy.skipCertVerify == true) parts.add("skip-cert-verify=true")
                }
                is Proxy.Socks5 -> {
                    // Likewise, TLS SOCKS5 uses the socks5-tls type name.
                    head(if (proxy.tls) "socks5-tls" else "socks5")
                    proxy.username?.let { parts.add("username=$it") }
                    proxy.password?.let { parts.add("password=$it") }
                    proxy.sni?.let { parts.add("sni=$it") }
                    if (proxy.skipCertVerify == true) parts.add("skip-cert-verify=true")
                }
                is Proxy.Hysteria2 -> {
                    head("hysteria2")
                    parts.add("password=${proxy.password}")
                    proxy.sni?.let { parts.add("sni=$it") }
                    // Only the digits of the bandwidth are kept: "100 Mbps" gives 100. Text
                    // without digits leaves the key out.
                    proxy.down?.filter { it.isDigit() }?.takeIf { it.isNotEmpty() }?.let { parts.add("download-bandwidth=$it") }
                    if (proxy.skipCertVerify == true) parts.add("skip-cert-verify=true")
                }
                is Proxy.TUIC -> {
                    head("tuic-v5")
                    parts.add("password=${proxy.password}")
                    parts.add("uuid=${proxy.uuid}")
                    // An empty ALPN list is skipped; otherwise the values are comma-joined.
                    proxy.alpn?.takeIf { it.isNotEmpty() }?.let { parts.add("alpn=${it.joinToString(",")}") }
                    proxy.sni?.let { parts.add("sni=$it") }
                    if (proxy.skipCertVerify == true) parts.add("skip-cert-verify=true")
                }
                else -> return null
            }
            // These keys come after the type-specific ones and are written whenever they are set,
            // including false.
            proxy.udp?.let { parts.add("udp-relay=$it") }
            proxy.tfo?.let { parts.add("tfo=$it") }
            return parts.joinToString(", ")
        }

        /** Adds ws keys for a websocket node; false for a transport Surge lacks. */
        private fun surgeTransport(parts: ArrayList<String>, network: String, ws: Proxy.VMess.WsOpts?): Boolean {
            // ws adds ws=true and a path defaulting to "/"; tcp adds nothing; any other network
            // returns false.
            when (network) {
                "ws" -> {
                    parts.add("ws=true")
                    parts.add("ws-path=${ws?.path ?: "/"}")
                    // Headers are joined as key:value pairs separated by "|", so {Host: a.b} gives
                    // "ws-headers=Host:a.b".
                    ws?.headers?.takeIf { it.isNotEmpty() }?.let { h ->
                        parts.add("ws-headers=" + h.entries.joinToString("|") { "${it.key}:${it.value}" })
                    }
                }
                "tcp" -> {}
                else -> return false
            }
            return true
        }

        // ─── sing-box ───────────────────────────────────────

        /**
         * The node as a sing-box outbound, blank and empty entries stripped; every node type has
         * one.
         */
        @JvmStatic
        fun convertProxy(proxy: Proxy): JSONObject? {
            // The LinkedHashMap keeps key order in the JSON. Optional fields may be stored as null
            // here, and the map goes through PathMotionMerged.cleanValue before it is turned into
            // JSON.
            val out = LinkedHashMap<String, Any?>()
            out["tag"] = proxy.name
            out["server"] = proxy.server
            out["server_port"] = proxy.port
            when (proxy) {
                is Proxy.Shadowsocks -> {
                    // SSR becomes the shadowsocksr type, with obfs defaulting to "plain".
                    if (proxy.ssrProtocol != null) {
                        out["type"] = "shadowsocksr"
                        out["method"] = proxy.cipher
                        out["password"] = proxy.password
                        out["obfs"] = proxy.plugin ?: "plain"
                        out["obfs_param"] = proxy.ssrObfsParam
                        out["protocol"] = proxy.ssrProtocol
                        out["protocol_param"] = proxy.ssrProtocolParam
                    } else {
                        out["type"] = "shadowsocks"
                        out["method"] = proxy.cipher
                        out["password"] = proxy.password
                        proxy.plugin?.let { plugin ->
                            val opts = proxy.pluginOpts
                            // An unknown plugin adds no plugin keys, but the node itself is kept.
                            when (plugin) {
                                "obfs", "obfs-local", "simple-obfs" -> {
                                    // Every obfs-family name is written as obfs-local, with its
                                    // options joined by ";". For example, mode tls with host a.b
                                    // gives "obfs=tls;obfs-host=a.b"; any path is not carried.
                                    out["plugin"] = "obfs-local"
                                    out["plugin_opts"] = listOfNotNull(
                                        "obfs=${opts?.mode ?: "http"}",
                                        opts?.host?.let { "obfs-host=$it" },
                                    ).joinToString(";")
                                }
                                "v2ray-plugin" -> {
                                    // The mode defaults to websocket, and tls appears as a bare
                                    // flag only when it is true.
                                    out["plugin"] = "v2ray-plugin"
                                    out["plugin_opts"] = listOfNotNull(
                                        "mode=${opts?.mode ?: "websocket"}",
                                        if (opts?.tls == true) "tls" else null,
                                        opts?.host?.let { "host=$it" },
                                        opts?.path?.let { "path=$it" },
                                        opts?.mux?.let { "mux=$it" },
                                    ).joinToString(";")
                                }
                            }
                        }
                        // Only true adds udp_over_tcp.
                        if (proxy.udpOverTcp == true) out["udp_over_tcp"] = true
                    }
                }
                is Proxy.VMess -> {
                    out["type"] = "vmess"
                    out["uuid"] = proxy.uuid
                    out["alter_id"] = proxy.alterId
                    out["security"] = proxy.cipher
                    // See packetEncoding for the order in which the three fields win.
                    out["packet_encoding"] = packetEncoding(proxy.packetEncoding, proxy.xudp, proxy.packetAddr)
                    out["tls"] = tls(proxy.tls, proxy.sni, proxy.skipCertVerify, proxy.alpn, proxy.clientFingerprint, null)
                    out["transport"] = transport(proxy.network, proxy.wsOpts, proxy.grpcOpts, proxy.h2Opts, proxy.httpOpts)
                }
                is Proxy.VLESS -> {
                    out["type"] = "vless"
                    out["uuid"] = proxy.uuid
                    out["flow"] = proxy.flow
                    out["packet_encoding"] = packetEncoding(proxy.packetEncoding, proxy.xudp, proxy.packetAddr)
                    out["tls"] = tls(proxy.tls || proxy.reality != null, proxy.sni, proxy.skipCertVerify, proxy.alpn, proxy.clientFingerprint, proxy.reality)
                    // xhttp returns null even though the other fields are already set, so such
                    // nodes get no outbound.
                    if (proxy.network == "xhttp") return null
                    out["transport"] = transport(proxy.network, proxy.wsOpts, proxy.grpcOpts, proxy.h2Opts, proxy.httpOpts)
                }
                is Proxy.Trojan -> {
                    out["type"] = "trojan"
                    out["password"] = proxy.password
                    // Trojan always has TLS enabled, whatever its tls flag says.
                    out["tls"] = tls(true, proxy.sni, proxy.skipCertVerify, proxy.alpn, proxy.clientFingerprint, proxy.reality)
                    out["transport"] = transport(proxy.network ?: "tcp", proxy.wsOpts, proxy.grpcOpts, proxy.h2Opts, proxy.httpOpts)
                }
                is Proxy.Hysteria2 -> {
                    out["type"] = "hysteria2"
                    out["password"] = proxy.password
                    // Port ranges use ":" instead of "-": "443, 1000-2000" becomes
                    // ["443","1000:2000"].
                    proxy.ports?.let { ports ->
                        out["server_ports"] = ports.split(',').map { it.trim().replace('-', ':') }.filter { it.isNotEmpty() }
                    }
                    // A digits-only interval gets seconds appended, so "30" becomes "30s", while
                    // "30s" is kept as it is.
                    proxy.hopInterval?.let { out["hop_interval"] = if (it.all { c -> c.isDigit() }) "${it}s" else it }
                    mbps(proxy.up)?.let { out["up_mbps"] = it }
                    mbps(proxy.down)?.let { out["down_mbps"] = it }
                    // The obfs password can be null next to the type.
                    proxy.obfs?.let { out["obfs"] = mapOf("type" to it, "password" to proxy.obfsPassword) }
                    out["tls"] = tls(true, proxy.sni, proxy.skipCertVerify, proxy.alpn, null, null)
                }
                is Proxy.Hysteria -> {
                    out["type"] = "hysteria"
                    out["auth_str"] = proxy.authStr
                    out["auth"] = proxy.auth
                    out["obfs"] = proxy.obfs
                    mbps(proxy.up)?.let { out["up_mbps"] = it }
                    mbps(proxy.down)?.let { out["down_mbps"] = it }
                    out["recv_window_conn"] = proxy.recvWindowConn
                    out["recv_window"] = proxy.recvWindow
                    if (proxy.disableMtuDiscovery == true) out["disable_mtu_discovery"] = true
                    out["tls"] = tls(true, proxy.sni, proxy.skipCertVerify, proxy.alpn, null, null)
                }
                is Proxy.TUIC -> {
                    out["type"] = "tuic"
                    out["uuid"] = proxy.uuid
                    out["password"] = proxy.password
                    out["congestion_control"] = proxy.congestionController
                    out["udp_relay_mode"] = proxy.udpRelayMode
                    if (proxy.reduceRtt == true) out["zero_rtt_handshake"] = true
                    if (proxy.udpOverStream == true) out["udp_over_stream"] = true
                    // The heartbeat is written in milliseconds, so 10000 becomes "10000ms".
                    proxy.heartbeatInterval?.let { out["heartbeat"] = "${it}ms" }
                    out["tls"] = tls(true, proxy.sni, proxy.skipCertVerify, proxy.alpn, proxy.clientFingerprint, null)
                }
                is Proxy.WireGuard -> {
                    out["type"] = "wireguard"
                    out["private_key"] = proxy.privateKey
                    // publicKey is preferred over peerPublicKey, as in the WireGuard link.
                    out["peer_public_key"] = proxy.publicKey ?: proxy.peerPublicKey
                    out["pre_shared_key"] = proxy.presharedKey
                    // The address rule is the same as in the WireGuard link: bare IPv4 gets /32
                    // and bare IPv6 gets /128.
                    out["local_address"] = listOfNotNull(
                        proxy.ip?.let { if (it.contains('/')) it else "$it/32" },
                        proxy.ipv6?.let { if (it.contains('/')) it else "$it/128" },
                    )
                    out["mtu"] = proxy.mtu
                    out["reserved"] = proxy.reserved
                }
                is Proxy.AnyTLS -> {
                    out["type"] = "anytls"
                    out["password"] = proxy.password
                    proxy.idleSessionCheckInterval?.let { out["idle_session_check_interval"] = "${it}s" }
                    proxy.idleSessionTimeout?.let { out["idle_session_timeout"] = "${it}s" }
                    out["tls"] = tls(true, proxy.sni, proxy.skipCertVerify, proxy.alpn, proxy.clientFingerprint, null)
                }
                is Proxy.Http -> {
                    out["type"] = "http"
                    out["username"] = proxy.username
                    out["password"] = proxy.password
                    out["headers"] = proxy.headers
                    // HTTP gets a TLS block only when tls is on, and without ALPN.
                    if (proxy.tls) out["tls"] = tls(true, proxy.sni, proxy.skipCertVerify, null, proxy.clientFingerprint, null)
                }
                is Proxy.Socks5 -> {
                    out["type"] = "socks"
                    out["version"] = "5"
                    out["username"] = proxy.username
                    out["password"] = proxy.password
                    // Only udp set to false restricts the outbound to tcp; null and true leave the
                    // network key out.
                    if (proxy.udp == false) out["network"] = "tcp"
                }
            }
            // Only true adds tcp_fast_open.
            if (proxy.tfo == true) out["tcp_fast_open"] = true
            // A cleaned value that is not a map yields null instead of an outbound.
            val cleaned = PathMotionMerged.cleanValue(out) as? Map<*, *> ?: return null
            return PathMotionMerged.toJsonObject(cleaned)
        }

        /** "100 Mbps" or "100" gives 100; text without digits gives null. */
        private fun mbps(value: String?): Int? = value?.filter { it.isDigit() }?.toIntOrNull()

        /**
         * An explicit encoding wins, then xudp, then packetaddr. For example, null, false and true
         * give "packetaddr".
         */
        private fun packetEncoding(explicit: String?, xudp: Boolean?, packetAddr: Boolean?): String? = when {
            explicit != null -> explicit
            xudp == true -> "xudp"
            packetAddr == true -> "packetaddr"
            else -> null
        }

        private fun tls(
            enabled: Boolean,
            sni: String?,
            insecure: Boolean?,
            alpn: List<String>?,
            fingerprint: String?,
            reality: Proxy.VLESS.RealityOpts?,
        ): Map<String, Any?>? {
            // A disabled TLS gives null, so the tls key holds null before cleanup.
            if (!enabled) return null
            val tls = LinkedHashMap<String, Any?>()
            tls["enabled"] = true
            tls["server_name"] = sni
            if (insecure == true) tls["insecure"] = true
            tls["alpn"] = alpn
            // REALITY needs a uTLS fingerprint, so chrome is used when none is given; without
            // REALITY, no fingerprint means no utls block.
            val fp = fingerprint ?: if (reality != null) "chrome" else null
            fp?.let { tls["utls"] = mapOf("enabled" to true, "fingerprint" to it) }
            reality?.let { tls["reality"] = mapOf("enabled" to true, "public_key" to it.publicKey, "short_id" to it.shortId) }
            return tls
        }

        /**
         * Networks other than ws, grpc, h2 and http, tcp included, give null and so no transport
         * block.
         */
        private fun transport(
            network: String,
            ws: Proxy.VMess.WsOpts?,
            grpc: Proxy.VMess.GrpcOpts?,
            h2: Proxy.VMess.H2Opts?,
            http: Proxy.VMess.HttpOpts?,
        ): Map<String, Any?>? = when (network) {
            "ws" -> if (ws?.v2rayHttpUpgrade == true) {
                // An HTTP-upgrade websocket keeps only the path and the Host header.
                mapOf("type" to "httpupgrade", "path" to ws.path, "host" to ws.headers?.get("Host"))
            } else {
                // A plain websocket carries the whole header map and the early-data settings.
                mapOf(
                    "type" to "ws",
                    "path" to ws?.path,
                    "headers" to ws?.headers,
                    "max_early_data" to ws?.maxEarlyData,
                    "early_data_header_name" to ws?.earlyDataHeaderName,
                )
            }
            "grpc" -> mapOf("type" to "grpc", "service_name" to grpc?.serviceName)
            "h2" -> mapOf("type" to "http", "host" to h2?.host, "path" to h2?.path)
            "http" -> mapOf(
                "type" to "http",
                "method" to http?.method,
                "path" to http?.path?.firstOrNull(),
                "host" to http?.headers?.get("Host"),
            )
            else -> null
        }
    }
}
