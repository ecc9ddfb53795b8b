/*
 * Loads traffic and subscription data on the IO dispatcher and derives a usage percentage and a
 * remaining-time label. It passes them, with formatted byte counts, to updateSubscription. A
 * failed lookup returns early and leaves the view unchanged.
 */
package com.belnovo.diodos.view

import android.util.Log
import com.belnovo.diodos.manager.UnifiedTrafficManager
import com.belnovo.diodos.meta.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 拉取订阅/流量信息（IO 线程），在 Main 更新。
 */
internal suspend fun PosterDashboardController.fetchSubscriptionInfo() {
    val trafficInfo = try {
        withContext(Dispatchers.IO) {
            UnifiedTrafficManager.getInstance(context).getCurrentTrafficInfo()
        }
    } catch (e: Exception) {
        Log.w("PosterDashboard", "getCurrentTrafficInfo failed", e)
        null
    }
    if (trafficInfo == null) return
    val info = trafficInfo.subscriptionInfo
    val totalTraffic = info.download + info.upload
    // Percent of the total used, clamped to 0..100: 30 of 120 gives 25, and a zero or negative
    // total gives 0.
    val trafficUsedPercent = if (info.total > 0) {
        ((totalTraffic.toDouble() / info.total.toDouble()) * 100).toInt().coerceIn(0, 100)
    } else 0
    // A non-positive expire yields an empty label.
    val remainingDays = if (info.expire > 0) {
        // expire is compared with the current Unix time in seconds. With 90061 seconds left, days
        // is 1, so only the largest nonzero unit is shown.
        val remainingSeconds = info.expire - (System.currentTimeMillis() / 1000)
        if (remainingSeconds > 0) {
            val days = remainingSeconds / 86400L
            val hours = (remainingSeconds % 86400L) / 3600L
            val minutes = (remainingSeconds % 3600L) / 60
            when {
                days > 0 -> "${days}天"
                hours > 0 -> "${hours}小时"
                minutes > 0 -> "${minutes}分钟"
                else -> "即将到期"
            }
        } else context.getString(R.string.expired)
    } else ""
    // ifEmpty replaces only an empty name with a dash, not a blank one.
    val subName = trafficInfo.profileName.ifEmpty { "—" }
    updateSubscription(
        usagePercent = trafficUsedPercent,
        title = subName,
        responseTime = formatTraffic(totalTraffic),
        packageSize = formatTraffic(info.total),
        updateTime = remainingDays
    )
}
