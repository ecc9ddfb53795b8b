/*
 * Defines the in-memory model of proxy nodes, with one data class per protocol under a sealed
 * root. Every node exposes the shared name, type, server, port, udp and tfo values, so code can
 * handle any node generically and exhaustively match on the subclass with `when`. The
 * protocol-specific fields are mostly nullable with null defaults, so a node can be built from
 * only the keys it has. `extraFields` on each node holds any other key/value pairs the typed
 * fields don't cover. The VMess transport option classes are also used by VLESS and Trojan, so
 * changing one of them affects all three protocols.
 */
package com.belnovo.diodos.converter

import androidx.annotation.Keep

/**
 * 代理节点数据模型
 */
sealed class Proxy {
    /**
     * Display name of the node. It is a plain constructor value on every subclass, and nothing
     * here makes it unique across nodes.
     */
    abstract val name: String
    /**
     * Protocol tag string. VLESS and VMess fix it in the class body, while the other subclasses
     * take it as a constructor parameter with a default. `VlessDecryption` also defaults to
     * "vless", so the tag alone cannot tell it apart from `VLESS`; use an `is` check on the
     * subclass instead.
     */
    abstract val type: String
    /**
     * Host of the node as given. No format check is done here, so a hostname or an IP literal is
     * stored exactly as it was passed in.
     */
    abstract val server: String
    /**
     * Port number. The model accepts any Int, so a value outside 1..65535 is only rejected if
     * calling code checks it.
     */
    abstract val port: Int
    /**
     * Nullable, like `tfo` below, so a node can leave UDP support unset instead of forcing true or
     * false. Anything that reads it must choose its own default for null.
     */
    abstract val udp: Boolean?
    abstract val tfo: Boolean?

    // ─── 传输层 Options ──────────────────────────────────────

    /** REALITY TLS 配置 */
    @Keep
    data class RealityOpts(
        val publicKey: String? = null,
        val shortId: String? = null
    )

    /** 通用 TLS 配置 */
    data class TlsConfig(
        val enabled: Boolean = false,
        val sni: String? = null,
        val alpn: List<String>? = null,
        val insecure: Boolean? = null,
        val minVersion: String? = null,
        val maxVersion: String? = null,
        val fingerprint: String? = null,
        val reality: RealityOpts? = null,
        val fragment: Boolean? = null,
        val ech: EchOpts? = null
    )

    /** 通用传输层配置 */
    sealed class TransportConfig {
        // Transport-level counterpart of `VMess.WsOpts`, with the same four fields. The protocol
        // classes below hold their `*Opts` objects directly, so values must be copied field by
        // field to move between the two forms.
        data class WebSocket(val path: String? = null, val headers: Map<String, String>? = null, val maxEarlyData: Int? = null, val earlyDataHeaderName: String? = null) : TransportConfig()
        // Holds only the service name. The longer `VMess.GrpcOpts` also carries the user agent,
        // timeouts and the stream flag, and those fields are dropped when converting to this form.
        data class Grpc(val serviceName: String? = null) : TransportConfig()
        // `path` is a list and each header maps to a list of values, matching `VMess.HttpOpts`. A
        // single header value is therefore stored as a one-element list.
        data class Http(val method: String? = null, val path: List<String>? = null, val headers: Map<String, List<String>>? = null) : TransportConfig()
        // Same shape as WebSocket apart from the early-data fields, and it uses single-valued
        // headers.
        data class HttpUpgrade(val path: String? = null, val headers: Map<String, String>? = null) : TransportConfig()
        // A data object with no fields, so all XHttp instances are the same value. Any XHTTP
        // settings travel elsewhere, for example in the `Pair` held by `VLESS.xhttpOpts` or
        // `VlessDecryption.xhttp`.
        data object XHttp : TransportConfig()
    }

    /** 通用 Dial 字段 */
    data class DialFields(
        val tfo: Boolean? = null,
        val mptcp: Boolean? = null,
        val interfaceName: String? = null,
        val routingMark: Int? = null,
        val reusePort: Int? = null
    )

    // ─── VLESS ───────────────────────────────────────────────

