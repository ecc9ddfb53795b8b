/*
 * One STUN server to query for the NAT check: host and port, whether the user typed it in, and a
 * display name. The presets are public servers that answer plain STUN binding requests over UDP.
 */
package com.belnovo.diodos.data

data class STUNServer(
    val host: String,
    val port: Int = 3478,
    val isCustom: Boolean = false,
    val name: String = host
) {
    fun getFullAddress(): String = "$host:$port"

    companion object {
        val DEFAULT_SERVERS: List<STUNServer> = listOf(
            STUNServer("stun.l.google.com", 19302, name = "Google"),
            STUNServer("stun.cloudflare.com", 3478, name = "Cloudflare"),
            STUNServer("stun.miwifi.com", 3478, name = "Xiaomi"),
            STUNServer("stun.qq.com", 3478, name = "Tencent")
        )
    }
}
