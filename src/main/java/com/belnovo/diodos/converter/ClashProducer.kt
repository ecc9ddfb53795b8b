/*
 * Turns a list of proxies into a YAML document whose single top-level key is a proxies list for
 * plain Clash. produce sanitizes each proxy, keeps those whose type and settings pass an
 * allowlist, and converts each one to an ordered map with a per-type private extension. It then
 * cleans the maps and dumps them in block style with SnakeYAML. If filtering leaves nothing from a
 * non-empty input, the whole list goes to ClashMetaProducer instead. Every converter follows one
 * pattern: typed fields are put first, null values are skipped, and extraFields can only fill keys
 * that are still missing.
 */
package com.belnovo.diodos.converter

import android.util.Log

import androidx.transition.PathMotionMerged.Companion.buildEchOpts
import androidx.transition.PathMotionMerged.Companion.buildGrpcOpts
import androidx.transition.PathMotionMerged.Companion.buildH2Opts
import androidx.transition.PathMotionMerged.Companion.buildHttpOpts
import androidx.transition.PathMotionMerged.Companion.buildRealityOpts
import androidx.transition.PathMotionMerged.Companion.buildWsOpts
import androidx.transition.PathMotionMerged.Companion.buildXHttpOpts

import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

/**
 * Holds no state, so one instance can be reused across calls.
 */
class ClashProducer : Producer {
    /**
     * Returns YAML text; for an empty input the result is a proxies key with an empty list, not
     * the Clash Meta fallback.
     */
    override fun produce(proxies: List<Proxy>): String {
        // Every later step works on the sanitized copies; only the fallback at the return below
        // gets the original list.
        val sanitized = proxies.map { it.sanitizeForOutput() }
        // Plain Clash has no SSR, REALITY or xhttp support
        val compatible = sanitized.filter { proxy ->
            when (proxy) {
                is Proxy.Shadowsocks -> {
                    // Shadowsocks is kept only when it has no SSR protocol and its cipher is
                    // exactly one of these names, so a cipher such as "none" or an upper-case
                    // spelling drops the proxy.
                    if (proxy.ssrProtocol != null) false
                    else proxy.cipher in listOf(
                        "aes-128-gcm", "aes-192-gcm", "aes-256-gcm",
                        "aes-128-cfb", "aes-192-cfb", "aes-256-cfb",
                        "aes-128-ctr", "aes-192-ctr", "aes-256-ctr",
                        "rc4-md5", "chacha20-ietf", "xchacha20",
                        "chacha20-ietf-poly1305", "xchacha20-ietf-poly1305"
                    )
                }
                is Proxy.VMess -> true
                is Proxy.Trojan -> proxy.reality == null
                is Proxy.VLESS -> proxy.reality == null && proxy.network != "xhttp"
                is Proxy.Socks5, is Proxy.Http, is Proxy.WireGuard -> true
                else -> false
            }
        }

        // Both conditions are needed: with an empty input, compatible is also empty, but no
        // fallback is wanted.
        if (compatible.isEmpty() && proxies.isNotEmpty()) {
            Log.w("ClashProducer", "No Clash-compatible proxies, fallback to Clash Meta output")
            // The original, unsanitized proxies are passed, and the Clash Meta output replaces
            // this producer's result entirely.
            return ClashMetaProducer().produce(proxies)
        }

        val proxyMaps = compatible.mapNotNull { proxy ->
            val converted: Map<String, Any> = when (proxy) {
                is Proxy.Shadowsocks -> proxy.convertShadowsocks()
                is Proxy.VMess -> proxy.convertVMess()
                is Proxy.Trojan -> proxy.convertTrojan()
                is Proxy.VLESS -> proxy.convertVLESS()
                is Proxy.Socks5 -> proxy.convertSocks5()
                is Proxy.Http -> proxy.convertHttp()
                is Proxy.WireGuard -> proxy.convertWireGuard()
                else -> emptyMap()
            }
            // A result of cleanValue that is not a Map falls back to an empty map here, and the
            // second pass below can make mapNotNull drop the entry altogether.
            val cleaned = converted.cleanValue() as? Map<*, *> ?: emptyMap<String, Any>()
            cleaned.cleanValue() as? Map<*, *>
        }

        // Block style writes each proxy as a nested mapping with two-space indentation rather than
        // inline braces.
        val options = DumperOptions().apply {
            defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
            isPrettyFlow = true
            indent = 2
        }
        val yamlOutput = Yaml(options).dump(mapOf("proxies" to proxyMaps))

        return yamlOutput
    }