    data class VLESS(
        override val name: String,
        override val server: String,
        override val port: Int,
        val uuid: String,
        val flow: String? = null,
        val packetEncoding: String? = null,
        val tls: Boolean = false,
        val alpn: List<String>? = null,
        val reality: RealityOpts? = null,
        val skipCertVerify: Boolean? = null,
        val network: String? = null,
        val wsOpts: VMess.WsOpts? = null,
        val grpcOpts: VMess.GrpcOpts? = null,
        val httpOpts: VMess.HttpOpts? = null,
        val h2Opts: VMess.H2Opts? = null,
        val sni: String? = null,
        val clientFingerprint: String? = null,
        override val udp: Boolean? = null,
        override val tfo: Boolean? = null,
        val echOpts: EchOpts? = null,
        val xhttpOpts: Pair<String, Any?>? = null,
        val extraFields: Map<String, Any?>? = null
    ) : Proxy() {
        /**
         * Declared in the body rather than the primary constructor, so it is always "vless". It
         * also takes no part in the generated `equals`, `hashCode`, `copy` or `component`
         * functions. By contrast, Trojan's constructor-level `type` can be changed through
         * `copy(type = ...)`.
         */
        override val type = "vless"
    }

    // ─── VMess ───────────────────────────────────────────────

    data class VMess(
        override val name: String,
        override val server: String,
        override val port: Int,
        val uuid: String,
        val alterId: Int = 0,
        val cipher: String,
        val tls: Boolean,
        val sni: String? = null,
        val skipCertVerify: Boolean? = null,
        val network: String,
        val wsOpts: WsOpts? = null,
        val h2Opts: H2Opts? = null,
        val grpcOpts: GrpcOpts? = null,
        val httpOpts: HttpOpts? = null,
        val clientFingerprint: String? = null,
        val tlsFingerprint: String? = null,
        val alpn: List<String>? = null,
        override val udp: Boolean? = null,
        override val tfo: Boolean? = null,
        val packetAddr: Boolean? = null,
        val xudp: Boolean? = null,
        val packetEncoding: String? = null,
        val echOpts: EchOpts? = null,
        val smux: Any? = null,
        val extraFields: Map<String, Any?>? = null
    ) : Proxy() {
        override val type = "vmess"

        /** WebSocket 传输层配置 */
        @Keep
        data class WsOpts(
            val path: String? = null,
            val headers: Map<String, String>? = null,
            val maxEarlyData: Int? = null,
            val earlyDataHeaderName: String? = null
        )

        /** gRPC 传输层配置 */
        @Keep
        data class GrpcOpts(
            val serviceName: String? = null,
            val userAgent: String? = null,
            val idleTimeout: Int? = null,
            val healthCheckTimeout: Int? = null,
            val permitWithoutStream: Boolean? = null
        )

        /** HTTP 传输层配置 */
        @Keep
        data class HttpOpts(
            val method: String? = null,
            val path: List<String>? = null,
            val headers: Map<String, List<String>>? = null
        )

        /** H2/HTTP2 传输层配置 */
        @Keep
        data class H2Opts(
            val host: List<String>? = null,
            val path: String? = null
        )
    }

    // ─── Trojan ──────────────────────────────────────────────

    data class Trojan(
        override val name: String,
        override val server: String,
        override val port: Int,
        val password: String,
        val sni: String? = null,
        val skipCertVerify: Boolean? = null,
        val network: String? = null,
        val wsOpts: VMess.WsOpts? = null,
        val grpcOpts: VMess.GrpcOpts? = null,
        val httpOpts: VMess.HttpOpts? = null,
        val h2Opts: VMess.H2Opts? = null,
        val alpn: List<String>? = null,
        val reality: RealityOpts? = null,
        val clientFingerprint: String? = null,
        val flow: String? = null,
        override val udp: Boolean? = null,
        override val tfo: Boolean? = null,
        override val type: String = "trojan",
        val extraFields: Map<String, Any?>? = null
    ) : Proxy()

    // ─── Hysteria2 ───────────────────────────────────────────

    data class Hysteria2(
        override val name: String,
        override val server: String,
        override val port: Int,
        val password: String,
        val sni: String? = null,
        val skipCertVerify: Boolean? = null,
        val obfs: String? = null,
        val obfsPassword: String? = null,
        val up: String? = null,
        val down: String? = null,
        val ports: String? = null,
        val hopInterval: Int? = null,
        val alpn: List<String>? = null,
        override val udp: Boolean? = null,
        override val tfo: Boolean? = null,
        val fingerprint: String? = null,
        val ech: EchOpts? = null,
        val mptcp: Boolean? = null,
        val quicConfig: Map<String, Any?>? = null,
        val version: String? = null,
        override val type: String = "hysteria2",
        val extraFields: Map<String, Any?>? = null
    ) : Proxy()

