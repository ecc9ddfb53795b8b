/*
 * Holds one VLESS proxy's settings as an immutable data class built on Proxy, pairing the base
 * name, server, port and udp fields with TLS, REALITY and per-transport option objects; h2Opts,
 * httpOpts, pqv, smux and extraFields default to null, so callers may omit them.
 */
package com.belnovo.diodos.converter

// ============================================================================
// VLESS Proxy
// ============================================================================

/**
 * VLESS proxy configuration
 */
data class VLESS(
    // Base Proxy fields
    override val name: String,
    override val server: String,
    override val port: Int,
    val uuid: String,
    val flow: String?,
    val tls: Boolean,
    val sni: String?,
    val skipCertVerify: Boolean?,
    val network: String,
    val wsOpts: WsOpts?,
    val grpcOpts: GrpcOpts?,
    val xhttpOpts: XHttpOpts?,
    val h2Opts: H2Opts? = null,  // HTTP/2 options
    val httpOpts: HttpOpts? = null,  // HTTP options
    val reality: RealityOpts?,
    val clientFingerprint: String?,
    val tlsFingerprint: String?,
    val alpn: List<String>?,
    override val udp: Boolean?,
    val packetAddr: Boolean?,
    val xudp: Boolean?,
    val packetEncoding: String?,
    val echOpts: EchOpts?,
    val encryption: String?,
    val pqv: String? = null,
    val smux: Any? = null,
    val extraFields: Map<String, Any>? = null
) : Proxy() {
    /**
     * Declared in the body rather than the constructor, so it is the same for every instance and
     * is left out of equals, hashCode, toString and copy.
     */
    override val type: String = "vless"
}
