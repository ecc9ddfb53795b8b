/*
 * Holds one read of Wi-Fi connection, link speed and IP settings as plain nullable fields, and
 * derives band, channel and a 0–4 signal level from them on every access. Nothing derived is
 * cached, so those values always follow frequency and rssi.
 */
package com.belnovo.diodos.util.network

/** 单次 Wi-Fi 快照:连接信息 + 链路速率 + IP 配置。 */
data class WifiSnapshot(
    val enabled: Boolean,
    val connected: Boolean,
    val ssid: String?,
    val bssid: String?,
    /** dBm。 */
    val rssi: Int?,
    /** MHz。 */
    val frequency: Int?,
    /** 链路速率 Mbps。 */
    val linkSpeed: Int?,
    val txSpeed: Int?,
    val rxSpeed: Int?,
    val maxTxSpeed: Int?,
    val standard: String?,
    val security: String?,
    val ipv4: String?,
    val prefixLength: Int?,
    val ipv6: List<String>,
    val gateway: String?,
    val dns: List<String>,
    val interfaceName: String?,
    val mac: String?,
    val hiddenSsid: Boolean,
    val vendor: String? = null,
) {
    /** 频段:1=2.4G,2=5G,3=6G,0=未知。 */
    val band: Int
        get() = when (frequency) {
            // Frequencies outside the listed ranges, such as 5910, fall to 0 just like a missing
            // value.
            null -> 0
            in 2400..2500 -> 1
            in 4900 until 5900 -> 2
            in 5925..7125 -> 3
            else -> 0
        }

    val channel: Int? get() = frequency?.let { WifiChannels.channelOf(it) }

    /** 信号等级 0~4,rssi 为 null 时为 null。 */
    val signalLevel: Int?
        get() = rssi?.let {
            when {
                // Each bound counts as the higher level: rssi -67 gives 3, while -70 fails -67 but
                // passes -75 and gives 2.
                it >= -55 -> 4
                it >= -67 -> 3
                it >= -75 -> 2
                it >= -85 -> 1
                else -> 0
            }
        }
}
