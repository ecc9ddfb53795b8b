/*
 * After a short pause, re-queries each named proxy group on the IO dispatcher and pushes the
 * result into the adapter. Nothing is pushed unless the proxy page is readable, the core is
 * running with a profile, and the refresh's generation and profile still match the current load.
 */
package com.belnovo.diodos.fragment

import android.util.Log
import com.belnovo.diodos.remote.Broadcasts
import com.belnovo.diodos.remote.Remote
import java.util.ArrayList
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun ProxyFragment.refreshComputedGroupNow(
    refreshGeneration: Long,
    targetGroupNames: ArrayList<String>,
) {
    // Captured before the delay, so a profile switch during the wait fails the later generation
    // check.
    val refreshProfileUuid = currentActiveProfileUuid()
    delay(500L)
    if (!canReadProxyPage() || Remote.broadcasts.state.value != Broadcasts.ClashState.RunningWithProfile) return
    if (!isCurrentProxyLoad(refreshGeneration, refreshProfileUuid)) return
    targetGroupNames.forEach { groupName ->
        val group =
            try {
                withContext(Dispatchers.IO) {
                    queryUpdatedGroup(groupName, refreshProfileUuid)
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops, while other errors only
                // skip this group.
                throw error
            } catch (error: Exception) {
                Log.w("ProxyFragment", "刷新自动策略组当前节点失败 $groupName: ${error.message}")
                return@forEach
            }
        // Skip this group if the coroutine was cancelled or the fragment detached meanwhile
        if (!currentCoroutineContext().isActive || !isAdded) return@forEach
        // Checked again after each query, because a newer load may have started while it ran.
        if (!isCurrentProxyLoad(refreshGeneration, refreshProfileUuid)) return@forEach
        proxyGroupAdapter.updateSingleGroupOptimized(group)
    }
}
