/*
 * Runs a latency test for one node: it prepares the node on the main thread, then triggers a
 * health check and re-reads the group on the IO dispatcher, then shows the delay it found on the
 * main thread. If any step throws, the error is logged and the node's delay display is cleared
 * instead.
 */
package com.belnovo.diodos.service

import android.util.Log
import com.belnovo.diodos.model.Proxy

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SpeedTestProxyAction(
    private val proxy: Proxy,
    private val service: SystemProxySwitchService,
    private val groupName: String
) {
    
    suspend fun execute() {
        try {
            // 在主线程准备要测试的节点
            withContext(Dispatchers.Main) {
                service.markProxyTesting(groupName, proxy)
            }
            
            // 健康检查
            withContext(Dispatchers.IO) {
                ProxyHealthCheckAction(proxy, service, groupName).execute()
            }
            
            // 重新查询分组，按名称取出该节点的延迟
            val latestGroup = withContext(Dispatchers.IO) {
                FetchProxyGroupAction(service, groupName).execute()
            }
            val targetProxy = latestGroup.proxies.firstOrNull { it.name == proxy.name }
            // A node missing from the refreshed group, or one with no delay, yields -1, which
            // UpdateProxyDelayAction turns into an empty label.
            val bestDelay = targetProxy?.delay ?: -1
            
            // 更新界面显示
            withContext(Dispatchers.Main) {
                UpdateProxyDelayAction(bestDelay, service, groupName, proxy).execute()
            }
            
        } catch (e: Exception) {
            Log.e("Diodos", "Speed test failed for ${proxy.name}", e)
            // 清除延迟显示
            withContext(Dispatchers.Main) {
                ClearProxyDelayAction(proxy, service, groupName).execute()
            }
        }
    }
}
