/*
 * The service side of IClashManager: every call goes to the core through Bridge, and the JSON the
 * core answers with is decoded into the core models. Proxy selections the core accepts are saved
 * for the active profile, so ProfileConfigLoader can reapply them on the next load. Preview and
 * directory loads pass through ProfileConfigLoader's lifecycle gate.
 */
package com.belnovo.diodos.service

import android.util.Log
import com.belnovo.diodos.core.Clash
import com.belnovo.diodos.core.ConfigValidationCallback
import com.belnovo.diodos.core.bridge.Bridge
import com.belnovo.diodos.core.bridge.LogcatInterface
import com.belnovo.diodos.core.model.ConfigurationOverride
import com.belnovo.diodos.core.model.FetchStatus
import com.belnovo.diodos.core.model.LogMessage
import com.belnovo.diodos.core.model.Provider
import com.belnovo.diodos.core.model.ProviderList
import com.belnovo.diodos.core.model.ProxyGroup
import com.belnovo.diodos.core.model.ProxySort
import com.belnovo.diodos.core.model.TunnelState
import com.belnovo.diodos.core.model.UiConfiguration
import com.belnovo.diodos.service.clash.ProfileConfigLoader
import com.belnovo.diodos.service.clash.module.TimeZoneModule
import com.belnovo.diodos.service.data.Selection
import com.belnovo.diodos.service.remote.IClashManager
import com.belnovo.diodos.service.remote.IFetchObserver
import com.belnovo.diodos.service.remote.ILogObserver
import com.belnovo.diodos.service.store.ServiceStore
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Each instance belongs to one BaseService, whose coroutine scope runs the selection writes
 * launched here, so writes still pending are cancelled with the service; apart from that, the only
 * state kept is the JSON decoder and the current log observer.
 */
class ClashManager(private val service: BaseService) : IClashManager {
    /**
     * Unknown keys are skipped, so extra fields in the core's replies do not break decoding of
     * tunnel state, group names, configuration, providers or log lines; proxy groups and overrides
     * are decoded with Clash's own Json instances instead.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Written by setLogObserver on a binder thread and read by the core's log callback on another,
     * so the identity check in received must see the newest value.
     */
    @Volatile
    private var logObserver: ILogObserver? = null

    override fun queryTunnelState(): TunnelState =
        json.decodeFromString(TunnelState.serializer(), Bridge.nativeQueryTunnelState())

    /**
     * The core receives the enum constant's name in lower case, and its Boolean answer is returned
     * unchanged.
     */
    override fun setMode(mode: TunnelState.Mode): Boolean =
        Bridge.nativeSetTunnelMode(mode.name.lowercase())

    override fun queryTrafficTotal(): Long = Bridge.nativeQueryTrafficTotal()

    override fun queryTrafficNow(): Long = Bridge.nativeQueryTrafficNow()

    override fun queryConnectionCount(): Int = Bridge.nativeQueryConnectionCount()

    /** Total traffic, current speed and connection count, read together. */
    override fun queryTrafficSnapshot(): LongArray =
        longArrayOf(Bridge.nativeQueryTrafficTotal(), Bridge.nativeQueryTrafficNow(), Bridge.nativeQueryConnectionCount().toLong())

    override fun queryProxyGroupNames(excludeNotSelectable: Boolean): List<String?> =
        json.decodeFromString(ListSerializer(String.serializer()), Bridge.nativeQueryGroupNames(excludeNotSelectable))

    override fun queryProxyGroup(name: String, proxySort: ProxySort): ProxyGroup =
        Clash.ProxyGroupJson.decodeFromString(ProxyGroup.serializer(), Bridge.nativeQueryGroup(name, proxySort.name))

    /** The group without its full node list; the core has one summary form for both callers. */
    override fun queryProxyGroupSummary(name: String, mitmProxy: Boolean): ProxyGroup =
        Clash.ProxyGroupJson.decodeFromString(ProxyGroup.serializer(), Bridge.nativeQueryGroupSummary(name))

    override fun queryConfiguration(): UiConfiguration =
        json.decodeFromString(UiConfiguration.serializer(), Bridge.nativeQueryConfiguration())

    override fun queryProviders(): ProviderList = ProviderList(Clash.queryProviders())

    /**
     * Null or blank detail is returned as null before decoding, since decoding an empty string
     * would throw instead of reporting an unknown provider.
     */
    override fun queryProviderDetail(name: String): Provider? {
        val detail = Bridge.nativeQueryProviderDetail(name)
        if (detail.isNullOrBlank()) return null
        return json.decodeFromString(Provider.serializer(), detail)
    }

