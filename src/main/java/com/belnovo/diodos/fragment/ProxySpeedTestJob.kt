/*
 * Starts a speed test for every proxy in a group: loads the group on the IO dispatcher, then
 * launches one child coroutine per proxy in the receiver scope, so the tests run concurrently.
 */
package com.belnovo.diodos.fragment

import android.util.Log
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun CoroutineScope.launchProxyTests(
    groupName: String,
    speedTestProfileUuid: UUID,
    fragment: ProxyFragment,
    completedProxies: Ref.IntRef,
    totalProxies: Ref.IntRef
) {
    try {
        val group = withContext(Dispatchers.IO) {
            queryProxyGroupForSpeedTest(fragment, groupName, speedTestProfileUuid)
        }

        for (proxy in group.proxies) {
            // Children are not awaited here; the shared counter tracks how many have finished.
            launch {
                testProxyDelay(proxy, fragment, groupName, completedProxies, totalProxies)
            }
        }
    } catch (e: Exception) {
        Log.w("ProxyFragment", "测速失败 $groupName: ${e.message}")
    }
}
