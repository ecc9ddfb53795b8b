/*
 * Measures one proxy's delay in a group: marks it as testing in the cached adapter, fetches the
 * delay on the IO dispatcher, writes it to the group adapter and bumps a shared completion
 * counter.
 */
package com.belnovo.diodos.fragment

import android.util.Log
import com.belnovo.diodos.adapter.ProxyAdapter
import com.belnovo.diodos.model.Proxy
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun testProxyDelay(
    proxy: Proxy,
    fragment: ProxyFragment,
    groupName: String,
    completedProxies: Ref.IntRef,
    totalProxies: Ref.IntRef
) {
    try {
        // 在子节点适配器上开始测速
        val proxyAdapter: ProxyAdapter? = fragment.proxyGroupAdapter.adapterCache[groupName]
        proxyAdapter?.startSpeedTest(proxy.name)
            
        val delay = withContext(Dispatchers.IO) {
            fragment.fetchUpdatedProxyDelay(groupName, proxy)
        }
        fragment.proxyGroupAdapter.updateProxyDelay(delay, groupName, proxy.name)
        completedProxies.element++
    } catch (e: Exception) {
        Log.w("ProxyFragment", "节点测速失败 ${proxy.name}: ${e.message}")
        // 失败时设置错误延迟
        fragment.proxyGroupAdapter.updateProxyDelay(65535, groupName, proxy.name)
        // Counted on failure too, so each tested proxy adds exactly one to the counter whether it
        // succeeds or fails.
        completedProxies.element++
    }
}
