package com.belnovo.diodos.model

/**
 * 活动排行项
 */
data class ActivityRankingItem(
    val id: String,
    val host: String,
    val port: String,
    val protocol: String,
    val totalTraffic: Long,
    val uploadTraffic: Long,
    val downloadTraffic: Long,
    val proxy: String,
    val connectionCount: Int
) {
    // 使用默认端口和连接数的构造函数
    constructor(
        id: String,
        host: String,
        protocol: String,
        totalTraffic: Long,
        uploadTraffic: Long,
        downloadTraffic: Long,
        proxy: String
    ) : this(
        id = id,
        host = host,
        port = "443",  // 默认端口
        protocol = protocol,
        totalTraffic = totalTraffic,
        uploadTraffic = uploadTraffic,
        downloadTraffic = downloadTraffic,
        proxy = proxy,
        connectionCount = 1  // 默认连接数
    )
}