    /**
     * Single-node forms of the converters below, for NavUtilsMerged.convertProxyMap.
     */
    companion object {
        fun convertHttp(proxy: Proxy.Http) = with(ClashProducer()) { proxy.convertHttp() }
        fun convertShadowsocks(proxy: Proxy.Shadowsocks) = with(ClashProducer()) { proxy.convertShadowsocks() }
        fun convertSocks5(proxy: Proxy.Socks5) = with(ClashProducer()) { proxy.convertSocks5() }
        fun convertTrojan(proxy: Proxy.Trojan) = with(ClashProducer()) { proxy.convertTrojan() }
        fun convertVLESS(proxy: Proxy.VLESS) = with(ClashProducer()) { proxy.convertVLESS() }
        fun convertVMess(proxy: Proxy.VMess) = with(ClashProducer()) { proxy.convertVMess() }
        fun convertWireGuard(proxy: Proxy.WireGuard) = with(ClashProducer()) { proxy.convertWireGuard() }
    }

    /**
     * buildMap keeps insertion order, so the order of the put calls is the key order in the YAML.
     */
    private fun Proxy.Http.convertHttp(): Map<String, Any> = buildMap {
        put("name", name)
        put("type", "http")
        put("server", server)
        put("port", port)
        username?.let { put("username", it) }
        password?.let { put("password", it) }
        // tls is written only when true; a false value leaves the key out rather than writing
        // false.
        if (tls) {
            put("tls", true)
        }
        sni?.let { put("sni", it) }
        skipCertVerify?.let { put("skip-cert-verify", it) }
    }.filterValues { it != null }

    private fun Proxy.Shadowsocks.convertShadowsocks(): Map<String, Any> = buildMap {
        put("name", name)
        // Local copies of the receiver's properties let the null check on plugin below smart-cast
        // it to non-null for put, which needs Any.
        val plugin = this@convertShadowsocks.plugin
        val password = this@convertShadowsocks.password
        val cipher = this@convertShadowsocks.cipher
        val port = this@convertShadowsocks.port
        val server = this@convertShadowsocks.server
        if (ssrProtocol != null) {
            put("type", "ssr")
            put("server", server)
            put("port", port)
            put("cipher", cipher)
            put("password", password)
            put("protocol", ssrProtocol)
            put("obfs", plugin ?: "plain")
            ssrProtocolParam?.let { put("protocol-param", it) }
            ssrObfsParam?.let { put("obfs-param", it) }
        } else {
            put("type", "ss")
            put("server", server)
            put("port", port)
            put("cipher", cipher)
            put("password", password)
            if (plugin != null) {
                put("plugin", plugin)
            }
            pluginOpts?.let { opts ->
                val optsMap: MutableMap<String, Any?> = mutableMapOf<String, Any?>().apply {
                    opts.mode?.let { put("mode", it) }
                    // host is always put, as an empty string when missing, so optsMap is never
                    // empty and plugin-opts is written whenever pluginOpts exists.
                    put("host", opts.host ?: "")
                    opts.path?.let { put("path", it) }
                    opts.mux?.let { put("mux", it) }
                    opts.version?.let { put("version", it) }
                    opts.password?.let { put("password", it) }
                    opts.tls?.let { put("tls", it) }
                    opts.fingerprint?.let { put("fingerprint", it) }
                    opts.skipCertVerify?.let { put("skip-cert-verify", it) }
                    opts.customHeaders?.takeIf { it.isNotEmpty() }?.let { put("custom-headers", it) }
                    // Extra entries are copied after the typed ones and put replaces, so an extra
                    // "mode" or "host" overrides the value set above; null values and keys
                    // starting with an underscore are skipped.
                    opts.extra?.forEach { (k, v) ->
                        if (v != null && !k.startsWith("_")) {
                            put(k, v)
                        }
                    }
                }
                if (optsMap.isNotEmpty()) {
                    put("plugin-opts", optsMap)
                }
            }
        }
        // udp is put before extraFields so an extra "udp" entry cannot override it.
        udp?.let { put("udp", it) }
        // Only keys not yet present are filled, so extraFields never overrides a typed field; for
        // example an extra "cipher" is ignored because cipher was already put.
        extraFields?.forEach { (k, v) ->
            if (!containsKey(k) && v != null) put(k, v)
        }
    }.filterValues { it != null }