    override suspend fun loadConfig(name: String) {
        // The name is used as a directory path, and the gate keeps this load from overlapping a
        // preview load, a preview release or the runtime reset done when the core stops.
        ProfileConfigLoader.gate.withGate { ProfileConfigLoader.loadDirectory(File(name)) }
    }

    override suspend fun loadActiveProfileForPreview(): String? =
        ProfileConfigLoader.gate.withGate {
            // Only the loaded profile's uuid crosses back, as text.
            ProfileConfigLoader.loadActive(true, service, "Preview").uuid.toString()
        }

    override suspend fun releasePreviewConfig() {
        ProfileConfigLoader.gate.withGate { ProfileConfigLoader.releasePreview() }
    }

    /**
     * The selection is saved only when the core accepts it, a profile is active and that profile
     * is an imported one. The save runs in the service scope, so the binder call returns at once
     * and the result does not depend on whether the save succeeds.
     */
    override fun patchSelector(name: String, selected: String): Boolean {
        val accepted = Bridge.nativePatchSelector(name, selected)
        if (accepted) {
            // The active profile is read at call time, so the selection is filed under whichever
            // profile is active now.
            val uuid = ServiceStore(service).activeProfile
            if (uuid != null) {
                service.launch {
                    runCatching {
                        if (ImportedDao().exists(uuid)) SelectionDao().setSelected(Selection(uuid, name, selected))
                    }.onFailure { Log.w("Diodos", "Save selection of $name: $it", it) }
                }
            }
        }
        return accepted
    }

    /**
     * Unlike patchSelector, the removal does not check ImportedDao first, and a failed removal is
     * dropped without a log line.
     */
    override fun resetSelector(name: String): Boolean {
        val reset = Bridge.nativeResetSelector(name)
        val uuid = ServiceStore(service).activeProfile
        if (reset && uuid != null) {
            service.launch {
                runCatching { SelectionDao().removeSelection(uuid, name) }
            }
        }
        return reset
    }

    override suspend fun syncMrsBundle(url: String, observe: IFetchObserver?) {
        // The observer is boxed in a Ref so that reportStatus can null it after it throws; later
        // statuses from the same sync then read the cleared box and skip it.
        val observer = Ref.ObjectRef<IFetchObserver?>().apply { element = observe }
        val done = CompletableDeferred<Unit>()
        // The core completes done when the sync ends, and the await below suspends until then; if
        // done is never completed, this call never returns.
        Bridge.nativeSyncMrsBundle(ConfigValidationCallback({ reportStatus(observer, it) }, done), url)
        done.await()
    }

    override suspend fun healthCheck(name: String) {
        val done = CompletableDeferred<Unit>()
        // Same pattern as the sync: the core gets done and completes it when the check finishes,
        // and the caller stays suspended until that happens.
        Bridge.nativeHealthCheck(done, name)
        done.await()
    }

    /** Tests one node against the core's default test URL; the group only names where it sits. */
    override suspend fun healthCheckProxy(group: String, name: String) {
        val done = CompletableDeferred<Unit>()
        Bridge.nativeHealthCheckProxy(done, name, "")
        done.await()
    }

    override fun queryProxyDelay(name: String, url: String): Int = Bridge.nativeQueryProxyDelay(name, url)

    override suspend fun updateProvider(type: Provider.Type, name: String) {
        val done = CompletableDeferred<Unit>()
        Bridge.nativeUpdateProvider(done, type.name, name)
        done.await()
    }

    override suspend fun sideUpdateProvider(type: Provider.Type, name: String, content: ByteArray?) {
        val done = CompletableDeferred<Unit>()
        // The content bytes go to the core as given, and null is passed through unchanged.
        Bridge.nativeSideUpdateProvider(done, name, "", content)
        done.await()
    }

    /**
     * The slot is sent to the core by its ordinal, so reordering Clash.OverrideSlot's constants
     * changes which stored override each slot reads, writes and clears.
     */
    override fun queryOverride(slot: Clash.OverrideSlot): ConfigurationOverride =
        Clash.ConfigurationOverrideJson.decodeFromString(ConfigurationOverride.serializer(), Bridge.nativeReadOverride(slot.ordinal))

    override fun patchOverride(slot: Clash.OverrideSlot, oc: ConfigurationOverride) {
        Bridge.nativeWriteOverride(slot.ordinal, Clash.ConfigurationOverrideJson.encodeToString(ConfigurationOverride.serializer(), oc))
    }

