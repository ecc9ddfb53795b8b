/*
 * Loads proxy groups for the preview, returning an empty list when the fragment is detached or the
 * core preview can't be made ready, and otherwise fetching groups on the IO dispatcher. Any error
 * reaches the caller as an exception, never as an empty list.
 */
package com.belnovo.diodos.fragment

import android.util.Log
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext

internal suspend fun ProxyFragment.loadProxyGroupsPreview(expectedProfileUuid: UUID?): List<com.belnovo.diodos.model.ProxyGroup> {
    return try {
        // 检查 Fragment 状态
        if (!isAdded) return emptyList()
        
        // 确保预览所需的核心已就绪
        val corePreviewReady = ensureCorePreviewLoadedForStoppedState(expectedProfileUuid)
        if (!corePreviewReady) {
            return emptyList()
        }
        
        // 在IO线程获取代理组数据
        val proxyGroups = withContext(Dispatchers.IO) {
            loadProxyGroupsOnline(expectedProfileUuid).also {
                if (it.isNotEmpty()) {
                    it.size
                }
            }
        }
        
        // 返回最新获取到的代理组列表
        proxyGroups
        
    } catch (e: TimeoutCancellationException) {
        // This clause must come before the CancellationException one: a timeout is a subtype of
        // it, and would otherwise be rethrown without the IOException wrapping and this log.
        Log.e("ProxyFragment", "Timeout loading core preview proxy groups")
        // 在Timeout情况下抛出异常，确保error被正确处理
        throw IOException("Proxy preview loading timed out", e)
    } catch (e: CancellationException) {
        // 协程取消直接重新抛出
        throw e
    } catch (e: Exception) {
        // Other failures are logged here, then rethrown unchanged for the caller to handle.
        Log.e("ProxyFragment", "Failed to load core preview proxy groups", e)
        // 在error情况下抛出异常，确保error被正确处理
        throw e
    }
}
