/*
 * Runs one proxy delay test and pushes the result to the group adapter and an external adapter.
 * Batch tests take the delay straight from healthCheckProxyDelay. Single tests run
 * healthCheckProxy, refresh the group, then read the delay back from the adapter. Every path ends
 * the spinners on both adapters.
 */
package com.belnovo.diodos.fragment

import android.util.Log
import com.belnovo.diodos.adapter.ProxyAdapter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext

suspend fun ProxyFragment.runSpeedTest(
    nodeKey: String,
    groupName: String,
    proxyName: String,
    partOfBatch: Boolean,
    primaryAdapter: ProxyAdapter?,
    externalAdapter: ProxyAdapter?
) {
    try {
        // If the preview can't be loaded, the test is skipped and -1 is written, the same value
        // the generic failure path records.
        if (!ensureCorePreviewLoadedForStoppedState(null)) {
            primaryAdapter?.endSpeedTest(proxyName)
            externalAdapter?.endSpeedTest(proxyName)
            proxyGroupAdapter.updateProxyDelay(-1, groupName, proxyName)
            updateExternalDelay(externalAdapter, proxyName, -1)
            return
        }

        if (partOfBatch) {
            val delay = withContext(Dispatchers.IO) {
                clashManager.healthCheckProxyDelay(groupName, proxyName)
            }
            proxyGroupAdapter.updateProxyDelay(delay, groupName, proxyName)
            primaryAdapter?.endSpeedTest(proxyName)
            externalAdapter?.endSpeedTest(proxyName)
            updateExternalDelay(externalAdapter, proxyName, delay)
            return
        }

        withContext(Dispatchers.IO) {
            clashManager.healthCheckProxy(groupName, proxyName)
        }
        // The group is re-read first, so the rows redrawn by endSpeedTest show the new delay.
        updateSingleGroupDisplay(groupName)
        primaryAdapter?.endSpeedTest(proxyName)
        externalAdapter?.endSpeedTest(proxyName)
        // A missing group or proxy yields -1, and only a positive delay is forwarded to the
        // external adapter.
        val latestDelay = proxyGroupAdapter.proxyGroups.toList()
            .find { it.name == groupName }
            ?.proxies
            ?.find { it.name == proxyName }
            ?.delay ?: -1
        if (latestDelay > 0) {
            updateExternalDelay(externalAdapter, proxyName, latestDelay)
        }
    } catch (e: TimeoutCancellationException) {
        Log.w("ProxyFragment", "代理测速超时 " + proxyName)
        primaryAdapter?.endSpeedTest(proxyName)
        externalAdapter?.endSpeedTest(proxyName)
        // A timeout records 65535 on both adapters, distinct from the -1 used for other failures.
        proxyGroupAdapter.updateProxyDelay(65535, groupName, proxyName)
        updateExternalDelay(externalAdapter, proxyName, 65535)
    } catch (e: CancellationException) {
        primaryAdapter?.endSpeedTest(proxyName)
        externalAdapter?.endSpeedTest(proxyName)
        throw e
    } catch (e: Exception) {
        Log.w("ProxyFragment", "代理测速失败 " + proxyName + ": " + e.message)
        primaryAdapter?.endSpeedTest(proxyName)
        externalAdapter?.endSpeedTest(proxyName)
        proxyGroupAdapter.updateProxyDelay(-1, groupName, proxyName)
        updateExternalDelay(externalAdapter, proxyName, -1)
    } finally {
        // Runs on every path, so the nodeKey entry is always cleared and endSpeedTest is called
        // again even after success.
        activeSpeedTestJobs.remove(nodeKey)
        primaryAdapter?.endSpeedTest(proxyName)
        externalAdapter?.endSpeedTest(proxyName)
    }
}
