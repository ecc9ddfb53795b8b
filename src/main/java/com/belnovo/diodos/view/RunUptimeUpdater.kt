/*
 * Refreshes the proxy uptime view, then waits one second, repeating until the given scope stops
 * being active.
 */
package com.belnovo.diodos.view

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * 在 [scope] 活跃期间每秒刷新一次代理运行时间（先刷新，再等待）。
 */
internal suspend fun PosterDashboardController.runUptimeUpdater(scope: CoroutineScope) {
    while (scope.isActive) {
        refreshProxyUptimeView()
        delay(1000L)
    }
}
