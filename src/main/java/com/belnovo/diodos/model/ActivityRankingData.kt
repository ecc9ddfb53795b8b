package com.belnovo.diodos.model

/**
 * 活动排行数据
 */
data class ActivityRankingData(
    val topConnections: List<Any>,
    val totalConnections: Int,
    val maxTraffic: Long
)
