/*
 * Converts one Surge/Surfboard-style proxy line of the form `name = type, server, port, key=value,
 * ...` into a Proxy object. test is a quick check that the first field after '=' names a supported
 * type. parse does the full conversion: it strips a trailing `//` comment, splits the body on
 * top-level commas, reads name, type, server and port, and collects the remaining fields into a
 * map with lowercase keys. It then picks a branch by type to build a VMess, Trojan, Shadowsocks,
 * Socks5 or Http value, and snell lines come out as Shadowsocks. The companion helpers keep no
 * state and are shared by both entry points.
 */
package com.belnovo.diodos.converter

class SurgeParser : Parser {
    override fun getName(): String = "Surge/Surfboard Parser"

    /**
     * Matched against the lowercased first field in both test and parse; "custom" is later
     * resolved to one of the other types.
     */
    val supportedTypes = setOf(
        "ss", "shadowsocks", "vmess", "trojan",
        "socks", "socks5", "http", "https", "snell", "custom"
    )

    /**
     * Returns true only when the comment-free line has both '=' and ',' and its first field is
     * supported, e.g. "A = trojan, h, 443" gives true and "A = wireguard, h, 1" gives false.
     * Server and port are not checked here, so parse may still return null for a line this
     * accepts.
     */
    override fun test(line: String): Boolean {
        val cleanLine = stripInlineComment(line).trim()
        if (!cleanLine.contains("=") || !cleanLine.contains(",")) return false

        val components = splitComponents(cleanLine.substringAfter("=", ""))
        val firstField = components.firstOrNull()?.lowercase() ?: return false
        return firstField in supportedTypes
    }

