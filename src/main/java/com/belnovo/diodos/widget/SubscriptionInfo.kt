/*
 * Holds one subscription's display values, each already formatted as a string.
 */
package com.belnovo.diodos.widget

data class SubscriptionInfo(
    val profileName: String,
    val remainingTraffic: String,
    val remainingTime: String, // 剩余时间
    val usagePercentage: String,
    val usedTraffic: String,
    val totalTraffic: String
)
