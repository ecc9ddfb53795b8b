/*
 * Turns a list of Proxy values into a YAML document whose only top-level key is a proxies list.
 * Shadowsocks, VMess, Trojan, Socks5 and Http proxies go through NavUtils.convertProxyMap. Every
 * other type is copied field by field into an ordered map with hyphenated keys, and nested option
 * blocks come from the PathMotion builders. Each resulting map is passed through
 * PathMotion.cleanValue, and SnakeYAML then dumps the whole list in block style.
 */
package com.belnovo.diodos.converter

import androidx.core.app.NavUtilsMerged
import androidx.transition.PathMotionMerged

import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

class ClashMetaProducer : Producer {
    /**
     * Builds one map per proxy in input order, then serializes them all at once. The output list
     * can be shorter than the input, because cleaned values that are not maps are dropped.
     */
    override fun produce(proxies: List<Proxy>): String {
        // The when is used as an expression and has no else branch, so it must cover every Proxy
        // subtype. A new subtype will not compile until it gets a branch here.
        val proxiesListMap = proxies.map { proxy ->
            val map = when (proxy) {
                is Proxy.Shadowsocks, is Proxy.VMess, is Proxy.Trojan, is Proxy.Socks5, is Proxy.Http -> {
                    NavUtilsMerged.convertProxyMap(proxy)
                }
                is Proxy.VLESS -> {
                    // mutableMapOf keeps insertion order, so the order of these assignments is the
                    // key order in the YAML output.
                    val b = mutableMapOf<String, Any?>()
                    b["name"] = proxy.name
                    b["type"] = "vless"
                    b["server"] = proxy.server
                    b["port"] = proxy.port
                    b["uuid"] = proxy.uuid
                    proxy.flow?.let { b["flow"] = it }
                    b["tls"] = proxy.tls
                    // servername is written only when tls is true. An sni on a non-TLS VLESS proxy
                    // is not written.
                    if (proxy.tls) {
                        proxy.sni?.let { b["servername"] = it }
                    }
                    proxy.skipCertVerify?.let { b["skip-cert-verify"] = it }
                    
                    proxy.clientFingerprint?.let { b["client-fingerprint"] = it }
                    // fingerprint yields to client-fingerprint. If both are set, only
                    // client-fingerprint is written.
                    proxy.tlsFingerprint?.let { tlsFp ->
                        if (!b.containsKey("client-fingerprint")) {
                            b["fingerprint"] = tlsFp
                        }
                    }
                    
                    proxy.alpn?.let { b["alpn"] = it }
                    
                    proxy.reality?.let {
                        b["reality-opts"] = PathMotionMerged.buildRealityOpts(it)
                    }
                    
                    // "tcp" is the default transport and is left out
                    if (proxy.network != "tcp") {
                        b["network"] = proxy.network
                        // Any network other than tcp is written as given. Only the five listed
                        // names get an opts block, so an unrecognized network gets the network key
                        // and nothing else. A builder that returns null also leaves its opts key
                        // out.
                        when (proxy.network) {
                            "ws" -> PathMotionMerged.buildWsOpts(proxy.wsOpts)?.let { b["ws-opts"] = it }
                            "grpc" -> PathMotionMerged.buildGrpcOpts(proxy.grpcOpts)?.let { b["grpc-opts"] = it }
                            "http" -> PathMotionMerged.buildHttpOpts(proxy.httpOpts)?.let { b["http-opts"] = it }
                            "h2" -> PathMotionMerged.buildH2Opts(proxy.h2Opts)?.let { b["h2-opts"] = it }
                            "xhttp" -> PathMotionMerged.buildXHttpOpts(proxy.xhttpOpts)?.let { b["xhttp-opts"] = it }
                        }
                    }
                    
                    proxy.packetEncoding?.let { b["packet-encoding"] = it }
                    proxy.xudp?.let { b["xudp"] = it }
                    proxy.packetAddr?.let { b["packet-addr"] = it }
                    
                    PathMotionMerged.buildEchOpts(proxy.echOpts)?.let { b["ech-opts"] = it }
                    
                    proxy.encryption?.let { b["encryption"] = it }
                    proxy.udp?.let { b["udp"] = it }
                    
                    // Extra fields only fill gaps, so explicit fields always win. For example,
                    // extras of port=1 and smux={...} keep proxy.port and add smux. Extra entries
                    // with a null value are skipped.
                    proxy.extraFields?.let { extra ->
                        for ((k, v) in extra) {
                            if (!b.containsKey(k) && v != null) {
                                b[k] = v
                            }
                        }
                    }
                    // Removes any entry whose value is null and returns a new map, which becomes
                    // this branch's result.
                    b.filterValues { it != null }
                }
                is Proxy.TUIC -> {
                    val b = mutableMapOf<String, Any?>()
                    b["name"] = proxy.name
                    b["type"] = "tuic"
                    b["server"] = proxy.server
                    b["port"] = proxy.port
                    // An empty uuid or password is left out instead of being written as an empty
                    // string.
                    if (proxy.uuid.isNotEmpty()) {
                        b["uuid"] = proxy.uuid
                    }
                    if (proxy.password.isNotEmpty()) {
                        b["password"] = proxy.password
                    }
                    proxy.congestionController?.let { b["congestion-controller"] = it }
                    proxy.udpRelayMode?.let { b["udp-relay-mode"] = it }
                    proxy.alpn?.let { b["alpn"] = it }
                    proxy.sni?.let { b["sni"] = it }
                    proxy.skipCertVerify?.let { b["skip-cert-verify"] = it }
                    // disable-sni is written only when it is true. false is treated the same as
                    // null.
                    proxy.disableSni?.let { if (it) b["disable-sni"] = true }
                    proxy.clientFingerprint?.let { b["client-fingerprint"] = it }
                    // Unlike the VLESS branch, this one writes fingerprint and client-fingerprint
                    // independently, so both can appear.
                    proxy.tlsFingerprint?.let { b["fingerprint"] = it }
                    proxy.reduceRtt?.let { b["reduce-rtt"] = it }
                    proxy.heartbeatInterval?.let { b["heartbeat-interval"] = it }
                    proxy.requestTimeout?.let { b["request-timeout"] = it }
                    proxy.maxUdpRelayPacketSize?.let { b["max-udp-relay-packet-size"] = it }
                    proxy.fastOpen?.let { b["fast-open"] = it }
                    
                    proxy.udpOverStream?.let { b["udp-over-stream"] = it }
                    proxy.udpOverStreamVersion?.let { b["udp-over-stream-version"] = it }
                    proxy.maxOpenStreams?.let { b["max-open-streams"] = it }
                    
                    proxy.ca?.let { b["ca"] = it }
                    proxy.caStr?.let { b["ca-str"] = it }
                    proxy.ip?.let { b["ip"] = it }
                    proxy.token?.let { b["token"] = it }
                    proxy.cwnd?.let { b["cwnd"] = it }
                    
                    PathMotionMerged.buildEchOpts(proxy.echOpts)?.let { b["ech-opts"] = it }
                    proxy.udp?.let { b["udp"] = it }
                    
                    // Same gap-filling merge as in VLESS: keys already set above are never
                    // overwritten, and null extras are ignored.
                    proxy.extraFields?.let { extra ->
                        for ((k, v) in extra) {
                            if (!b.containsKey(k) && v != null) {
                                b[k] = v
                            }
                        }
                    }
                    b.filterValues { it != null }
                }
                is Proxy.WireGuard -> {
                    val b = mutableMapOf<String, Any?>()
                    b["name"] = proxy.name
                    b["type"] = "wireguard"
                    // An empty server and a port of zero or less are both left out. In that case a
                    // WireGuard entry can carry its endpoint only through the peers list.
                    if (proxy.server.isNotEmpty()) {
                        b["server"] = proxy.server
                    }
                    if (proxy.port > 0) {
                        b["port"] = proxy.port
                    }
                    b["private-key"] = proxy.privateKey
                    proxy.publicKey?.let { b["public-key"] = it }
                    // public-key comes from publicKey when it is present. peerPublicKey is used
                    // only as a fallback.
                    proxy.peerPublicKey?.let { pk -> if (!b.containsKey("public-key")) b["public-key"] = pk }
                    proxy.presharedKey?.let { b["preshared-key"] = it }
                    proxy.ip?.let { b["ip"] = it }
                    proxy.ipv6?.let { b["ipv6"] = it }
                    proxy.reserved?.let { b["reserved"] = it }
                    proxy.mtu?.let { b["mtu"] = it }
                    // An empty dns list is left out rather than written as an empty sequence.
                    proxy.dns?.let { if (it.isNotEmpty()) b["dns"] = it }
                    
                    proxy.workers?.let { b["workers"] = it }
                    proxy.refreshServerIpInterval?.let { b["refresh-server-ip-interval"] = it }
                    proxy.remoteDnsResolve?.let { b["remote-dns-resolve"] = it }
                    proxy.dnsPreferH3?.let { b["dns-prefer-h3"] = it }
                    proxy.allowedIps?.let { if (it.isNotEmpty()) b["allowed-ips"] = it }
                    proxy.persistentKeepalive?.let { b["persistent-keepalive"] = it }
                    
                    // The amnezia-wg-option sub-map collects only the parameters that are
                    // non-null.
                    proxy.amneziawg?.let { awg ->
                        val awgMap = mutableMapOf<String, Any?>()
                        awg.jc?.let { awgMap["jc"] = it }
                        awg.jmin?.let { awgMap["jmin"] = it }
                        awg.jmax?.let { awgMap["jmax"] = it }
                        awg.s1?.let { awgMap["s1"] = it }
                        awg.s2?.let { awgMap["s2"] = it }
                        awg.h1?.let { awgMap["h1"] = it }
                        awg.h2?.let { awgMap["h2"] = it }
                        awg.h3?.let { awgMap["h3"] = it }
                        awg.h4?.let { awgMap["h4"] = it }
                        // An amneziawg object whose fields are all null adds no key.
                        if (awgMap.isNotEmpty()) {
                            b["amnezia-wg-option"] = awgMap
                        }
                    }
                    
                    proxy.peers?.let { peers ->
                        if (peers.isNotEmpty()) {
                            // Each peer always gets server, port and public-key, even when those
                            // values are null. Its allowed-ips and reserved lists are added only
                            // when non-empty. The sub-maps are not null-filtered.
                            b["peers"] = peers.map { p ->
                                val pMap = mutableMapOf<String, Any?>()
                                pMap["server"] = p.server
                                pMap["port"] = p.port
                                pMap["public-key"] = p.publicKey
                                p.presharedKey?.let { pMap["preshared-key"] = it }
                                p.allowedIps?.let { if (it.isNotEmpty()) pMap["allowed-ips"] = it }
                                p.reserved?.let { if (it.isNotEmpty()) pMap["reserved"] = it }
                                pMap
                            }
                        }
                    }
                    
                    // udp is assigned unconditionally. When it is null, the filter below removes
                    // it, so the net effect matches the let pattern used elsewhere.
                    b["udp"] = proxy.udp
                    
                    // Same gap-filling merge of extra fields as in the other branches.
                    proxy.extraFields?.let { extra ->
                        for ((k, v) in extra) {
                            if (!b.containsKey(k) && v != null) {
                                b[k] = v
                            }
                        }
                    }
                    // Only the top-level map is null-filtered here. Nested peer maps pass through
                    // unchanged.
                    b.filterValues { it != null }
                }
                is Proxy.Hysteria2 -> {
                    val b = mutableMapOf<String, Any?>()
                    b["name"] = proxy.name
                    b["type"] = "hysteria2"
                    b["server"] = proxy.server
                    b["port"] = proxy.port
                    // password is always set. Entries that end up null are removed by the filter
                    // at the end of this branch.
                    b["password"] = proxy.password
                    
                    proxy.auth?.let { b["auth"] = it }
                    proxy.ports?.let { b["ports"] = it }
                    proxy.hopInterval?.let { b["hop-interval"] = it }
                    proxy.obfs?.let { b["obfs"] = it }
                    proxy.obfsPassword?.let { b["obfs-password"] = it }
                    proxy.sni?.let { b["sni"] = it }
                    proxy.skipCertVerify?.let { b["skip-cert-verify"] = it }
                    proxy.alpn?.let { b["alpn"] = it }
                    proxy.up?.let { b["up"] = it }
                    proxy.down?.let { b["down"] = it }
                    
                    proxy.tls?.let { b["tls"] = it }
                    proxy.fingerprint?.let { b["fingerprint"] = it }
                    proxy.clientFingerprint?.let { b["client-fingerprint"] = it }
                    
                    proxy.ca?.let { b["ca"] = it }
                    proxy.caStr?.let { b["ca-str"] = it }
                    proxy.cwnd?.let { b["cwnd"] = it }
                    
                    proxy.fastOpen?.let { b["fast-open"] = it }
                    proxy.quicGoDisableGso?.let { b["quic-go-disable-gso"] = it }
                    // All four receive-window sizes are widened with toLong before being stored.
                    proxy.initialStreamReceiveWindow?.let { b["initial-stream-receive-window"] = it.toLong() }
                    proxy.maxStreamReceiveWindow?.let { b["max-stream-receive-window"] = it.toLong() }
                    proxy.initialConnectionReceiveWindow?.let { b["initial-connection-receive-window"] = it.toLong() }
                    proxy.maxConnectionReceiveWindow?.let { b["max-connection-receive-window"] = it.toLong() }
                    
                    PathMotionMerged.buildEchOpts(proxy.echOpts)?.let { b["ech-opts"] = it }
                    proxy.udp?.let { b["udp"] = it }
                    
                    // Extra fields are merged only for keys not already present, and null values
                    // are skipped.
                    proxy.extraFields?.let { extra ->
                        for ((k, v) in extra) {
                            if (!b.containsKey(k) && v != null) {
                                b[k] = v
                            }
                        }
                    }
                    b.filterValues { it != null }
                }
                is Proxy.Hysteria -> {
                    // This branch has no extraFields merge and no udp key, so only the fields
                    // listed here can appear for a Hysteria proxy.
                    val b = mutableMapOf<String, Any?>()
                    b["name"] = proxy.name
                    b["type"] = "hysteria"
                    b["server"] = proxy.server
                    b["port"] = proxy.port
                    // protocol is assigned directly, so a null protocol is removed by the filter
                    // below.
                    b["protocol"] = proxy.protocol
                    proxy.up?.let { b["up"] = it }
                    proxy.down?.let { b["down"] = it }
                    proxy.auth?.let { b["auth"] = it }
                    proxy.authStr?.let { b["auth-str"] = it }
                    proxy.obfs?.let { b["obfs"] = it }
                    proxy.sni?.let { b["sni"] = it }
                    proxy.skipCertVerify?.let { b["skip-cert-verify"] = it }
                    proxy.alpn?.let { b["alpn"] = it }
                    proxy.ports?.let { b["ports"] = it }
                    proxy.hopInterval?.let { b["hop-interval"] = it }
                    b.filterValues { it != null }
                }
                is Proxy.AnyTLS -> {
                    // AnyTLS copies a fixed set of fields and has no extraFields merge.
                    val b = mutableMapOf<String, Any?>()
                    b["name"] = proxy.name
                    b["type"] = "anytls"
                    b["server"] = proxy.server
                    b["port"] = proxy.port
                    b["password"] = proxy.password
                    proxy.sni?.let { b["sni"] = it }
                    proxy.alpn?.let { b["alpn"] = it }
                    proxy.clientFingerprint?.let { b["client-fingerprint"] = it }
                    proxy.fingerprint?.let { b["fingerprint"] = it }
                    proxy.skipCertVerify?.let { b["skip-cert-verify"] = it }
                    proxy.udp?.let { b["udp"] = it }
                    // The tfo property is written under the key tcp-fast-open.
                    proxy.tfo?.let { b["tcp-fast-open"] = it }
                    b.filterValues { it != null }
                }
            }
            // Every branch result is normalized through PathMotion.cleanValue. The safe cast turns
            // a result that is not a Map into null, and filterNotNull then drops that proxy from
            // the output.
            val cleaned = PathMotionMerged.cleanValue(map) as? Map<*, *>
            cleaned
        }.filterNotNull()

        // Block flow style with 2-space indentation writes each proxy as an indented key-value
        // block under a "- " list item, instead of as inline braces.
        val options = DumperOptions()
        options.defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
        options.isPrettyFlow = true
        options.indent = 2
        val yaml = Yaml(options)
        // Wraps the list in a single-key map, so the document starts with proxies: followed by one
        // entry per remaining proxy.
        return yaml.dump(mapOf("proxies" to proxiesListMap))
    }
}