    override fun clearOverride(slot: Clash.OverrideSlot) {
        Bridge.nativeClearOverride(slot.ordinal)
    }

    override fun queryConnections(): String? = Bridge.nativeQueryConnections()

    /**
     * The core pages by page number, so the offset is turned into one by pageOf.
     */
    override fun queryConnectionsPaged(offset: Int, limit: Int): String? =
        Bridge.nativeQueryConnectionsPage(pageOf(offset, limit), limit)

    override fun queryTopConnections(): String? = Bridge.nativeQueryTopConnections(TOP_CONNECTIONS)

    override fun closeConnections(): Boolean = Bridge.nativeCloseConnections()

    override fun closeConnection(connectionId: String): Boolean = Bridge.nativeCloseConnection(connectionId)

    override fun queryRules(offset: Int, limit: Int): String? = Bridge.nativeQueryRules(pageOf(offset, limit), limit)

    override fun queryRuleHitStats(flags: Int): String? = Bridge.nativeQueryRuleHitStats(flags)

    override fun queryRuleMissStats(flags: Int): String? = Bridge.nativeQueryRuleMissStats(flags)

    override fun setRuleDisabled(index: Int, disabled: Boolean): Boolean = Bridge.nativeSetRuleDisabled(index, disabled)

    override fun resolveProxyServer(tag: String): String? = Bridge.nativeResolveProxyServer(tag)

    override fun probeHop(address: String, hop: Int, probes: Int, depth: Int): String? =
        Bridge.nativeProbeHop(address, hop, probes, depth)

    override fun cloudflareColo(host: String, port: Int): String? = Bridge.nativeCloudflareColo(host, port)

    override fun mitmCertificate(wantPem: Boolean): String? = Bridge.nativeMitmCertificate("", wantPem)

    override fun mitmExchanges(query: String): String? = Bridge.nativeMitmExchanges(query)

    override fun mitmSessions(limit: Int): String? = Bridge.nativeMitmSessions(limit)

    override fun mitmParseModule(source: String): String? = Bridge.nativeMitmParseModule(source)

    override fun extCall(action: String, params: String): String? = Bridge.nativeExtCall(action, params)

    /**
     * Forwards the core's log lines to the observer until it is replaced, cleared or fails; a
     * failing observer (its app side is gone) is dropped.
     */
    override fun setLogObserver(observer: ILogObserver?) {
        // The field is set before anything else, so an earlier subscription sees a different
        // observer and drops every line after this; a null observer only clears the field and
        // subscribes nothing new.
        logObserver = observer
        if (observer == null) return
        Bridge.nativeSubscribeLogcat(object : LogcatInterface {
            override fun received(info: String) {
                // Identity, not equality, is compared, so only the callback made for this exact
                // observer forwards lines.
                if (logObserver !== observer) return
                try {
                    observer.newItem(json.decodeFromString(LogMessage.serializer(), info))
                } catch (e: Exception) {
                    logObserver = null
                    Log.w("Diodos", "Deliver log: $e", e)
                }
            }
        })
    }

    /** While the UI is in the background, the proxy-update relay stays quiet. */
    override fun setUiForeground(isForeground: Boolean) {
        TimeZoneModule.uiForeground = isForeground
    }

    companion object {
        /**
         * The number of entries queryTopConnections asks the core for.
         */
        private const val TOP_CONNECTIONS = 50

        /**
         * Integer division rounds down: offset 120 with limit 50 gives page 2, whose entries start
         * at 100. A zero or negative limit gives page 0 and avoids dividing by zero.
         */
        private fun pageOf(offset: Int, limit: Int): Int = if (limit > 0) offset / limit else 0

        /**
         * Passes a fetch status to the observer held in ref; an observer that throws is dropped so
         * later statuses skip it.
         */
        @JvmStatic
        fun reportStatus(ref: Ref.ObjectRef<*>, status: FetchStatus): Any {
            // The unchecked cast holds because the only Ref built in this class, in syncMrsBundle,
            // holds an IFetchObserver or null.
            @Suppress("UNCHECKED_CAST")
            val observer = ref as Ref.ObjectRef<IFetchObserver?>
            try {
                // A null element, either because no observer was given or because it was dropped
                // earlier, skips the status without any call.
                observer.element?.updateStatus(status)
            } catch (e: Exception) {
                observer.element = null
                Log.w("Diodos", "Report fetch status: $e", e)
            }
            // Unit is returned as Any, so the result can serve as the value of the callback lambda
            // in syncMrsBundle.
            return Unit
        }
    }
}
