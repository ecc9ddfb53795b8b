/*
 * Chooses which proxy groups a delay test should cover, based on how the proxy list is currently
 * displayed, and starts the real-time test for them. The core preview must load first; if it fails
 * or no group qualifies, the speed-test animation is stopped here, because the test that would
 * otherwise stop it never starts.
 */
package com.belnovo.diodos.fragment

import android.util.Log
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.model.ProxyDisplayMode
import com.belnovo.diodos.model.ProxyGroup
import kotlinx.coroutines.launch

internal suspend fun ProxyFragment.performSmartCoreSpeedTest() {
    try {
        if (!ensureCorePreviewLoadedForStoppedState()) {
            stopSpeedTestAnimation()
            Toast.makeText(requireContext(), "配置预览加载失败，无法测速", Toast.LENGTH_SHORT).show()
            return
        }

        // LIST tests every expanded group, or else the first group; TAB tests only the selected
        // group; CARD tests one group: the remembered card group if it still exists, otherwise the
        // first visible one.
        val groupsToTest: List<ProxyGroup> = when (currentDisplayMode) {
            ProxyDisplayMode.LIST -> {
                val expandedGroups = proxyGroupAdapter.proxyGroups.filter { proxyGroupAdapter.isGroupExpanded(it.name) }
                if (expandedGroups.isNotEmpty()) {
                    expandedGroups
                } else {
                    val firstVisibleGroup = proxyGroupAdapter.proxyGroups.getOrNull(0)
                    if (firstVisibleGroup != null) {
                        listOf(firstVisibleGroup)
                    } else {
                        Log.w("ProxyFragment", "智能 core 测速（列表模式）：无可用代理组")
                        emptyList()
                    }
                }
            }

            ProxyDisplayMode.TAB -> {
                val allGroups = proxyGroupAdapter.proxyGroups
                val selectedGroup = allGroups.firstOrNull { it.name == selectedProxyGroup }
                if (selectedGroup != null) {
                    listOf(selectedGroup)
                } else {
                    Log.w("ProxyFragment", "智能 core 测速（标签模式）：选中的代理组不存在: $selectedProxyGroup")
                    emptyList()
                }
            }

            ProxyDisplayMode.CARD -> {
                val allGroups = proxyGroupAdapter.proxyGroups
                var preferred = activeCardGroup?.let { name -> allGroups.firstOrNull { it.name == name } }
                if (preferred == null) {
                    val visibleGroups: List<ProxyGroup> = run {
                        val lm = recyclerView.layoutManager as? LinearLayoutManager
                        if (lm == null) {
                            allGroups
                        } else {
                            val first = lm.findFirstVisibleItemPosition()
                            val last = lm.findLastVisibleItemPosition()
                            if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) {
                                allGroups
                            } else {
                                // Clamps the visible range to the list: with first = 2, last = 7
                                // and 5 groups, safeLast is 4 and subList(2, 5) yields groups 2 to
                                // 4.
                                val safeFirst = first.coerceAtLeast(0)
                                val safeLast = last.coerceAtMost(allGroups.size - 1)
                                allGroups.subList(safeFirst, safeLast + 1)
                            }
                        }
                    }
                    preferred = visibleGroups.firstOrNull() ?: allGroups.firstOrNull()
                }
                if (preferred != null) {
                    // The chosen card group is remembered, so later tests reuse it while it
                    // exists.
                    activeCardGroup = preferred.name
                    listOf(preferred)
                } else {
                    emptyList()
                }
            }
        }

        if (groupsToTest.isEmpty()) {
            stopSpeedTestAnimation()
            return
        }

        val groupNames = ArrayList<String>(groupsToTest.size)
        for (group in groupsToTest) {
            groupNames.add(group.name)
        }
        // Launched in the fragment's scope, so this function returns without waiting, and failures
        // inside the test are not caught by the catch below.
        launch {
            performRealTimeSpeedTest(groupNames)
        }
    } catch (e: Exception) {
        // Errors while choosing groups stop the animation so it does not keep running.
        Log.e("ProxyFragment", "智能 core 测速失败: ${e.message}")
        stopSpeedTestAnimation()
    }
}
