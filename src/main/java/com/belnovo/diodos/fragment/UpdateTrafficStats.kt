/*
 * Polls the Clash manager once per call for a traffic snapshot, unpacks its two packed 64-bit
 * counters, and refreshes the fragment's text fields, a speed history, the dashboard cards and the
 * poster data. It returns early when the fragment is detached, and it resets the stats when Clash
 * isn't running. Any exception is logged, and that tick is dropped.
 */
package com.belnovo.diodos.fragment

import android.os.SystemClock
import android.util.Log
import androidx.core.app.NavUtilsMerged
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 更新流量统计数据。
 * - 查询超时 3 秒则跳过本次
 * - 拖拽期间跳过
 */
suspend fun DashboardNewFragment.updateTrafficStats() {
    try {
        if (!isAdded || context == null) return
        if (isDragging) return

        if (!isClashRunning) {
            resetTrafficStats(false)
            return
        }

        // 超时防护
        val result = withTimeoutOrNull(3000L) {
            clashManager.queryTrafficSnapshot()
        }

        if (result == null) {
            // 超时，跳过本次
            Log.w("DashboardNewFragment", "Traffic query timed out, skipping this tick")
            return
        }

        val (totalRaw, speedRaw, connections) = result

        // 累计流量
        val uploadScaled = NavUtilsMerged.scaleTraffic(totalRaw ushr 32)
        val downloadScaled = NavUtilsMerged.scaleTraffic(totalRaw and 0xffffffffL)
        totalUpload = NavUtilsMerged.trafficString(uploadScaled)
        totalDownload = NavUtilsMerged.trafficString(downloadScaled)

        // 实时速度
        val uploadSpeedBytes = scaleTraffic(speedRaw ushr 32)
        val downloadSpeedBytes = scaleTraffic(speedRaw and 0xffffffffL)
        uploadSpeed = formatSpeed(uploadSpeedBytes)
        downloadSpeed = formatSpeed(downloadSpeedBytes)

        // 更新连接数
        connectionCount = connections.toString()

        // 更新当前代理节点（带节流）
        val nowMs = SystemClock.uptimeMillis()
        // An empty node name always triggers a refresh. The uptime clock is used so that
        // wall-clock changes don't skew the 5-second throttle.
        val shouldRefreshNode = currentProxyNode.isEmpty() ||
                nowMs - lastProxyNodeRefreshAtMs >= 5000L  // 节点非空时至多每 5 秒刷新一次
        if (shouldRefreshNode) {
            lastProxyNodeRefreshAtMs = nowMs
            getCurrentProxyNodeWithDelay()
        }

        // 更新历史数据用于图表
        trafficHistory.add(Pair(uploadSpeedBytes, downloadSpeedBytes))
        // The history is kept to maxHistorySize samples, with the oldest dropped first, so the
        // chart shows a sliding window.
        if (trafficHistory.size > maxHistorySize) {
            trafficHistory.removeAt(0)
        }

        // 更新卡片展示
        updateNetworkStatsCard()
        updateTrafficChartCard()

        // 更新网络状态UI
        updateTrafficUI()

        updatePosterRuntimeData()
    } catch (e: Exception) {
        Log.e("DashboardNewFragment", "Failed to update traffic stats: ${e.message}")
    }
}