    /**
     * Returns null on an empty line, a missing '=', an empty name, fewer than three fields, an
     * unknown type or a non-numeric port. It also returns null when a value a branch requires is
     * missing, such as the uuid for vmess, the password for trojan or the method for ss.
     */
    override fun parse(line: String): Proxy? {
        val cleanLine = stripInlineComment(line).trim()
        if (cleanLine.isEmpty()) return null

        // Only the first '=' separates the name from the body, so any '=' inside a parameter stays
        // in the body.
        val eqIdx = cleanLine.indexOf('=')
        if (eqIdx == -1) return null

        val remarks = cleanLine.substring(0, eqIdx).trim()
        if (remarks.isEmpty()) return null

        val components = splitComponents(cleanLine.substring(eqIdx + 1))
        // Type, server and port are positional, so "A = ss, host" yields two fields and is
        // rejected.
        if (components.size < 3) return null

        var type = components[0].lowercase()
        if (type !in supportedTypes) return null

        // Quotes are trimmed first, then a bracketed IPv6 literal such as "[::1]" becomes "::1";
        // the brackets are only removed when both are present.
        val server = trimSurgeQuotes(components[1]).let {
            if (it.length >= 2 && it.first() == '[' && it.last() == ']') it.substring(1, it.length - 1) else it
        }
        // Both "443" and "\"443\"" parse; toIntOrNull accepts any Int, so the value is not limited
        // to a port range here.
        val port = trimSurgeQuotes(components[2]).toIntOrNull() ?: return null

        val params = mutableMapOf<String, String>()
        // Index of the first field read as a key=value parameter; custom lines may move it past
        // positional fields.
        var i = 3
        // For custom, up to two '='-free fields after the port are read as method and password.
        // "custom, h, 8388, aes-128-gcm, pw, udp-relay" sets both and starts parameters at 5.
        // "custom, h, 8388, aes-128-gcm, obfs=http" sets only the method and starts at 4.
        if (type == "custom" && components.size > 3 && !components[3].contains('=')) {
            params["encrypt-method"] = trimSurgeQuotes(components[3])
            if (components.size > 4 && !components[4].contains('=')) {
                params["password"] = trimSurgeQuotes(components[4])
                i = 5
            } else {
                i = 4
            }
        }

        // Parse the key=value parameters into lowercase keys
        for (param in components.drop(i)) {
            val trimmedParam = param.trim()
            if (trimmedParam.isEmpty()) continue
            val paramEqIdx = trimmedParam.indexOf('=')
            // A bare flag such as "udp-relay" is stored as "true". A repeated key overwrites the
            // earlier value, so the last occurrence wins.
            if (paramEqIdx == -1) {
                params[trimmedParam.lowercase()] = "true"
            } else {
                // The split is at the first '=', so "path=/a?b=c" gives key "path" and value
                // "/a?b=c".
                val k = trimmedParam.substring(0, paramEqIdx).trim().lowercase()
                val v = trimmedParam.substring(paramEqIdx + 1).trim()
                params[k] = trimSurgeQuotes(v)
            }
        }

        // Resolving custom proxy configurations to known protocols
        if (type == "custom") {
            // "type" is read before "protocol" and matched case-insensitively; when neither names
            // a known protocol, the type is guessed from which keys are present.
            val protoField = params["type"] ?: params["protocol"]
            type = when (protoField?.lowercase()) {
                "vmess" -> "vmess"
                "trojan" -> "trojan"
                "ss", "shadowsocks" -> "ss"
                "socks", "socks5" -> "socks"
                "http" -> "http"
                "https" -> "https"
                "snell" -> "snell"
                else -> when {
                    // The checks run in order, so uuid or username selects vmess even when a
                    // password is also present. Every check after the trojan one resolves to ss,
                    // so a custom line with no other hint ends as Shadowsocks.
                    params.containsKey("uuid") || params.containsKey("username") -> "vmess"
                    params.containsKey("") && params.containsKey("password") && parseBoolean(params["tls"]) == true -> "trojan"
                    params.containsKey("password") -> "ss"
                    params.containsKey("encrypt-method") || params.containsKey("encryption") || params.containsKey("method") -> "ss"
                    else -> "ss"
                }
            }
        }

        return when (type) {
            "vmess" -> {
                // username is read before uuid, so username wins when both are given; a line with
                // neither is rejected.
                val uuid = params["username"] ?: params["uuid"] ?: return null
                // An unparsable alterid falls through to alter-id, e.g. alterid=x, alter-id=2
                // gives 2; if neither parses the value is 0.
                val alterId = params["alterid"]?.toIntOrNull() ?: params["alter-id"]?.toIntOrNull() ?: 0
                val cipher = params["cipher"] ?: params["security"] ?: "auto"

                val typeStr = params[""]?.lowercase()

                // An explicit tls that parseBoolean recognizes wins; the typeStr fallback applies
                // only when tls is absent or unrecognized, such as tls=maybe.
                val tlsExplicit = parseBoolean(params["tls"])
                val tls = tlsExplicit ?: (typeStr == "" || typeStr == "over-tls")

                // The network string decides which of the option objects below is built; each
                // stays null unless netParam matches its transport.
                val netParam = surgeNetwork(params, typeStr)

                // Ws options
                val wsOpts = if (netParam.equals("", ignoreCase = true)) {
                    surgeWsOpts(params)
                } else null

                // H2 options
                val h2Opts = if (netParam.equals("http", ignoreCase = true) || netParam.equals("", ignoreCase = true)) {
                    // http-host is split on spaces with blanks dropped, so "a.com  b.com" gives
                    // [a.com, b.com].
                    Proxy.VMess.H2Opts(
                        host = params["http-host"]?.split(' ')?.map { it.trim() }?.filter { it.isNotEmpty() },
                        path = params["http-path"]
                    )
                } else null

                // gRPC options
                val grpcOpts = if (netParam.equals("", ignoreCase = true)) {
                    val svc = params["grpc-service-name"] ?: params["grpc-servicename"]
                    Proxy.VMess.GrpcOpts(serviceName = svc)
                } else null

                // HTTPUpgrade options
                val httpupgradeOpts = if (netParam.equals("httpupgrade", ignoreCase = true)) {
                    // The http-path value is split on spaces into a list here, while the h2
                    // options keep it as one string.
                    Proxy.VMess.HttpOpts(
                        method = params["http-method"],
                        path = params["http-path"]?.split(' ')?.map { it.trim() }?.filter { it.isNotEmpty() },
                        // Header pairs are `Key:Value`; repeated keys collect multiple values.
                        headers = params["http-headers"]?.let { hStr ->
                            val map = mutableMapOf<String, MutableList<String>>()
                            hStr.split('|').forEach { pair ->
                                val trimmed = pair.trim()
                                if (trimmed.isEmpty()) return@forEach
                                val idx = trimmed.indexOf(':')
                                // An entry with no ':' or with ':' first (idx <= 0) is skipped, so
                                // "Host:a|bad|:x" keeps only Host.
                                if (idx <= 0) return@forEach
                                val hKey = trimmed.substring(0, idx).trim()
                                val hVal = trimmed.substring(idx + 1).trim()
                                if (hKey.isNotEmpty()) map.getOrPut(hKey) { mutableListOf() }.add(hVal)
                            }
                            map
                        }
                    )
                } else null

                val hostValue = params[""] ?: params["servername"] ?: params["host"]
                val skipCert = parseBoolean(params["skip-cert-verify"])
                val fp = params["client-fingerprint"]
                // alpn is split on spaces for vmess, e.g. "h2 http/1.1" gives [h2, http/1.1].
                val alpn = params["alpn"]?.split(' ')?.map { it.trim() }?.filter { it.isNotEmpty() }
                // parseBoolean leaves these null when the key is absent or unrecognized, rather
                // than forcing false.
                val udp = parseBoolean(params["udp-relay"])
                val tfo = parseBoolean(params[""])

                Proxy.VMess(
                    name = remarks, server = server, port = port, uuid = uuid, alterId = alterId, cipher = cipher,
                    tls = tls, sni = hostValue, skipCertVerify = skipCert, network = netParam,
                    wsOpts = wsOpts, h2Opts = h2Opts, grpcOpts = grpcOpts, httpOpts = httpupgradeOpts,
                    clientFingerprint = fp, alpn = alpn, udp = udp, tfo = tfo
                )
            }
            "trojan" -> {
                val password = params["password"] ?: return null
                // A result of "tcp" becomes null, so a plain trojan line without a transport
                // carries no network value.
                val networkParam = surgeNetwork(params, params[""]?.lowercase()).let {
                    if (it == "tcp") null else it
                }
                val wsOpts = if (networkParam == "") surgeWsOpts(params) else null
                val trojanGrpcOpts = if (networkParam == "")
                    Proxy.VMess.GrpcOpts(serviceName = params["grpc-service-name"] ?: params["grpc-servicename"])
                else null
                val sni = params[""] ?: params["servername"] ?: params["host"]
                val skipCertVerify = parseBoolean(params["skip-cert-verify"])
                // Trojan alpn splits on commas; because splitComponents breaks unquoted commas, a
                // list only arrives whole when quoted, e.g. alpn="h2,http/1.1" gives [h2,
                // http/1.1].
                val alpnList = params["alpn"]?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
                val fp = params["client-fingerprint"]
                val udpRelay = parseBoolean(params["udp-relay"])
                val tfo = parseBoolean(params[""])
                Proxy.Trojan(
                    name = remarks, server = server, port = port, password = password,
                    sni = sni, skipCertVerify = skipCertVerify,
                    network = networkParam,
                    wsOpts = wsOpts,
                    grpcOpts = trojanGrpcOpts,
                    alpn = alpnList,
                    clientFingerprint = fp, udp = udpRelay, tfo = tfo
                )
            }
            "ss", "shadowsocks" -> {
                // The method keys are tried in order encrypt-method, encryption, method, and the
                // line is rejected when none is present; a missing password does not reject it.
                val method = params["encrypt-method"] ?: params["encryption"] ?: params["method"] ?: return null
                val password = params["password"] ?: ""
                // When pluginPair returns null, both plugin and pluginOpts are null.
                val (plugin, pluginOpts) = pluginPair(params) ?: Pair(null, null)
                Proxy.Shadowsocks(
                    name = remarks, server = server, port = port, cipher = method, password = password,
                    plugin = plugin, pluginOpts = pluginOpts,
                    udp = parseBoolean(params["udp-relay"]),
                    tfo = parseBoolean(params[""]),
                    udpOverTcp = parseBoolean(params["udp-over-tcp"])
                )
            }
            "snell" -> {
                // version=3 gives 3; when version does not parse, the remaining fallbacks end at
                // 2.
                val snellVersion = params["version"]?.toIntOrNull() ?: params[""]?.toIntOrNull() ?: 2
                val psk = params[""] ?: params["password"] ?: return null
                val obfsMode = params[""]
                val obfsHost = params[""] ?: params["obfs-hostname"]
                // Snell is emitted as Shadowsocks with the fixed cipher aes-128-gcm and a name
                // such as "HK (snell v3)". The version and psk are kept in extra under _snell_
                // keys. The key "udp" (not "udp-relay") is copied as _snell_udp when present. Both
                // PluginOpts branches build the same extra and differ only in mode and host.
                return Proxy.Shadowsocks(
                    name = "$remarks (snell v$snellVersion)",
                    server = server,
                    port = port,
                    cipher = "aes-128-gcm",
                    password = psk,
                    plugin = if (obfsMode != null) "" else null,
                    pluginOpts = if (obfsMode != null) Proxy.Shadowsocks.PluginOpts(
                        mode = obfsMode,
                        host = obfsHost,
                        extra = mutableMapOf<String, Any?>(
                            "_snell_version" to snellVersion,
                            "_snell_psk" to psk
                        ).also { l -> params["udp"]?.let { u -> l["_snell_udp"] = u } }
                    ) else Proxy.Shadowsocks.PluginOpts(
                        extra = mutableMapOf<String, Any?>(
                            "_snell_version" to snellVersion,
                            "_snell_psk" to psk
                        ).also { l -> params["udp"]?.let { u -> l["_snell_udp"] = u } }
                    )
                )
            }
            "socks", "socks5" -> {
                // tls is read first, then https, then defaults to false; tls=maybe with https=on
                // gives true.
                Proxy.Socks5(
                    name = remarks, server = server, port = port,
                    username = params["username"], password = params["password"],
                    tls = parseBoolean(params["tls"]) ?: (parseBoolean(params["https"]) ?: false),
                    sni = params[""] ?: params["servername"],
                    skipCertVerify = parseBoolean(params["skip-cert-verify"]),
                    udp = parseBoolean(params["udp-relay"]),
                    tfo = parseBoolean(params[""])
                )
            }
            "http", "https" -> {
                // The https type forces TLS on; for http, TLS is on only when tls parses to true,
                // so an unrecognized value counts as off.
                Proxy.Http(
                    name = remarks, server = server, port = port,
                    username = params["username"], password = params["password"],
                    tls = if (type == "https") true else parseBoolean(params["tls"]) == true,
                    sni = params[""] ?: params["servername"],
                    skipCertVerify = parseBoolean(params["skip-cert-verify"]),
                    tfo = parseBoolean(params[""])
                )
            }
            else -> null
        }
    }

