/*
 * Holds one TUIC proxy's settings as an immutable data class under Proxy; uuid and password are
 * required, and every other option is nullable so that null marks it as unset.
 */
package com.belnovo.diodos.converter

data class TUIC(
    override val name: String,
    override val server: String,
    override val port: Int,
    val uuid: String,
    val password: String,
    val congestionController: String?,
    val udpRelayMode: String?,
    val alpn: List<String>?,
    val sni: String?,
    val skipCertVerify: Boolean?,
    val disableSni: Boolean?,
    val clientFingerprint: String?,
    val tlsFingerprint: String?,
    val reduceRtt: Boolean?,
    val heartbeatInterval: Int?,
    val requestTimeout: Int?,
    val maxUdpRelayPacketSize: Int?,
    val fastOpen: Boolean?,
    val udpOverStream: Boolean?,
    val udpOverStreamVersion: Int?,
    val maxOpenStreams: Int?,
    val ca: String?,
    val caStr: String?,
    val ip: String?,
    val token: String?,
    val cwnd: Int?,
    val echOpts: EchOpts?,
    override val udp: Boolean?,
    val extraFields: LinkedHashMap<String, Any?>?
) : Proxy() {
    /**
     * The type is fixed to the literal tuic and is not a constructor field, so it plays no part in
     * equals, copy or toString.
     */
    override val type: String get() = "tuic"
}
