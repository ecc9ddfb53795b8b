/*
 * Reacts to service and proxy broadcasts by updating the dashboard controller's running state,
 * uptime display and IP lookups. Profile loads and proxy switches clear the cached IP and ISP,
 * reset IP client connections and force a fresh fetch. Start and stop also reset connections and
 * refetch, with start first waiting five seconds. Profile update events are ignored.
 */
package com.belnovo.diodos.view

import com.belnovo.diodos.remote.Broadcasts
import com.belnovo.diodos.util.IpAddressUtil
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ServiceObserver(private val controller: PosterDashboardController) : Broadcasts.Observer, Broadcasts.ProxySelectionObserver {
    override fun onProfileLoaded() {
        controller.lastIp = ""
        controller.lastIsp = ""
        try {
            // A failed reset is swallowed so the forced fetch below still runs.
            IpAddressUtil.resetIpClientConnections()
        } catch (_: Exception) {}
        controller.startIpFetcher(isInitial = true)
    }

    override fun onProxySelectionChanged(
        groupTag: String?,
        proxyName: String?,
        timestamp: Long
    ) {
        controller.lastIp = ""
        controller.lastIsp = ""
        try {
            IpAddressUtil.resetIpClientConnections()
        } catch (_: Exception) {}
        controller.startIpFetcher(isInitial = true)
    }

    override fun onStarted() {
        controller.statusObserver.onServiceStatusChanged(true)
        controller.isServiceRunning = true
        controller.serviceStartTime = controller.resolveServiceStartTime()
        controller.refreshProxyUptimeView()
        IpAddressUtil.resetIpClientConnections()
        // Any fetch in flight is cancelled and replaced, so repeated starts within 5 s collapse
        // into one delayed fetch.
        controller.ipFetchJob?.cancel()
        controller.ipFetchJob = controller.scope.launch {
            delay(5000L)
            controller.startIpFetcher(isInitial = true)
        }
        controller.startSubscriptionFetcher()
    }

    override fun onStopped(startError: String?) {
        controller.statusObserver.onServiceStatusChanged(false)
        controller.isServiceRunning = false
        controller.serviceStartTime = 0L
        try {
            // Removes the persisted start time, and a failed edit is ignored so the refresh and
            // fetch still run.
            controller.uptimePrefs.edit().remove("service_start_time").apply()
        } catch (_: Exception) {}
        controller.refreshProxyUptimeView()
        IpAddressUtil.resetIpClientConnections()
        controller.startIpFetcher(isInitial = true)
    }

    /**
     * Only marks the service stopped, and unlike onStopped it leaves the saved start time and IP
     * state untouched.
     */
    override fun onServiceRecreated() {
        controller.isServiceRunning = false
        controller.serviceStartTime = 0L
        controller.refreshProxyUptimeView()
    }

    override fun onProfileChanged() {
        controller.statusObserver.onActiveProfileChanged()
    }
    override fun onProfileUpdateStarted(profileUUID: UUID?) {}
    override fun onProfileUpdateCompleted(profileUUID: UUID?) {}
    override fun onProfileUpdateFailed(profileUUID: UUID?, message: String?) {}
}
