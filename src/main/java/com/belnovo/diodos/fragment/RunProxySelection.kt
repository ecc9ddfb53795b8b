/*
 * Applies a user's proxy choice to a group and brings the UI in line with the result. It first
 * checks that the core preview is ready, then makes the selection call on the IO dispatcher.
 * selectionAttemptIds holds each group's newest attempt, so results from older attempts are
 * ignored. On failure, the adapter is restored to previousSelection and a toast is shown.
 */
package com.belnovo.diodos.fragment

import android.content.Context
import android.widget.Toast
import com.belnovo.diodos.adapter.ProxyGroupAdapter
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.Proxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProxyFragment.runProxySelection(
    groupName: String,
    attemptId: Long,
    previousSelection: ProxyGroupAdapter.GroupSelectionSnapshot?,
    shouldResetSelection: Boolean,
    proxy: Proxy
) {
    try {
        if (!isAdded) return
        
        val corePreviewReady = ensureCorePreviewLoadedForStoppedState(null)
        if (!corePreviewReady) {
            // The earlier selection is restored only if this is still the group's latest attempt,
            // so a newer choice is not overwritten; the toast is shown either way.
            val latestAttemptId = selectionAttemptIds[groupName]
            if (latestAttemptId == attemptId && previousSelection != null) {
                proxyGroupAdapter.restoreGroupSelection(groupName, previousSelection)
            }
            Toast.makeText(
                requireContext(),
                getString(R.string.select_proxy_failed),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // 在IO线程执行代理选择 API call
        val success = withContext(Dispatchers.IO) {
            selectProxySuccess(groupName, proxy, shouldResetSelection)
        }

        // 恢复到UI线程处理结果
        if (!isAdded) return
        
        // 只处理最新一次选择的结果
        val currentAttemptId = selectionAttemptIds[groupName]
        // A newer selection for this group has started and will update the UI itself, so this
        // result is dropped.
        if (currentAttemptId != attemptId) {
            return
        }

        if (success) {
            // 记录当前 IP 刷新代际
            val ctx = requireContext().applicationContext
            val prefs = ctx.getSharedPreferences("dashboard_ip_refresh", Context.MODE_PRIVATE)
            // Records the IP refresh generation seen now; maxOf stops it from moving backwards, so
            // a stored 7 against a held 9 keeps 9.
            val currentGeneration = prefs.getLong("generation", 0L)
            lastHandledSelectionGeneration = maxOf(lastHandledSelectionGeneration, currentGeneration)

            // 代理切换后使待处理的代理读取失效
            invalidatePendingProxyReadsAfterSelection()
            // A reset does not select proxy.name, so the whole group is redrawn instead of only
            // marking that proxy as current.
            if (shouldResetSelection) {
                // 对于 reset 操作，更新整个分组显示
                updateSingleGroupDisplay(groupName)
            } else {
                // 更新 adapter 中 ProxyGroup 的 current 状态
                updateProxySelectionOnly(groupName, proxy.name)
            }
        } else {
            // 恢复之前的选中状态
            previousSelection?.let { proxyGroupAdapter.restoreGroupSelection(groupName, it) }
            context?.let {
                Toast.makeText(
                    it,
                    getString(R.string.select_proxy_failed),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

    } catch (e: Exception) {
        // 只在 Fragment 仍附加时处理error
        if (isAdded) {
            // 只处理最新一次选择的error
            val currentAttemptId = selectionAttemptIds[groupName]
            // Errors from older attempts are dropped without any message; only the latest attempt
            // rolls back and shows e.message.
            if (currentAttemptId == attemptId) {
                // 恢复之前的选中状态
                previousSelection?.let { proxyGroupAdapter.restoreGroupSelection(groupName, it) }
                context?.let {
                    Toast.makeText(
                        it,
                        getString(R.string.select_proxy_failed_with_error, e.message),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }
}
