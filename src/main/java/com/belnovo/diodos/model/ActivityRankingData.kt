package com.belnovo.diodos.model

/**
 * 活动排行数据
 */
data class ActivityRankingData(
    val topConnections: List<Any>,
    val totalConnections: Int,
    val maxTraffic: Long
) {
    companion object {
        /** Sorts the accumulated per-destination totals, largest traffic first. */
        fun fromAccumulatedData(items: List<ActivityRankingItem>): ActivityRankingData {
            val sorted = items.sortedByDescending { it.totalTraffic }
            return ActivityRankingData(sorted, sorted.size, sorted.firstOrNull()?.totalTraffic ?: 0L)
        }
    }
}
