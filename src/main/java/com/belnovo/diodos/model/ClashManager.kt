/*
 * Maps the core's proxy groups into app ProxyGroup objects and keeps an in-memory cache of proxy
 * delays, keyed by profile, group and proxy name. Group queries and delay tests go through
 * withClash. Measured delays are written to the cache, and missing ones are filled from it while
 * still fresh. The profile for a cache key comes from the explicit hint, then
 * Remote.broadcasts.loadedProfileUuid, then activeProfileUuidHint. Two mutexes serialize preview
 * loads and full proxy-page refreshes, and a lock on the cache map guards it because it is shared
 * across threads.
 */
package com.belnovo.diodos.model

import android.content.Context
import com.belnovo.diodos.core.Clash
import com.belnovo.diodos.core.model.ConfigurationOverride
import com.belnovo.diodos.core.model.Provider
import com.belnovo.diodos.core.model.ProviderList
import com.belnovo.diodos.core.model.ProxySort
import com.belnovo.diodos.core.model.TunnelState
import com.belnovo.diodos.remote.Remote
import com.belnovo.diodos.service.remote.ILogObserver
import com.belnovo.diodos.util.SnapshotStrings
import java.io.File
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

class ClashManager(
    val context: Context
) {
    /**
     * Last-resort profile id, used only when neither an explicit hint nor the broadcast's loaded
     * profile is available. It is set only through setActiveProfileHint.
     */
    @Volatile
    private var activeProfileUuidHint: UUID? = null

    private val proxyPageRefreshMutex = Mutex()
    private val previewLoadMutex = Mutex()
    private val maxDelayCacheSize = 4096
    /**
     * Freshness window of 30 * 60 * 1000 = 1,800,000 ms; older entries are ignored.
     */
    private val delayCacheTtlMs = 30 * 60 * 1000L

    private data class ProxyDelayCacheKey(
        val profileUuid: UUID,
        val groupName: String?,
        val proxyName: String?
    )

    private data class ProxyDelayCacheEntry(
        val delay: Int,
        val updatedAt: Long
    )

    /**
     * Access-ordered LinkedHashMap acting as an LRU. Reads move an entry to the tail, so the least
     * recently touched key is evicted once the map grows past 4096 entries.
     */
    private val proxyDelayCache = object : LinkedHashMap<ProxyDelayCacheKey, ProxyDelayCacheEntry>(256, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<ProxyDelayCacheKey, ProxyDelayCacheEntry>?): Boolean {
            return size > maxDelayCacheSize
        }
    }

    companion object {
        private const val RULES_PAGE_SIZE = 100
        private const val RULE_STATS_LIMIT = 10

        @Volatile
        var INSTANCE: ClashManager? = null

        /**
         * One shared instance over the application context, so the delay cache and the profile
         * hint are the same for every caller.
         */
        fun getInstance(context: Context): ClashManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ClashManager(context.applicationContext).also { INSTANCE = it }
            }
        }

        fun createProxyGroupFromCore(
            name: String,
            group: com.belnovo.diodos.core.model.ProxyGroup,
            strings: SnapshotStrings?,
        ): ProxyGroup {
            // Mapped by ordinal of the core proxy type enum
            val type = when (group.type.ordinal) {
                22 -> Proxy.Type.SELECTOR
                24 -> Proxy.Type.URLTEST
                25 -> Proxy.Type.LOADBALANCE
                26 -> Proxy.Type.SMART
                else -> Proxy.Type.FALLBACK
            }
            // A proxy is marked selected when its name equals the group's now field. Names and
            // subtitles pass through strings.share when a SnapshotStrings is supplied; otherwise
            // the raw core strings are kept.
            val proxies = group.proxies.map { proxy ->
                val proxyType = when (proxy.type.ordinal) {
                    0 -> Proxy.Type.DIRECT
                    1 -> Proxy.Type.REJECT
                    5 -> Proxy.Type.SHADOWSOCKS
                    6 -> Proxy.Type.SHADOWSOCKSR
                    8 -> Proxy.Type.SOCKS5
                    9 -> Proxy.Type.HTTP
                    10 -> Proxy.Type.VMESS
                    12 -> Proxy.Type.TROJAN
                    26 -> Proxy.Type.SMART
                    28 -> Proxy.Type.SUDOKU
                    29 -> Proxy.Type.TAILSCALE
                    30 -> Proxy.Type.OPENVPN
                    31 -> Proxy.Type.EASYTIER
                    else -> Proxy.Type.UNKNOWN
                }
                Proxy(
                    strings?.share(proxy.name) ?: proxy.name,
                    proxyType,
                    proxy.delay,
                    proxy.name == group.now,
                    strings?.share(proxy.subtitle) ?: proxy.subtitle,
                )
            }
            return ProxyGroup(
                name,
                type,
                proxies,
                strings?.share(group.now) ?: group.now,
                group.icon,
                group.pinned,
            )
        }

        suspend fun queryProxyGroupNames(excludeNotSelectable: Boolean): List<String> =
            withClash {
                queryProxyGroupNames(excludeNotSelectable).filterNotNull()
            }

        suspend fun healthCheckProxy(group: String, proxy: String) {
            // Bounds the whole call to 5000 ms. On expiry, withTimeout throws
            // TimeoutCancellationException to the caller.
            withTimeout(5000) {
                healthCheckProxyAction(group, proxy)
            }
        }

        suspend fun queryOverride(slot: Clash.OverrideSlot) =
            withClash {
                queryOverride(slot)
            }
    }

    suspend fun loadActiveProfileForPreview(): UUID? {
        // Serializes concurrent preview loads. A blank id from the core yields null, and a
        // malformed non-blank id makes UUID.fromString throw IllegalArgumentException.
        previewLoadMutex.withLock {
            return withClash {
                loadActiveProfileForPreviewValue()
            }?.takeIf { it.isNotBlank() }?.let { return UUID.fromString(it) }
        }
    }

    suspend fun queryProxyDelay(proxy: String, url: String): Int =
        resolveProxyDelay(
            withClash {
                queryProxyDelay(proxy, url)
            },
            proxy,
            url,
        )

    suspend fun healthCheckProxyDelay(proxy: String, url: String): Int =
        resolveProxyDelay(
            withTimeout(5000) {
                // Tests the proxy of the group first, then reads the delay that test recorded.
                healthCheckProxyDelayAction(proxy, url)
            },
            proxy,
            url,
        )

    suspend fun queryProxyGroup(
        name: String,
        proxySort: ProxySort = ProxySort.Default,
        profileUuidHint: UUID? = null,
    ): ProxyGroup {
        // An explicit hint wins, then the broadcast's loaded profile, then the stored hint. If all
        // three are null, delays are neither cached nor filled.
        val profileUuid = profileUuidHint
            ?: Remote.broadcasts.loadedProfileUuid
            ?: activeProfileUuidHint
        return withClash {
            createProxyGroupFromCore(name, queryProxyGroup(name, proxySort), null)
                .also { mergeProxyDelayCache(profileUuid, it) }
        }
    }

    suspend fun refreshProxyGroups(
        profileUuidHint: UUID?,
        proxySort: ProxySort,
    ): List<ProxyGroup> =
        proxyPageRefreshMutex.withLock {
            val profileUuid = profileUuidHint
                ?: Remote.broadcasts.loadedProfileUuid
                ?: activeProfileUuidHint
            withClash {
                // Passing false includes groups that are not selectable, so every group is
                // returned.
                queryProxyGroupNames(false).filterNotNull().map { name ->
                    createProxyGroupFromCore(name, queryProxyGroup(name, proxySort), null)
                        .also { mergeProxyDelayCache(profileUuid, it) }
                }
            }
        }

    suspend fun resetProxySelection(group: String): Boolean =
        withClash {
            resetSelector(group)
        }.also {
            // Notifies only when the reset succeeded, passing an empty proxy name.
            if (it) notifyProxySelectionChanged(context, group, "")
        }

    fun setActiveProfileHint(uuid: UUID?) {
        activeProfileUuidHint = uuid
    }

    // Fills missing delays from the cache and records the measured ones
    private fun mergeProxyDelayCache(profileUuid: UUID?, group: ProxyGroup) {
        if (profileUuid == null) return
        val now = System.currentTimeMillis()
        for (proxy in group.proxies) {
            val delay = proxy.delay
            // Delays from 1 to 65534 count as real measurements and are cached. For example, 120
            // is stored, while 0 or 65535 falls through to a cache lookup.
            if (delay in 1 until 65535) {
                rememberProxyDelay(group.name, proxy.name, delay, profileUuid)
                continue
            }
            val cachedDelay = synchronized(proxyDelayCache) {
                val key = ProxyDelayCacheKey(profileUuid, group.name, proxy.name)
                val cached = proxyDelayCache[key]
                // For example, an entry written at time t is still used at t + 1,800,000 ms. At t
                // + 1,800,001 it is removed and the proxy keeps its own delay.
                if (cached != null && now - cached.updatedAt <= delayCacheTtlMs) {
                    cached.delay
                } else {
                    if (cached != null) proxyDelayCache.remove(key)
                    null
                }
            }
            // Overwrites the proxy's delay in place, so the returned group carries the cached
            // value.
            if (cachedDelay != null) proxy.delay = cachedDelay
        }
    }

    fun rememberProxyDelay(groupName: String?, proxyName: String?, delay: Int, uuid: UUID?) {
        val profileUuid = uuid ?: Remote.broadcasts.loadedProfileUuid
        ?: activeProfileUuidHint
        ?: return
        // Blank names and out-of-range delays are ignored, so only usable measurements enter the
        // cache.
        if (groupName.isNullOrBlank() || proxyName.isNullOrBlank() || delay !in 1 until 65535) return
        synchronized(proxyDelayCache) {
            proxyDelayCache[ProxyDelayCacheKey(profileUuid, groupName, proxyName)] = ProxyDelayCacheEntry(
                delay = delay,
                updatedAt = System.currentTimeMillis(),
            )
        }
    }

    fun resolveProxyDelay(delay: Int, groupName: String?, proxyName: String?): Int {
        // A valid measured delay is cached and returned unchanged.
        if (delay in 1 until 65535) {
            rememberProxyDelay(groupName, proxyName, delay, null)
            return delay
        }
        val uuid = Remote.broadcasts.loadedProfileUuid
            ?: activeProfileUuidHint
            ?: return delay
        val now = System.currentTimeMillis()
        synchronized(proxyDelayCache) {
            // Unlike the merge path, an expired entry is left in the map here; the raw delay is
            // returned instead.
            val cached = proxyDelayCache[ProxyDelayCacheKey(uuid, groupName, proxyName)] ?: return delay
            if (now - cached.updatedAt <= delayCacheTtlMs) return cached.delay
        }
        return delay
    }

    suspend fun selectProxy(group: String, proxy: String): Boolean =
        withClash {
            patchSelector(group, proxy)
        }.also {
            // Notifies only when the core accepted the selection.
            if (it) notifyProxySelectionChanged(context, group, proxy)
        }

    // The calls below hand straight on to the core through withClash; group summaries come back
    // as app groups like queryProxyGroup's.

    suspend fun queryProxyGroupNames(excludeNotSelectable: Boolean): List<String> =
        Companion.queryProxyGroupNames(excludeNotSelectable)

    suspend fun healthCheckProxy(group: String, proxy: String) =
        Companion.healthCheckProxy(group, proxy)

    suspend fun queryOverride(slot: Clash.OverrideSlot): ConfigurationOverride =
        Companion.queryOverride(slot)

    suspend fun patchOverride(slot: Clash.OverrideSlot, configuration: ConfigurationOverride) =
        withClash { patchOverrideAction(slot, configuration) }

    suspend fun healthCheck(group: String) = withClash { healthCheck(group) }

    /**
     * Override JSON kept from the last core prime of this profile. The core reads its overrides
     * from its own slots, so none is kept here and callers take the plain group test.
     */
    fun getLastPrimeOverrideRawJsonIfProfileMatches(profileUuid: UUID?): String? = null

    /** The group test, bounded by timeoutMs; the core already holds the profile's overrides. */
    suspend fun testGroupListDelayWithConfigJson(group: String, configJson: String, timeoutMs: Long) =
        withTimeout(timeoutMs) { healthCheck(group) }

    suspend fun releasePreviewConfig() = withClash { releasePreviewConfig() }

    suspend fun queryProxyGroupSummary(name: String, now: Boolean): ProxyGroup =
        withClash { createProxyGroupFromCore(name, queryProxyGroupSummary(name, now), null) }

    suspend fun queryTunnelState(): TunnelState = withClash { queryTunnelState() }

    suspend fun setMode(mode: TunnelState.Mode): Boolean = withClash { setMode(mode) }

    suspend fun queryTrafficNow(): Long = withClash { queryTrafficNow() }

    suspend fun queryTrafficTotal(): Long = withClash { queryTrafficTotal() }

    suspend fun queryTrafficSnapshot(): LongArray? = withClash { queryTrafficSnapshot() }

    suspend fun queryProviders(): ProviderList = withClash { queryProviders() }

    suspend fun queryProviderDetail(name: String): Provider? = withClash { queryProviderDetail(name) }

    suspend fun updateProvider(type: Provider.Type, name: String) = withClash { runUpdateProvider(type, name) }

    suspend fun sideUpdateProvider(type: Provider.Type, name: String, content: ByteArray?) =
        withClash { sideUpdateProvider(type, name, content) }

    suspend fun loadConfig(configDir: File) = withClash { loadConfigAction(configDir) }

    suspend fun queryConnections(): String? = withClash { queryConnections() }

    suspend fun queryConnectionsPaged(offset: Int, limit: Int): String? =
        withClash { queryConnectionsPaged(offset, limit) }

    suspend fun queryTopConnections(): String = withClash { queryTopConnections() }.orEmpty()

    suspend fun closeConnections(): Boolean = withClash { closeConnectionsAction() }

    suspend fun closeConnection(id: String): Boolean = withClash { closeConnectionAction(id) }

    suspend fun queryRules(offset: Int, limit: Int = RULES_PAGE_SIZE): String =
        withClash { queryRules(offset, limit) }.orEmpty()

    suspend fun queryRuleHitStats(limit: Int = RULE_STATS_LIMIT): String =
        withClash { queryRuleHitStats(limit) }.orEmpty()

    suspend fun queryRuleMissStats(limit: Int = RULE_STATS_LIMIT): String =
        withClash { queryRuleMissStats(limit) }.orEmpty()

    suspend fun setRuleDisabled(index: Int, disabled: Boolean): Boolean =
        withClash { setRuleDisabled(index, disabled) }

    suspend fun resolveProxyServer(group: String): String? = withClash { resolveProxyServer(group) }

    suspend fun cloudflareColo(ip: String): String? = withClash { cloudflareColoAction(ip) }

    /**
     * Three probes to the hop at ttl, each waiting up to 2000 ms, as MTRConfig fixes them.
     */
    suspend fun probeHop(host: String, ttl: Int): String =
        withClash { probeHop(host, ttl, 3, 2000) }.orEmpty()

    suspend fun setLogObserver(observer: ILogObserver?) = withClash { setLogObserver(observer) }

    fun startClashService() = context.startClashService()

    fun stopClashService() = context.stopClashService()
}
