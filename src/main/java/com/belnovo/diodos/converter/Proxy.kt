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
import androidx.transition.PathMotionMerged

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
     * Protocol tag string. VLESS, VMess and several others fix it in the class body, while the
     * other subclasses take it as a constructor parameter with a default; Shadowsocks reports
     * "ssr" when it carries an SSR protocol.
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
     * false. Anything that reads it must choose its own default for null. udp and tfo return null
     * unless a subclass overrides them.
     */
    open val udp: Boolean? get() = null
    open val tfo: Boolean? get() = null

    /** The same node under another display name. */
    fun withName(name: String): Proxy = when (this) {
        is Shadowsocks -> copy(name = name)
        is VMess -> copy(name = name)
        is VLESS -> copy(name = name)
        is Trojan -> copy(name = name)
        is Hysteria2 -> copy(name = name)
        is Hysteria -> copy(name = name)
        is TUIC -> copy(name = name)
        is WireGuard -> copy(name = name)
        is AnyTLS -> copy(name = name)
        is Socks5 -> copy(name = name)
        is Http -> copy(name = name)
    }

    /** The same node pointed at another host. */
    fun withServer(server: String): Proxy = when (this) {
        is Shadowsocks -> copy(server = server)
        is VMess -> copy(server = server)
        is VLESS -> copy(server = server)
        is Trojan -> copy(server = server)
        is Hysteria2 -> copy(server = server)
        is Hysteria -> copy(server = server)
        is TUIC -> copy(server = server)
        is WireGuard -> copy(server = server)
        is AnyTLS -> copy(server = server)
        is Socks5 -> copy(server = server)
        is Http -> copy(server = server)
    }

    // ─── 传输层 Options ──────────────────────────────────────

    /** 通用 TLS 配置 */
    data class TlsConfig(
        val enabled: Boolean = false,
        val sni: String? = null,
        val alpn: List<String>? = null,
        val insecure: Boolean? = null,
        val minVersion: String? = null,
        val maxVersion: String? = null,
        val fingerprint: String? = null,
        val reality: VLESS.RealityOpts? = null,
        val fragment: Boolean? = null,
        val ech: EchOpts? = null
    )

    /** 通用传输层配置 */
    sealed class TransportConfig {
        // Transport-level counterpart of `VMess.WsOpts`, with its first four fields. The protocol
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
        // settings travel elsewhere, in `VLESS.xhttpOpts`.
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

    /**
     * VLESS proxy configuration
     */
    data class VLESS(
        // Base Proxy fields
        override val name: String,
        override val server: String,
        override val port: Int,
        val uuid: String,
        val flow: String? = null,
        val tls: Boolean = false,
        val sni: String? = null,
        val skipCertVerify: Boolean? = null,
        val network: String = "tcp",
        val wsOpts: VMess.WsOpts? = null,
        val grpcOpts: VMess.GrpcOpts? = null,
        val xhttpOpts: XHttpOpts? = null,
        val h2Opts: VMess.H2Opts? = null,  // HTTP/2 options
        val httpOpts: VMess.HttpOpts? = null,  // HTTP options
        val reality: RealityOpts? = null,
        val clientFingerprint: String? = null,
        val tlsFingerprint: String? = null,
        val alpn: List<String>? = null,
        override val udp: Boolean? = null,
        val packetAddr: Boolean? = null,
        val xudp: Boolean? = null,
        val packetEncoding: String? = null,
        val echOpts: EchOpts? = null,
        val encryption: String? = null,
        val pqv: String? = null,
        val smux: Any? = null,
        override val tfo: Boolean? = null,
        val extraFields: Map<String, Any?>? = null
    ) : Proxy() {
        /**
         * Declared in the body rather than the constructor, so it is the same for every instance and
         * is left out of equals, hashCode, toString and copy.
         */
        override val type: String = "vless"

        /** REALITY TLS 配置 */
        @Keep
        data class RealityOpts(
            val publicKey: String? = null,
            val shortId: String? = null,
            val spiderX: String? = null,
            val supportX25519Mlkem768: Boolean? = null,
            val serverName: String? = null
        )

        /**
         * Six parameters have no default and must always be passed, even as null; extra is untyped
         * Map<*, *>, so readers must check entry types.
         */
        data class XHttpOpts(
            val path: String?,
            val host: String?,
            val mode: String?,
            val headers: Map<String, String>? = null,
            val noGrpcHeader: Boolean?,
            val xPaddingBytes: String?,

            val xPaddingObfsMode: Boolean? = null,
            val xPaddingKey: String? = null,
            val xPaddingHeader: String? = null,
            val xPaddingPlacement: String? = null,
            val xPaddingMethod: String? = null,
            val uplinkHttpMethod: String? = null,
            val sessionPlacement: String? = null,
            val sessionKey: String? = null,
            val seqPlacement: String? = null,
            val seqKey: String? = null,
            val uplinkDataPlacement: String? = null,
            val uplinkDataKey: String? = null,
            val uplinkChunkSize: Long? = null,

            val scMaxEachPostBytes: Long?,
            val scMinPostsIntervalMs: Long? = null,
            val reuseSettings: XHttpReuseSettings? = null,
            val downloadSettings: XHttpDownloadSettings? = null,
            val extra: Map<*, *>? = null
        )

        /*
         * Groups five reuse limits, each a nullable String without default, so every one must be passed
         * explicitly.
         */
        data class XHttpReuseSettings(
            val maxConnections: String?,
            val maxConcurrency: String?,
            val cMaxReuseTimes: String?,
            val hMaxRequestTimes: String?,
            val hMaxReusableSecs: String?
        )

        /*
         * Download-side XHTTP settings: the same transport fields as XHttpOpts plus the endpoint, TLS and
         * REALITY values of a separate download connection; every field is nullable.
         */
        data class XHttpDownloadSettings(
            val path: String? = null,
            val host: String? = null,
            val headers: Map<String, String>? = null,
            val noGrpcHeader: Boolean? = null,
            val xPaddingBytes: String? = null,
            val scMaxEachPostBytes: Long? = null,
            val reuseSettings: XHttpReuseSettings? = null,
            val server: String? = null,
            val port: Int? = null,
            val tls: Boolean? = null,
            val alpn: List<String>? = null,
            val reality: RealityOpts? = null,
            val skipCertVerify: Boolean? = null,
            val servername: String? = null,
            val clientFingerprint: String? = null
        )
    }

    // ─── VMess ───────────────────────────────────────────────

    data class VMess(
        override val name: String,
        override val server: String,
        override val port: Int,
        val uuid: String,
        val alterId: Int = 0,
        val cipher: String = "auto",
        val tls: Boolean = false,
        val sni: String? = null,
        val skipCertVerify: Boolean? = null,
        val network: String = "tcp",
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

        // ============================================================================
        // WebSocket Options
        // ============================================================================

        /** WebSocket 传输层配置 */
        @Keep
        data class WsOpts(
            val path: String? = null,
            val headers: Map<String, String>? = null,
            val maxEarlyData: Int? = null,  // WebSocket early data
            val earlyDataHeaderName: String? = null,  // Header name for early data
            // HTTP Upgrade options
            val v2rayHttpUpgrade: Boolean? = null,  // Use HTTP Upgrade
            val v2rayHttpUpgradeFastOpen: Boolean? = null,  // HTTP Upgrade fast open
            val v2rayHttpUpgradeEd: String? = null  // HTTP Upgrade early data header
        )

        // ============================================================================
        // gRPC Options
        // ============================================================================

        /** gRPC 传输层配置 */
        @Keep
        data class GrpcOpts(
            val serviceName: String? = null,
            val userAgent: String? = null,
            val idleTimeout: Int? = null,
            val healthCheckTimeout: Int? = null,
            val permitWithoutStream: Boolean? = null
        )

        // ============================================================================
        // HTTP Options
        // ============================================================================

        /** HTTP 传输层配置 */
        @Keep
        data class HttpOpts(
            val method: String? = null,
            val headers: Map<String, List<String>>? = null,
            val path: List<String>? = null
        )

        // ============================================================================
        // HTTP/2 Options
        // ============================================================================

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
        val reality: VLESS.RealityOpts? = null,
        val clientFingerprint: String? = null,
        val tlsFingerprint: String? = null,
        val flow: String? = null,
        val ssOpts: TrojanSsOpts? = null,
        val packetAddr: Boolean? = null,
        val xudp: Boolean? = null,
        val echOpts: EchOpts? = null,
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
        val auth: String? = null,
        val sni: String? = null,
        val skipCertVerify: Boolean? = null,
        val obfs: String? = null,
        val obfsPassword: String? = null,
        val up: String? = null,
        val down: String? = null,
        val ports: String? = null,
        val hopInterval: String? = null,
        val alpn: List<String>? = null,
        override val udp: Boolean? = null,
        override val tfo: Boolean? = null,
        val tls: Boolean? = null,
        val fingerprint: String? = null,
        val clientFingerprint: String? = null,
        val ca: String? = null,
        val caStr: String? = null,
        val cwnd: Int? = null,
        val fastOpen: Boolean? = null,
        val quicGoDisableGso: Boolean? = null,
        val initialStreamReceiveWindow: Long? = null,
        val maxStreamReceiveWindow: Long? = null,
        val initialConnectionReceiveWindow: Long? = null,
        val maxConnectionReceiveWindow: Long? = null,
        val echOpts: EchOpts? = null,
        val mptcp: Boolean? = null,
        val quicConfig: Map<String, Any?>? = null,
        val version: String? = null,
        override val type: String = "hysteria2",
        val extraFields: Map<String, Any?>? = null
    ) : Proxy()

    // ─── TUIC ────────────────────────────────────────────────

    /**
     * Holds one TUIC proxy's settings; uuid and password are required, and every other option is
     * nullable so that null marks it as unset.
     */
    data class TUIC(
        override val name: String,
        override val server: String,
        override val port: Int,
        val uuid: String,
        val password: String,
        val congestionController: String? = null,
        val udpRelayMode: String? = null,
        val alpn: List<String>? = null,
        val sni: String? = null,
        val skipCertVerify: Boolean? = null,
        val disableSni: Boolean? = null,
        val clientFingerprint: String? = null,
        val tlsFingerprint: String? = null,
        val reduceRtt: Boolean? = null,
        val heartbeatInterval: Int? = null,
        val requestTimeout: Int? = null,
        val maxUdpRelayPacketSize: Int? = null,
        val fastOpen: Boolean? = null,
        val udpOverStream: Boolean? = null,
        val udpOverStreamVersion: Int? = null,
        val maxOpenStreams: Int? = null,
        val ca: String? = null,
        val caStr: String? = null,
        val ip: String? = null,
        val token: String? = null,
        val cwnd: Int? = null,
        val echOpts: EchOpts? = null,
        override val udp: Boolean? = null,
        val extraFields: Map<String, Any?>? = null
    ) : Proxy() {
        /**
         * The type is fixed to the literal tuic and is not a constructor field, so it plays no part in
         * equals, copy or toString.
         */
        override val type: String get() = "tuic"
    }

    // ─── WireGuard ───────────────────────────────────────────

    /**
     * Name, server, port and udp override the Proxy base, and udp defaults to true. The private key
     * is the only credential without a null option, so absent optional settings stay null.
     */
    data class WireGuard(
        override val name: String,
        override val server: String,
        override val port: Int,
        val privateKey: String,
        val publicKey: String? = null,
        val peerPublicKey: String? = null,
        val presharedKey: String? = null,
        val ip: String? = null,
        val ipv6: String? = null,
        val reserved: List<*>? = null,
        val mtu: Int? = null,
        override val udp: Boolean = true,
        val dns: List<*>? = null,
        val workers: Int? = null,
        val refreshServerIpInterval: Int? = null,
        val remoteDnsResolve: Boolean? = null,
        val dnsPreferH3: Boolean? = null,
        val allowedIps: List<*>? = null,
        val persistentKeepalive: Int? = null,
        val amneziawg: AmneziaWgOpts? = null,
        val peers: List<Peer>? = null,
        val extraFields: Map<String, Any?>? = null
    ) : Proxy() {
        /**
         * Fixed for every instance rather than taken from the constructor.
         */
        override val type: String = "wireguard"

        // One entry of the optional multi-peer list. `server`, `port` and `publicKey` are
        // required, as on the outer node.
        data class Peer(
            val server: String,
            val port: Int,
            val publicKey: String,
            val presharedKey: String? = null,
            val allowedIps: List<String>? = null,
            val reserved: List<Int>? = null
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

    // ─── Shadowsocks / SSR ───────────────────────────────────

    /**
     * Shadowsocks node. A non-null `ssrProtocol` makes it a ShadowsocksR node: `plugin` then holds
     * the SSR obfs, and the two SSR parameters sit beside it.
     */
    data class Shadowsocks(
        override val name: String,
        override val server: String,
        override val port: Int,
        val cipher: String,
        val password: String,
        val plugin: String? = null,
        val pluginOpts: PluginOpts? = null,
        override val udp: Boolean? = null,
        override val tfo: Boolean? = null,
        val udpOverTcp: Boolean? = null,
        val ssrProtocol: String? = null,
        val ssrProtocolParam: String? = null,
        val ssrObfsParam: String? = null,
        val smux: Any? = null,
        val extraFields: Map<String, Any?>? = null
    ) : Proxy() {
        override val type: String get() = if (ssrProtocol != null) "ssr" else "ss"

        /** obfs / v2ray-plugin / gost-plugin / shadow-tls / restls options */
        data class PluginOpts(
            val mode: String? = null,
            val host: String? = null,
            val path: String? = null,
            val mux: Boolean? = null,
            val version: String? = null,
            val password: String? = null,
            val tls: Boolean? = null,
            val fingerprint: String? = null,
            val skipCertVerify: Boolean? = null,
            val customHeaders: Map<String, String>? = null,
            val extra: Map<String, Any?>? = null
        )
    }

    // ─── Socks5 ──────────────────────────────────────────────

    data class Socks5(
        override val name: String,
        override val server: String,
        override val port: Int,
        val username: String? = null,
        val password: String? = null,
        val tls: Boolean = false,
        val sni: String? = null,
        val skipCertVerify: Boolean? = null,
        override val udp: Boolean? = null,
        override val tfo: Boolean? = null,
        val extraFields: Map<String, Any?>? = null
    ) : Proxy() {
        override val type: String = "socks5"
    }

    // ─── Http / Hysteria / AnyTLS ───────────────────────────

    data class Http(
        override val name: String,
        override val server: String,
        override val port: Int,
        val username: String?,
        val password: String?,
        val tls: Boolean,
        val sni: String?,
        val skipCertVerify: Boolean?,
        val fingerprint: String? = null,
        val clientFingerprint: String? = null,
        val headers: Map<String, String>? = null,
        override val tfo: Boolean? = null,
        val extraFields: Map<String, Any?>? = null
    ) : Proxy() {
        /**
         * Declared in the body rather than the constructor, so type is left out of the generated
         * equals, hashCode, copy and toString.
         */
        override val type: String = "http"
    }
    data class Hysteria(
        override val name: String,
        override val server: String,
        override val port: Int,
        val protocol: String,
        val up: String?,
        val down: String?,
        val auth: String? = null,
        val authStr: String?,
        val obfs: String?,
        val obfsProtocol: String? = null,
        val sni: String?,
        val skipCertVerify: Boolean?,
        val alpn: List<String>?,
        val ports: String?,
        val hopInterval: Int?,
        val ca: String? = null,
        val caStr: String? = null,
        val recvWindowConn: Int? = null,
        val recvWindow: Int? = null,
        val disableMtuDiscovery: Boolean? = null,
        val fingerprint: String? = null,
        val clientFingerprint: String? = null,
        val fastOpen: Boolean? = null,
        val echOpts: Map<String, Any?>? = null,
        val extraFields: Map<String, Any?>? = null
    ) : Proxy() {
        override val type: String = "hysteria"
    }

    /**
     * alpn is a plain string list, like Hysteria's.
     */
    data class AnyTLS(
        override val name: String,
        override val server: String,
        override val port: Int,
        val password : String,
        val sni: String?,
        val alpn: List<String>?,
        val clientFingerprint: String?,
        val fingerprint: String?,
        val tlsFingerprint: String? = null,
        val skipCertVerify: Boolean?,
        override val udp: Boolean? = null,
        override val tfo: Boolean? = null,
        val idleSessionCheckInterval: Int? = null,
        val idleSessionTimeout: Int? = null,
        val echOpts: Map<String, Any?>? = null,
        val extraFields: Map<String, Any?>? = null
    ) : Proxy() {
        override val type: String = "anytls"
    }
}

/** Output copy of a node: trimmed name, blank options dropped (see PathMotionMerged.sanitizeForOutput). */
fun Proxy.sanitizeForOutput(): Proxy = PathMotionMerged.sanitizeForOutput(this)

/** Recursively strips blank and private entries for output (see PathMotionMerged.cleanValue). */
fun Any?.cleanValue(): Any? = PathMotionMerged.cleanValue(this)
