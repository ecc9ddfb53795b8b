/*
 * What the app may ask of the running core through the service: tunnel mode and traffic, proxy
 * groups and selection, delay tests, providers, override slots, connections and rules, network
 * probes and the MITM helpers. IClashManagerProxy carries each call across the binder and
 * IClashManagerDelegate serves it; service.ClashManager does the work.
 */
package com.belnovo.diodos.service.remote

import com.belnovo.diodos.core.Clash
import com.belnovo.diodos.core.model.ConfigurationOverride
import com.belnovo.diodos.core.model.Provider
import com.belnovo.diodos.core.model.ProviderList
import com.belnovo.diodos.core.model.ProxyGroup
import com.belnovo.diodos.core.model.ProxySort
import com.belnovo.diodos.core.model.TunnelState
import com.belnovo.diodos.core.model.UiConfiguration

/**
 * Plain methods return at once, while the suspend ones must be called from a coroutine and may
 * wait for the core before returning. Many results come back as nullable text that the caller
 * parses.
 */
interface IClashManager {
    fun queryTunnelState(): TunnelState
    fun setMode(mode: TunnelState.Mode): Boolean
    fun queryTrafficTotal(): Long
    fun queryTrafficNow(): Long
    fun queryConnectionCount(): Int
    /**
     * Null is allowed here, so callers must handle a missing snapshot.
     */
    fun queryTrafficSnapshot(): LongArray?
    fun queryProxyGroupNames(excludeNotSelectable: Boolean): List<String?>
    /**
     * Returns the full group ordered by the given sort; the summary variant instead takes a flag
     * in place of a sort.
     */
    fun queryProxyGroup(name: String, proxySort: ProxySort): ProxyGroup
    fun queryProxyGroupSummary(name: String, mitmProxy: Boolean): ProxyGroup
    fun queryConfiguration(): UiConfiguration
    fun queryProviders(): ProviderList
    fun queryProviderDetail(name: String): Provider?
    suspend fun loadConfig(name: String)
    /**
     * Null is a possible result, so callers must handle it.
     */
    suspend fun loadActiveProfileForPreview(): String?
    suspend fun releasePreviewConfig()
    fun patchSelector(name: String, selected: String): Boolean
    fun resetSelector(name: String): Boolean
    /**
     * Progress of the sync goes to the observer when one is passed; null means nobody is told.
     */
    suspend fun syncMrsBundle(url: String, observe: IFetchObserver?)
    suspend fun healthCheck(name: String)
    suspend fun healthCheckProxy(group: String, name: String)
    fun queryProxyDelay(name: String, url: String): Int
    suspend fun updateProvider(type: Provider.Type, name: String)
    /**
     * content is nullable, so an update can be sent with no bytes attached.
     */
    suspend fun sideUpdateProvider(type: Provider.Type, name: String, content: ByteArray?)
    /**
     * All three override calls name the same slot, which keeps each override separate from the
     * others.
     */
    fun queryOverride(slot: Clash.OverrideSlot): ConfigurationOverride
    fun patchOverride(slot: Clash.OverrideSlot, oc: ConfigurationOverride)
    fun clearOverride(slot: Clash.OverrideSlot)
    /**
     * queryConnectionsPaged and queryRules take an offset and a limit, so a screen can fetch a
     * long list one page at a time.
     */
    fun queryConnections(): String?
    fun queryConnectionsPaged(offset: Int, limit: Int): String?
    fun queryTopConnections(): String?
    fun closeConnections(): Boolean
    /**
     * The Boolean reports whether the call succeeded for that id.
     */
    fun closeConnection(connectionId: String): Boolean
    fun queryRules(offset: Int, limit: Int): String?
    fun queryRuleHitStats(flags: Int): String?
    fun queryRuleMissStats(flags: Int): String?
    fun setRuleDisabled(index: Int, disabled: Boolean): Boolean
    /**
     * These helpers all return nullable text, so each caller must handle null.
     */
    fun resolveProxyServer(tag: String): String?
    fun probeHop(address: String, hop: Int, probes: Int, depth: Int): String?
    fun cloudflareColo(host: String, port: Int): String?
    fun mitmCertificate(wantPem: Boolean): String?
    fun mitmExchanges(query: String): String?
    fun mitmSessions(limit: Int): String?
    fun mitmParseModule(source: String): String?
    fun extCall(action: String, params: String): String?
    fun setLogObserver(observer: ILogObserver?)
    /**
     * Only passes on whether an app screen is in the foreground; any effect on the service happens
     * in the code that serves the call.
     */
    fun setUiForeground(isForeground: Boolean)
}