    companion object {
        /**
         * Cuts the line at the first "//" that is outside quotes and not right after ':'. `a = ss,
         * h, 1 // note` becomes `a = ss, h, 1 `, and callers trim the trailing space. A quote
         * preceded by a backslash does not toggle quoting. A quote of the other kind inside a
         * quoted run does not end it.
         */
        fun stripInlineComment(line: String): String {
            // Lines without "//" are returned unchanged, skipping the scan.
            if (!line.contains("//")) return line
            val out = StringBuilder()
            var inQuote = false
            var quoteChar: Char = '\u0000'
            var i = 0
            while (i < line.length) {
                val c = line[i]
                if ((c == '"' || c == '\'') && (i == 0 || line[i - 1] != '\\')) {
                    if (inQuote && c == quoteChar) inQuote = false
                    else if (!inQuote) {
                        inQuote = true
                        quoteChar = c
                    }
                }
                // An unclosed quote keeps everything after it, including any "//".
                if (!inQuote && c == '/' && i + 1 < line.length && line[i + 1] == '/') {
                    val prev = if (i > 0) line[i - 1] else '\u0000'
                    if (prev != ':') return out.toString()
                    // Keep the "//" of a URL scheme such as "http://"
                    out.append(c)
                    out.append(line[i + 1])
                    i += 2
                    continue
                }
                out.append(c)
                i++
            }
            return out.toString()
        }

        /**
         * Splits on commas that are outside quotes and outside brackets, keeping the quotes and
         * brackets in each piece. Pieces are trimmed and empty ones dropped, so "ss, , h, 443"
         * gives [ss, h, 443], which moves later fields into earlier positions.
         */
        fun splitComponents(text: String): List<String> {
            if (text.isEmpty()) return emptyList()
            val parts = mutableListOf<String>()
            val current = StringBuilder()
            var inQuote = false
            var quoteChar: Char = '\u0000'
            // One counter covers all three bracket kinds without matching them by kind; a stray
            // closer never takes it below zero.
            var depth = 0
            var escaped = false
            for (j in text.indices) {
                val c = text[j]
                if (escaped) {
                    current.append(c)
                    escaped = false
                    continue
                }
                // Escapes only apply inside quotes; the backslash and the next character are both
                // kept, so \" does not close the quote.
                if (c == '\\' && inQuote) {
                    current.append(c)
                    escaped = true
                    continue
                }
                if ((c == '"' || c == '\'')) {
                    current.append(c)
                    if (inQuote && c == quoteChar) inQuote = false
                    else if (!inQuote) {
                        inQuote = true
                        quoteChar = c
                    }
                    continue
                }
                if (c == '[' || c == '(' || c == '{') {
                    depth++
                    current.append(c)
                    continue
                }
                if (c == ']' || c == ')' || c == '}') {
                    if (depth > 0) depth--
                    current.append(c)
                    continue
                }
                if (c == ',' && !inQuote && depth == 0) {
                    val t = current.toString().trim()
                    if (t.isNotEmpty()) parts.add(t)
                    current.setLength(0)
                } else {
                    current.append(c)
                }
            }
            // The text after the last comma is added under the same non-empty rule.
            val t = current.toString().trim()
            if (t.isNotEmpty()) parts.add(t)
            current.setLength(0)
            return parts
        }

        /**
         * Trims and lowercases first, so " ON " gives true; any other word, and null, gives null
         * so callers can chain defaults with ?:.
         */
        fun parseBoolean(value: String?): Boolean? = when (value?.trim()?.lowercase()) {
            "true", "1", "yes", "on" -> true
            "false", "0", "no", "off" -> false
            else -> null
        }

        /**
         * After the early return, network is preferred over transport, blank values are ignored
         * and the result is lowercased; e.g. a blank network with transport=WS gives "ws". When
         * neither has a value, the result depends on typeStr and finally defaults to "tcp".
         */
        fun surgeNetwork(params: Map<String, String>, typeStr: String?): String {
            if (parseBoolean(params[""]) == true) return ""
            val n = params["network"]?.takeIf { it.isNotBlank() }?.lowercase()
                ?: params["transport"]?.takeIf { it.isNotBlank() }?.lowercase()
            return n ?: if (typeStr == "" || typeStr == "") "" else "tcp"
        }

        /**
         * ws-path is read first. "Host:a.com|X-A:1" gives {Host=a.com, X-A=1}, and a repeated key
         * overwrites rather than collecting values as the httpupgrade headers do. If no valid pair
         * remains, the map becomes null and the Host fallback is tried.
         */
        fun surgeWsOpts(params: Map<String, String>): Proxy.VMess.WsOpts {
            val path = params["ws-path"] ?: params[""]
            val headers = params["ws-headers"]?.takeIf { it.isNotBlank() }?.let { hStr ->
                val map = mutableMapOf<String, String>()
                hStr.split('|').forEach { pair ->
                    val trimmed = pair.trim()
                    if (trimmed.isEmpty()) return@forEach
                    val idx = trimmed.indexOf(':')
                    if (idx <= 0) return@forEach
                    val k = trimmed.substring(0, idx).trim()
                    val v = trimmed.substring(idx + 1).trim()
                    if (k.isNotEmpty()) map[k] = v
                }
                map.takeIf { it.isNotEmpty() }
            } ?: params[""]?.takeIf { it.isNotBlank() }?.let { mapOf("Host" to it) as Map<String, String>? }
            return Proxy.VMess.WsOpts(path = path, headers = headers)
        }

        /**
         * Returns the plugin name with its options, or null when no plugin applies. The plugin
         * kind is matched case-insensitively. An unrecognized kind such as plugin=kcptun yields
         * null, so the Shadowsocks value gets no plugin.
         */
        private fun pluginPair(params: Map<String, String>): Pair<String, Proxy.Shadowsocks.PluginOpts>? {
            val kind = params["plugin"]
            if (kind == null) {
                val obfsMode = params[""] ?: return null
                val obfsHost = params[""]
                val obfsPath = params[""]
                return Pair("", Proxy.Shadowsocks.PluginOpts(mode = obfsMode, host = obfsHost, path = obfsPath))
            }

            return when (kind.lowercase()) {
                "simple-obfs", "obfs", "obfs-local" -> {
                    val mode = params[""] ?: params["mode"]
                    val host = params[""] ?: params["host"]
                    val path = params[""] ?: params["path"]
                    Pair("", Proxy.Shadowsocks.PluginOpts(mode = mode, host = host, path = path))
                }
                "v2ray-plugin" -> {
                    val host = params[""] ?: params["host"]
                    val path = params["path"] ?: params[""]
                    // The mode for v2ray-plugin is always websocket; a mode parameter is ignored.
                    val mode = "websocket"
                    Pair("v2ray-plugin", Proxy.Shadowsocks.PluginOpts(mode = mode, host = host, path = path))
                }
                "gost-plugin", "gost" -> {
                    val host = params[""] ?: params["host"]
                    val path = params["path"] ?: params[""]
                    // The mode parameter is honored here, defaulting to websocket. tls is true
                    // only for the exact word "true" (any case), so "on" or "1" give false, unlike
                    // parseBoolean.
                    val mode = params["mode"] ?: "websocket"
                    val tls = params["tls"]?.equals("true", true) ?: false
                    Pair("gost-plugin", Proxy.Shadowsocks.PluginOpts(mode = mode, host = host, path = path, tls = tls))
                }
                "shadow-tls" -> {
                    val host = params["host"]
                    // Without shadow-tls-password, the Shadowsocks password itself is used;
                    // "version" is read before shadow-tls-version.
                    val pw = params["shadow-tls-password"]
                        ?: params["password"]
                    val ver = params["version"]
                        ?: params["shadow-tls-version"]
                    Pair("shadow-tls", Proxy.Shadowsocks.PluginOpts(host = host, password = pw, version = ver))
                }
                "restls" -> {
                    val host = params["host"]
                    val pw = params["restls-password"]
                        ?: params["password"]
                    val ver = params["version"]
                        ?: params["restls-version"]
                    // Only the keys that are present go into extra, and an empty map is passed as
                    // null.
                    val extra = mutableMapOf<String, Any?>()
                    params["client-id"]?.let { extra["client-id"] = it }
                    params["server-id"]?.let { extra["server-id"] = it }
                    params["hex"]?.let { extra["hex"] = it }
                    params["restls-script"]?.let { extra["restls-script"] = it }
                    Pair("restls", Proxy.Shadowsocks.PluginOpts(
                        host = host, password = pw, version = ver,
                        extra = extra.takeIf { it.isNotEmpty() }
                    ))
                }
                else -> null
            }
        }

        /**
         * Trims whitespace, then strips any run of quote characters from both ends without
         * requiring a match. `"abc'` gives abc, while `" a "` keeps its inner spaces as " a ".
         */
        fun trimSurgeQuotes(v: String): String {
            return v.trim().trim('"', '\'')
        }
    }
}