    private fun Proxy.Socks5.convertSocks5(): Map<String, Any> = buildMap {
        put("name", name)
        put("type", "socks5")
        put("server", server)
        put("port", port)
        username?.let { put("username", it) }
        password?.let { put("password", it) }
        if (tls) put("tls", true)
        sni?.let { put("sni", it) }
        skipCertVerify?.let { put("skip-cert-verify", it) }
        udp?.let { put("udp", it) }
    }.filterValues { it != null }

    private fun Proxy.Trojan.convertTrojan(): Map<String, Any> = buildMap {
        put("name", name)
        put("type", "trojan")
        put("server", server)
        put("port", port)
        put("password", password)
        sni?.let { put("sni", it) }
        skipCertVerify?.let { put("skip-cert-verify", it) }
        clientFingerprint?.let { put("client-fingerprint", it) }
        // fingerprint and client-fingerprint never both appear: tlsFingerprint is written only
        // when clientFingerprint was null.
        tlsFingerprint?.let { if (!containsKey("client-fingerprint")) put("fingerprint", it) }
        alpn?.let { put("alpn", it) }
        // network is written whatever its value, but only ws and grpc get an options block; other
        // values produce a bare network key.
        network?.let { nw ->
            put("network", nw)
            when (nw) {
                "ws" -> buildWsOpts(wsOpts)?.let { put("ws-opts", it) }
                "grpc" -> buildGrpcOpts(grpcOpts)?.let { put("grpc-opts", it) }
            }
        }
        reality?.let { put("reality-opts", buildRealityOpts(it)) }
        ssOpts?.let { ss ->
            put("ss-opts", buildMap {
                // enabled is always written inside ss-opts, while method and password appear only
                // when set.
                put("enabled", ss.enabled)
                ss.method?.let { put("method", it) }
                ss.password?.let { put("password", it) }
            })
        }
        packetAddr?.let { put("packet-addr", it) }
        xudp?.let { put("xudp", it) }
        // buildEchOpts receives the possibly null echOpts and the key is added only when it
        // returns a value.
        buildEchOpts(echOpts)?.let { put("ech-opts", it) }
        udp?.let { put("udp", it) }
        extraFields?.forEach { (k, v) ->
            if (!containsKey(k) && v != null) put(k, v)
        }
    }.filterValues { it != null }

    private fun Proxy.VLESS.convertVLESS(): Map<String, Any> = buildMap {
        put("name", name)
        put("type", "vless")
        put("server", server)
        put("port", port)
        put("uuid", uuid)
        flow?.let { put("flow", it) }
        // tls is always written as a boolean here, unlike the HTTP and SOCKS5 converters.
        put("tls", tls)
        // servername is emitted only with TLS on, so an sni on a plain connection is dropped.
        if (tls) sni?.let { put("servername", it) }
        skipCertVerify?.let { put("skip-cert-verify", it) }
        clientFingerprint?.let { put("client-fingerprint", it) }
        tlsFingerprint?.let { if (!containsKey("client-fingerprint")) put("fingerprint", it) }
        alpn?.let { put("alpn", it) }
        reality?.let { put("reality-opts", buildRealityOpts(it)) }
        // tcp is treated as the default and omitted; any other network is written even when no
        // options block matches it.
        if (network != "tcp") {
            put("network", network)
            when (network) {
                "ws" -> buildWsOpts(wsOpts)?.let { put("ws-opts", it) }
                "grpc" -> buildGrpcOpts(grpcOpts)?.let { put("grpc-opts", it) }
                "h2" -> buildH2Opts(h2Opts)?.let { put("h2-opts", it) }
                "http" -> buildHttpOpts(httpOpts)?.let { put("http-opts", it) }
                "xhttp" -> buildXHttpOpts(xhttpOpts)?.let { put("xhttp-opts", it) }
            }
        }
        packetEncoding?.let { put("packet-encoding", it) }
        xudp?.let { put("xudp", it) }
        packetAddr?.let { put("packet-addr", it) }
        buildEchOpts(echOpts)?.let { put("ech-opts", it) }
        encryption?.let { put("encryption", it) }
        udp?.let { put("udp", it) }
        extraFields?.forEach { (k, v) ->
            if (!containsKey(k) && v != null) put(k, v)
        }
    }.filterValues { it != null }