    // ─── Tuic ────────────────────────────────────────────────

    data class Tuic(
        override val name: String,
        override val server: String,
        override val port: Int,
        val token: String? = null,
        val uuid: String? = null,
        val password: String? = null,
        val alpn: List<String>? = null,
        val sni: String? = null,
        val skipCertVerify: Boolean? = null,
        val udpRelayMode: String? = null,
        val congestionController: String? = null,
        override val tfo: Boolean? = null,
        override val udp: Boolean? = null,
        val version: String? = null,
        val fingerprint: String? = null,
        val disableSni: Boolean? = null,
        val zeroRttHandshake: Boolean? = null,
        val reduceRtt: Boolean? = null,
        val fastOpen: Boolean? = null,
        val heartbeatInterval: Int? = null,
        val mptcp: Boolean? = null,
        val quicConfig: Map<String, Any?>? = null,
        override val type: String = "tuic",
        val extraFields: Map<String, Any?>? = null
    ) : Proxy()

    // ─── WireGuard ───────────────────────────────────────────

    data class WireGuard(
        override val name: String,
        override val server: String,
        override val port: Int,
        val privateKey: String,
        val publicKey: String,
        val presharedKey: String? = null,
        val ip: String,
        val ipv6: String? = null,
        val mtu: Int? = null,
        val dns: List<String>? = null,
        val reserved: List<Int>? = null,
        val peers: List<Peer>? = null,
        override val udp: Boolean? = null,
        override val type: String = "wireguard",
        override val tfo: Boolean? = null,
        val amneziawgOpts: AmneziaWgOpts? = null,
        val extraFields: Map<String, Any?>? = null
    ) : Proxy() {
        // One entry of the optional multi-peer list. `server`, `port` and `publicKey` are
        // required, as on the outer node. `allowedIps` and `reserved` are declared as `ArrayList`
        // here, while the outer `reserved` is a `List<Int>`, so code that builds a Peer must pass
        // concrete ArrayList instances.
        data class Peer(
            val server: String,
            val port: Int,
            val publicKey: String,
            val presharedKey: String? = null,
            val allowedIps: ArrayList<String>? = null,
            val reserved: ArrayList<Int>? = null
        )

        /** AmneziaWG 混淆配置 */
        data class AmneziaWgOpts(
            val jc: Int? = null,
            val jmin: Int? = null,
            val jmax: Int? = null,
            val s1: Int? = null,
            val s2: Int? = null,
            val h1: Long? = null,
            val h2: Long? = null,
            val h3: Long? = null,
            val h4: Long? = null
        )
    }

    // ─── SS ──────────────────────────────────────────────────

    data class SS(
        override val name: String,
        override val server: String,
        override val port: Int,
        val cipher: String,
        val password: String,
        val plugin: String? = null,
        val pluginOpts: Map<String, Any?>? = null,
        override val udp: Boolean? = null,
        override val tfo: Boolean? = null,
        val upEnabled: Boolean? = null,
        val down: String? = null,
        val mptcp: Boolean? = null,
        override val type: String = "ss",
        val uotEnabled: Boolean? = null,
        val multiplexEnabled: Boolean? = null,
        val multiplexProtocol: String? = null,
        val multiplexMaxConnections: Int? = null,
        val multiplexMinStreams: Int? = null,
        val multiplexMaxStreams: Int? = null,
        val multiplexPadding: Boolean? = null,
        val extraFields: Map<String, Any?>? = null
    ) : Proxy()

    // ─── SSR ─────────────────────────────────────────────────

    data class SSR(
        override val name: String,
        override val server: String,
        override val port: Int,
        val cipher: String,
        val password: String,
        val obfs: String,
        val obfsParam: String? = null,
        val protocol: String,
        val protocolParam: String? = null,
        override val udp: Boolean? = null,
        override val type: String = "ssr",
        val extraFields: Map<String, Any?>? = null
    ) : Proxy()

    // ─── VLESS Decryption / XHTTP ────────────────────────────

    data class VlessDecryption(
        override val name: String,
        override val server: String,
        override val port: Int,
        val uuid: String,
        val decryption: String? = null,
        val xhttp: Pair<String, Any?>? = null,
        val tls: Boolean = false,
        override val udp: Boolean? = null,
        override val tfo: Boolean? = null,
        val sni: String? = null,
        val skipCertVerify: Boolean? = null,
        override val type: String = "vless",
        val extraFields: Map<String, Any?>? = null
    ) : Proxy()
}
