/*
 * Runs a delay test over a list of proxy groups for the currently active profile, then pushes the
 * resulting delay changes into the group list. It first sums proxy counts for progress logging,
 * then tests all groups concurrently on the IO dispatcher and waits for every one. Buffered delay
 * updates are applied only afterwards, followed by a re-query when sorting by delay and stopping
 * the animation.
 */
package com.belnovo.diodos.fragment

import android.util.Log
import com.belnovo.diodos.core.model.ProxySort
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun ProxyFragment.performRealTimeSpeedTest(groupNames: ArrayList<String>) {
    // Every group test must still match this captured profile; if the core preview switches
    // profiles mid-run, the remaining groups are skipped rather than tested against the wrong
    // configuration.
    val expectedProfileUuid = currentActiveProfileUuid()
    clashManager.setActiveProfileHint(expectedProfileUuid)

    // Used only as the proxy total in progress logs; groups whose lookup fails add nothing to it.
    var totalProxiesById = 0
    var processedCount = 0

    for (groupName in groupNames) {
        try {
            val proxyGroup = withContext(Dispatchers.IO) {
                queryGroupForSpeedTest(groupName, expectedProfileUuid)
            }
            totalProxiesById += proxyGroup.proxies.size
        } catch (e: Exception) {
            Log.w("ProxyFragment", "获取代理组失败 $groupName: ${e.message}")
        }
    }

    coroutineScope {
        val jobs = groupNames.map { groupName ->
            launch {
                try {
                    withContext(Dispatchers.IO) {
                        val currentProfile = currentActiveProfileUuid()
                        // A skipped group returns normally from withContext, so it is still
                        // counted as completed below.
                        if (currentProfile != expectedProfileUuid) {
                            Log.w("ProxyFragment", "测速时核心状态已变化，跳过 $groupName (期望: $expectedProfileUuid, 实际: ${currentProfile ?: "null"})")
                            return@withContext
                        }

                        // A non-null result means override JSON exists for this same profile;
                        // otherwise the plain group test runs.
                        val configData = clashManager.getLastPrimeOverrideRawJsonIfProfileMatches(expectedProfileUuid)
                        if (configData != null) {
                            try {
                                clashManager.testGroupListDelayWithConfigJson(groupName, configData, 3000)
                            } catch (e: Exception) {
                                val errorMessage = e.message ?: ""
                                // These four messages mean the core or profile is unusable, so no
                                // fallback is tried; any other error reloads the core preview and
                                // retries with the plain test, whose own failure reaches the outer
                                // catch.
                                if (errorMessage.contains("Core unavailable") ||
                                    errorMessage.contains("PROFILE_MISMATCH") ||
                                    errorMessage.contains("PROFILE_MISSING") ||
                                    errorMessage.contains("TLS handshake")) {
                                    Log.w("ProxyFragment", "传递覆盖测速失败（核心不可用/Profile不匹配/未就绪/TLS握手异常）: $groupName, 跳过该组")
                                } else {
                                    Log.w("ProxyFragment", "传递覆盖测速失败: $groupName, 回退到普通测速")
                                    ensureCorePreviewLoadedForStoppedState()
                                    clashManager.healthCheck(groupName)
                                }
                            }
                        } else {
                            try {
                                clashManager.healthCheck(groupName)
                            } catch (e: Exception) {
                                // Both paths rethrow, so every plain-test failure is logged and
                                // counted by the outer catch.
                                val errorMessage = e.message ?: ""
                                if (errorMessage.contains("Core unavailable")) {
                                    Log.w("ProxyFragment", "测速失败（核心不可用）: $groupName, 跳过该组")
                                    throw e
                                }
                                throw e
                            }
                        }
                        // The delays the core measured are read back for the one pass below;
                        // groups run concurrently, so the buffer is written under its lock.
                        val measured = queryGroupForSpeedTest(groupName, expectedProfileUuid).proxies.associateTo(mutableMapOf()) { it.name to it.delay }
                        synchronized(proxyGroupAdapter.pendingDelayUpdates) { proxyGroupAdapter.pendingDelayUpdates[groupName] = measured }
                    }
                    val completed = ++processedCount
                    Log.d("ProxyFragment", "真实测速完成: $groupName ($completed/${groupNames.size}, 代理总数 $totalProxiesById)")
                } catch (e: Exception) {
                    // Failures are counted too, so every group adds one to processedCount.
                    processedCount++
                    Log.e("ProxyFragment", "测速失败: $groupName, err=${e.message}")
                }
            }
        }
        jobs.forEach { it.join() }
    }

    // Delay results buffered in the adapter are applied here in one pass after all tests, and the
    // map is cleared so they are not applied twice.
    val pendingUpdates = proxyGroupAdapter.pendingDelayUpdates
    if (pendingUpdates.isNotEmpty()) {
        // Insertion-ordered set, so each group row is notified once even when several of its
        // proxies changed.
        val updatedGroupPositions = LinkedHashSet<Int>()
        for ((groupName, delayUpdates) in pendingUpdates) {
            // 查找代理组位置
            val groupPosition = proxyGroupAdapter.findGroupPosition(groupName)
            // Groups no longer in the adapter are skipped, but their pending entries are still
            // cleared.
            if (groupPosition != -1) {
                // 更新 ProxyAdapter（如果有延迟更新）
                for (proxyName in delayUpdates.keys) {
                    // 直接查找代理索引
                    val proxyIndex = proxyGroupAdapter.proxyGroups[groupPosition].proxies.indexOfFirst { it.name == proxyName }
                    if (proxyIndex != -1) {
                        // The node adapter shows the group's own proxy objects.
                        proxyGroupAdapter.proxyGroups[groupPosition].proxies[proxyIndex].delay = delayUpdates.getValue(proxyName)
                        val proxyAdapter = proxyGroupAdapter.adapterCache[groupName]
                        // 只更新延迟显示（通过 payload）
                        proxyAdapter?.notifyItemChanged(proxyIndex, "delay_update")
                    }
                }
                
                updatedGroupPositions.add(groupPosition)
            }
        }
        // 只更新相关代理组的延迟显示（通过 payload）
        for (position in updatedGroupPositions) {
            proxyGroupAdapter.notifyItemChanged(position, "delay_update")
        }
        // 清理待更新延迟数据
        pendingUpdates.clear()
    }

    // 按延迟排序时：重新查询每个组的显示
    if (currentSort == ProxySort.Delay) {
        // Under delay sorting, new delays can reorder proxies, so each group is re-queried; a
        // failure affects only that group.
        for (groupName in groupNames) {
            try {
                updateSingleGroupDisplay(groupName)
            } catch (e: Exception) {
                Log.w("ProxyFragment", "重新查询代理组失败 $groupName: ${e.message}")
            }
        }
    }

    stopSpeedTestAnimation()
}