    private fun Proxy.VMess.convertVMess(): Map<String, Any> = buildMap {
        put("name", name)
        put("type", "vmess")
        put("server", server)
        put("port", port)
        put("uuid", uuid)
        // alterId is always written, including zero.
        put("alterId", alterId)
        // Any cipher outside these four becomes "auto"; for example "aes-256-cfb" is written as
        // auto, and so is a missing or mistyped name.
        put("cipher", cipher.takeIf { it in listOf("auto", "aes-128-gcm", "chacha20-poly1305", "none") } ?: "auto")
        put("tls", tls)
        if (tls) sni?.let { put("servername", it) }
        skipCertVerify?.let { put("skip-cert-verify", it) }
        clientFingerprint?.let { put("client-fingerprint", it) }
        tlsFingerprint?.let { if (!containsKey("client-fingerprint")) put("fingerprint", it) }
        alpn?.let { put("alpn", it) }
        if (network != "tcp") {
            put("network", network)
            when (network) {
                "ws" -> buildWsOpts(wsOpts)?.let { put("ws-opts", it) }
                "grpc" -> buildGrpcOpts(grpcOpts)?.let { put("grpc-opts", it) }
                "h2" -> buildH2Opts(h2Opts)?.let { put("h2-opts", it) }
                "http" -> buildHttpOpts(httpOpts)?.let { put("http-opts", it) }
            }
        }
        packetEncoding?.let { put("packet-encoding", it) }
        xudp?.let { put("xudp", it) }
        packetAddr?.let { put("packet-addr", it) }
        buildEchOpts(echOpts)?.let { put("ech-opts", it) }
        udp?.let { put("udp", it) }
        extraFields?.forEach { (k, v) ->
            if (!containsKey(k) && v != null) put(k, v)
        }
    }.filterValues { it != null }

    private fun Proxy.WireGuard.convertWireGuard(): Map<String, Any> = buildMap {
        put("name", name)
        put("type", "wireguard")
        // An empty server and a port of zero or less are left out rather than written.
        if (server.isNotEmpty()) put("server", server)
        if (port > 0) put("port", port)
        put("private-key", privateKey)
        publicKey?.let { put("public-key", it) }
        // peerPublicKey is a fallback: it is written as public-key only when publicKey was null,
        // so one public-key key is ever emitted.
        peerPublicKey?.let { if (!containsKey("public-key")) put("public-key", it) }
        presharedKey?.let { put("preshared-key", it) }
        ip?.let { put("ip", it) }
        ipv6?.let { put("ipv6", it) }
        reserved?.let { put("reserved", it) }
        mtu?.let { put("mtu", it) }
        // An empty DNS list is treated like a missing one and omitted.
        dns?.takeIf { it.isNotEmpty() }?.let { put("dns", it) }
        workers?.let { put("workers", it) }
        refreshServerIpInterval?.let { put("refresh-server-ip-interval", it) }
        remoteDnsResolve?.let { put("remote-dns-resolve", it) }
        dnsPreferH3?.let { put("dns-prefer-h3", it) }
        allowedIps?.takeIf { it.isNotEmpty() }?.let { put("allowed-ips", it) }
        persistentKeepalive?.let { put("persistent-keepalive", it) }
        // The nested option is written only if at least one of jc through h4 is set, so an object
        // with all nulls adds nothing.
        amneziawg?.let { awgo ->
            val m = buildMap<String, Any> {
                awgo.jc?.let { put("jc", it) }
                awgo.jmin?.let { put("jmin", it) }
                awgo.jmax?.let { put("jmax", it) }
                awgo.s1?.let { put("s1", it) }
                awgo.s2?.let { put("s2", it) }
                awgo.h1?.let { put("h1", it) }
                awgo.h2?.let { put("h2", it) }
                awgo.h3?.let { put("h3", it) }
                awgo.h4?.let { put("h4", it) }
            }
            if (m.isNotEmpty()) put("amnezia-wg-option", m)
        }
        peers?.takeIf { it.isNotEmpty() }?.let { wgPeers ->
            put("peers", wgPeers.map { peer ->
                buildMap<String, Any> {
                    // server, port and public-key are required in each peer entry, while
                    // preshared-key, allowed-ips and reserved appear only when present and
                    // non-empty.
                    put("server", peer.server)
                    put("port", peer.port)
                    put("public-key", peer.publicKey)
                    peer.presharedKey?.let { put("preshared-key", it) }
                    peer.allowedIps?.takeIf { it.isNotEmpty() }?.let { put("allowed-ips", it) }
                    peer.reserved?.takeIf { it.isNotEmpty() }?.let { put("reserved", it) }
                }
            })
        }
        // udp is always true for WireGuard, and because it is put before extraFields an extra
        // "udp" entry cannot change it.
        put("udp", true)
        extraFields?.forEach { (k, v) ->
            if (!containsKey(k) && v != null) put(k, v)
        }
    }.filterValues { it != null }
}
