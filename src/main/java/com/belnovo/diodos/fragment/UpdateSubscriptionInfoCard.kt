/*
 * Turns the traffic manager's subscription info into a map of display values and publishes it to
 * the subscription dashboard cards. The traffic lookup runs on the IO dispatcher, and everything
 * after it runs in the caller's coroutine context. Both the success path and the failure path do
 * the same things in the same order: cache the map in latestSubscriptionInfoData, hand it to every
 * card, rebind the adapter positions that hold subscription cards unless a drag or edit is in
 * progress, and refresh the poster controller when the Poster theme is active.
 */
package com.belnovo.diodos.fragment

import android.content.Context
import android.util.Log
import com.belnovo.diodos.manager.UnifiedTrafficManager
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.store.model.DashboardTheme
import com.belnovo.diodos.view.DashboardCard
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun DashboardNewFragment.updateSubscriptionInfoCard(ctx: Context, subscriptionCards: List<DashboardCard>) {
    try {
        val trafficManager = UnifiedTrafficManager.getInstance(ctx)
        val trafficInfo = withContext(Dispatchers.IO) {
            fetchTrafficInfo(trafficManager)
        }

        val subscriptionMap: Map<String, Any>
        if (trafficInfo != null) {
            // 使用来自Provider或Profile的流量信息
            val subInfo = trafficInfo.subscriptionInfo
            val usedBytes = subInfo.upload + subInfo.download
            val totalBytes = subInfo.total
            // A total of zero or less counts as unlimited, so remaining is 0 and progress is 0.
            // For example, 2 GiB uploaded plus 3 GiB downloaded out of 10 GiB gives a progress of
            // 50.
            val remainingBytes = if (totalBytes > 0) (totalBytes - usedBytes).coerceAtLeast(0L) else 0L
            val progress = if (totalBytes > 0) {
                ((usedBytes.toDouble() / totalBytes.toDouble()) * 100.0).toInt().coerceIn(0, 100)
            } else 0
            
            val expireTime = subInfo.expire
            // expire is compared with the current time in whole seconds since the epoch, and a
            // value of zero or less means no expiry.
            val remainingTime = if (expireTime > 0) {
                val currentTime = System.currentTimeMillis() / 1000
                val remaining = expireTime - currentTime
                if (remaining > 0) {
                    // Seconds are multiplied by 1000 so they can be divided by millisecond unit
                    // sizes. Only the largest nonzero unit is shown. For example, 90061 seconds
                    // left gives 1 day, so the text is "1天" and the hours and minutes are dropped.
                    val days = (remaining * 1000) / (1000 * 60 * 60 * 24)
                    val hours = ((remaining * 1000) % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60)
                    val minutes = ((remaining * 1000) % (1000 * 60 * 60)) / (1000 * 60)
                    when {
                        days > 0 -> "${days}天"
                        hours > 0 -> "${hours}小时"
                        minutes > 0 -> "${minutes}分钟"
                        else -> "即将到期"
                    }
                } else {
                    "已过期"
                }
            } else "无限制"

            val profileDisplay = trafficInfo.profileName
            // The success map carries extra keys (hasTotal, remainingBytes, expireAt,
            // trafficSource) that the placeholder and failure maps lack, so cards reading them
            // must tolerate their absence.
            subscriptionMap = mapOf(
                "profileName" to profileDisplay,
                "remainingTraffic" to formatTraffic(remainingBytes),
                "remainingTime" to remainingTime,
                "usagePercentage" to "${progress}%",
                "usedTraffic" to getString(R.string.used_traffic, formatTraffic(usedBytes)),
                "totalTraffic" to getString(R.string.total_traffic, formatTraffic(totalBytes)),
                "progressPercentage" to progress,  // Progress bar percentage value (0-100)
                "hasTotal" to (totalBytes > 0),
                "remainingBytes" to remainingBytes,
                "expireAt" to expireTime,
                "trafficSource" to when(trafficInfo.source) {
                    // The when is used as an expression, so it must cover every TrafficSource
                    // value. Adding a new source will not compile until a branch is added here.
                    UnifiedTrafficManager.TrafficSource.PROVIDER -> "PROVIDER"
                    UnifiedTrafficManager.TrafficSource.URL_PROFILE -> "URL_PROFILE"
                }
            )
        } else {
            // 无流量信息时的默认展示（占位数据）
            subscriptionMap = mapOf(
                "profileName" to currentProfile,
                "remainingTraffic" to "--",
                "remainingTime" to "--",
                "usagePercentage" to "0%",
                "usedTraffic" to getString(R.string.used_traffic, "--"),
                "totalTraffic" to getString(R.string.total_traffic, "--"),
                "progressPercentage" to 0
            )
        }

        // 缓存并更新所有订阅卡片
        latestSubscriptionInfoData = subscriptionMap
        // Cards receive the new map before the adapter is told to rebind their positions.
        subscriptionCards.forEach { it.data = subscriptionMap }

        // 仅在未拖拽、非编辑模式下通知 Adapter
        if (!isDragging && !isEditMode && isDraggableAdapterReady) {
            indicesOfType(dashboardCards, DashboardCard.CardType.SUBSCRIPTION_INFO).forEach { idx ->
                draggableAdapter.notifyItemChanged(idx)
            }
        } else {
            Log.d("DashboardFragment", "Skipping subscription card update - isDragging: $isDragging, isEditMode: $isEditMode")
        }

        if (currentDashboardTheme == DashboardTheme.Poster) {
            pushDataToPosterController()
        }
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        Log.e("DashboardFragment", "Failed to update subscription info", e)
        // The failure labels are fixed strings rather than string resources, unlike the success
        // and placeholder paths.
        val subscriptionMap = mapOf(
            "profileName" to "获取失败",
            "remainingTraffic" to "--",
            "remainingTime" to "--",
            "usagePercentage" to "0%",
            "usedTraffic" to "已用: --",
            "totalTraffic" to "总计: --",
            "progressPercentage" to 0
        )
        
        latestSubscriptionInfoData = subscriptionMap
        subscriptionCards.forEach { it.data = subscriptionMap }
        // Same guard as the success path
        if (!isDragging && !isEditMode && isDraggableAdapterReady) {
            indicesOfType(dashboardCards, DashboardCard.CardType.SUBSCRIPTION_INFO).forEach { idx ->
                draggableAdapter.notifyItemChanged(idx)
            }
        }
        if (currentDashboardTheme == DashboardTheme.Poster) {
            pushDataToPosterController()
        }
    }
}
