package com.belnovo.diodos.core

import android.os.Parcel
import com.sun.net.httpserver.HttpServer
import com.belnovo.diodos.core.bridge.Bridge
import com.belnovo.diodos.core.bridge.ClashException
import com.belnovo.diodos.core.model.ConfigurationOverride
import com.belnovo.diodos.core.model.Connection
import com.belnovo.diodos.core.model.FetchStatus
import com.belnovo.diodos.core.model.LoadProgress
import com.belnovo.diodos.core.model.Provider
import com.belnovo.diodos.core.model.ProviderList
import com.belnovo.diodos.core.model.Proxy
import com.belnovo.diodos.core.model.ProxySort
import com.belnovo.diodos.core.model.RulesResponse
import com.belnovo.diodos.core.model.SubscriptionInfo
import com.belnovo.diodos.core.model.TunnelState
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import com.belnovo.diodos.AppTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules Clash applies to the core's answers, run through the core's stand-in. */
@RunWith(AppTestRunner::class)
class ClashTest {
    private lateinit var dir: File

    private val profile = """
        mode: rule
        mixed-port: 7890
        proxies:
          - {name: hk, type: ss, server: 127.0.0.1, port: 9, cipher: aes-128-gcm, password: x}
          - {name: odd, type: not-a-protocol, server: 127.0.0.1, port: 9}
        proxy-providers:
          remote: {type: http, url: "http://127.0.0.1:1/sub", path: ./remote.yaml}
        proxy-groups:
          - {name: Proxy, type: select, proxies: [hk, odd, DIRECT]}
          - {name: Lb, type: load-balance, proxies: [hk]}
        rules:
          - DOMAIN-SUFFIX,example.com,Proxy
          - MATCH,DIRECT
    """.trimIndent()

    @Before
    fun setUp() {
        Bridge.nativeReset()
        // Reset keeps the override slots, which an earlier test's main screen may have written.
        Clash.OverrideSlot.entries.forEach { Clash.clearOverride(it) }
        dir = File(RuntimeEnvironment.getApplication().cacheDir, "profile").apply { mkdirs() }
    }

    private fun load(yaml: String) = runBlocking {
        File(dir, "config.yaml").writeText(yaml)
        val done = CompletableDeferred<Unit>()
        Bridge.nativeLoad(done, dir.absolutePath)
        done.await()
    }

    @Test
    fun groupsDecodeWithSelectionAndUnknownKinds() {
        load(profile)
        assertEquals(listOf("Proxy"), Clash.queryGroupNames(true))
        val updates = Clash.subscribeProxyUpdates()
        assertTrue(Bridge.nativePatchSelector("Proxy", "DIRECT"))
        val update = updates.tryReceive().getOrThrow()
        assertEquals(listOf("groups", "Proxy", "DIRECT"), listOf(update.type, update.group, update.proxy))
        assertFalse(Bridge.nativePatchSelector("Proxy", "missing"))
        val group = Clash.queryGroup("Proxy", ProxySort.Title)
        assertEquals(Proxy.Type.Selector, group.type)
        assertEquals("DIRECT", group.now)
        assertEquals(listOf("DIRECT", "hk", "odd"), group.proxies.map { it.name })
        assertEquals(Proxy.Type.Unknown, group.proxies.single { it.name == "odd" }.type)
    }

    @Test
    fun providersRulesAndLoadProgressDecode() {
        load(profile)
        val provider = Clash.queryProviders().single()
        assertEquals(Provider.Type.Proxy, provider.type)
        assertEquals(Provider.VehicleType.HTTP, provider.vehicleType)
        assertNull(Clash.queryProviderDetail("missing"))
        val progress = Json.decodeFromString(LoadProgress.serializer(), Bridge.nativeQueryLoadProgress())
        assertTrue(progress.finished)
        assertEquals(listOf("http://127.0.0.1:1/sub"), progress.pending)
        val rules = Json.decodeFromString<RulesResponse>(Bridge.nativeQueryRules(1, 1))
        assertEquals(2, rules.total)
        assertEquals("DIRECT", rules.rules.single().proxy)
        // A connection the core reports without counts or with partial metadata still decodes.
        val connection = Json.decodeFromString<Connection>("""{"id":"c1","metadata":{"host":"example.com"},"chains":["hk","Proxy"]}""")
        assertEquals(listOf(0L, 0L), listOf(connection.upload, connection.download))
        assertEquals("example.com" to "", connection.metadata.host to connection.metadata.destinationPort)
    }

    @Test
    fun fetchReportsItsStagesAndAFailedFetchIsAnError() = runBlocking {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        val bodies = mapOf(
            "/sub" to "proxy-providers:\n  nodes: {type: http, url: \"$base/nodes\", path: ./nodes.yaml}\nrules:\n  - MATCH,DIRECT\n",
            "/nodes" to "proxies:\n  - {name: a, type: socks5, server: 127.0.0.1, port: 9}\n",
        )
        server.createContext("/") { exchange ->
            val body = bodies[exchange.requestURI.path]?.toByteArray()
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { out -> body?.let { out.write(it) } }
        }
        server.start()
        try {
            val statuses = mutableListOf<FetchStatus>()
            Clash.fetchAndValid("$base/sub", dir.absolutePath, true) { statuses.add(it) }.await()
            assertEquals(
                listOf(FetchStatus.Action.FetchConfiguration, FetchStatus.Action.FetchConfiguration, FetchStatus.Action.FetchProviders, FetchStatus.Action.Verifying),
                statuses.map { it.action },
            )
            assertEquals(listOf("nodes"), statuses[2].args)
            val error = runCatching { Clash.fetchAndValid("$base/gone", dir.absolutePath, true) {}.await() }.exceptionOrNull()
            assertTrue(error is ClashException && error.message!!.contains("404"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun failedLoadAndFailedValidationAreErrors() = runBlocking {
        try {
            load("proxies: []\nrules:\n  - MATCH,Nowhere\n")
            fail("load of a rule with an unknown target succeeded")
        } catch (e: ClashException) {
            assertTrue(e.message!!.contains("Nowhere"))
        }
        val statuses = mutableListOf<FetchStatus>()
        val validated = Clash.validateConfigOnly(dir.absolutePath) { statuses.add(it) }
        val error = runCatching { validated.await() }.exceptionOrNull()
        assertTrue(error is ClashException)
    }

    @Test
    fun overridesLeaveUnsetFieldsOutAndDriveTheMode() {
        load(profile)
        assertEquals(ConfigurationOverride(), Clash.queryOverride(Clash.OverrideSlot.Session))
        val override = ConfigurationOverride(mode = TunnelState.Mode.Global)
        override.dns.enhancedMode = ConfigurationOverride.DnsEnhancedMode.FakeIp
        Clash.patchOverride(Clash.OverrideSlot.Session, override)
        assertEquals("""{"mode":"global","dns":{"enhanced-mode":"fake-ip"}}""", Bridge.nativeReadOverride(0))
        assertEquals(TunnelState.Mode.Global, Clash.queryTunnelState().mode)
        assertEquals(TunnelState.Mode.Global, Clash.queryConfiguration().mode)
        Clash.clearOverride(Clash.OverrideSlot.Session)
        assertEquals(TunnelState.Mode.Rule, Clash.queryTunnelState().mode)
    }

    @Test
    fun modelsCrossAParcel() {
        val override = ConfigurationOverride(httpPort = 7890, logLevel = null)
        override.sniffer.enable = false
        val providers = ProviderList(
            listOf(Provider("sub", Provider.Type.Proxy, Provider.VehicleType.HTTP, 5, SubscriptionInfo(1, 0, 3, 4))),
        )
        val parcel = Parcel.obtain()
        override.writeToParcel(parcel, 0)
        providers.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        assertEquals(override, ConfigurationOverride.createFromParcel(parcel))
        assertEquals(providers.toList(), ProviderList.createFromParcel(parcel).toList())
        parcel.recycle()
    }

    @Test
    fun identityHelpersFormatBytesAsUnsignedHex() {
        assertEquals("ff0a", byteArrayOf(-1, 10).joinToString("", transform = byteHex))
        assertEquals("{}\n{}", Clash.OverrideSlot.entries.joinToString("\n", transform = slotLabel))
    }
}
