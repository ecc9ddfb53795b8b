package com.belnovo.diodos.converter

import android.util.Base64
import com.belnovo.diodos.converter.ProxyOperator.DedupOp
import com.belnovo.diodos.converter.ProxyOperator.RegexFilterOp
import com.belnovo.diodos.converter.ProxyOperator.RegexRenameOp
import com.belnovo.diodos.converter.ProxyOperator.RegionFilterOp
import com.belnovo.diodos.converter.ProxyOperator.ScriptOp
import com.belnovo.diodos.converter.ProxyOperator.SortOp
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.yaml.snakeyaml.Yaml
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.activity.EditorProfiles
import com.belnovo.diodos.callOffMain

@RunWith(AppTestRunner::class)
class SubscriptionServerTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: SubscriptionServer
    private val nodes = listOf(
        "trojan://pw@t.example:443?sni=t.example#US 1",
        "ss://YWVzLTEyOC1nY206cGFzcw@1.2.3.4:8388#HK 2",
        "vless://b831381d-6324-4d53-ad4f-8cda48b30811@v.example:443?security=tls&type=ws&path=%2Fws#JP 3",
    )

    @Before
    fun setUp() {
        server = SubscriptionServer.getInstance(context, ServerSocket(0).use { it.localPort })
        server.startServer()
    }

    @After
    fun tearDown() = server.stop()

    private fun get(path: String): Pair<Int, String> {
        val c = URL("http://127.0.0.1:${server.configuredPort}$path").openConnection() as HttpURLConnection
        val body = (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
        return c.responseCode to body
    }

    private fun serve(format: OutputFormat, content: String?, template: String? = null, chain: OperatorChain = OperatorChain.EMPTY) =
        get("/sub/" + server.createSubscription("list", sourceContent = content, targetFormat = format, templateId = template, operators = chain))

    private fun names(links: String) = ProxyParsers.parseLines(links).map { it.name }

    @Test
    fun everyTargetFormatIsServedFromTheSameNodesWithTheTemplateApplied() {
        val names = listOf("US 1", "HK 2", "JP 3")
        val content = nodes.joinToString("\n")
        for (format in listOf(OutputFormat.CLASH, OutputFormat.CLASH_META)) {
            val (status, body) = serve(format, content, "basic")
            assertEquals(200, status)
            val yaml = Yaml().load<Map<String, Any?>>(body)
            assertEquals(names, (yaml["proxies"] as List<Map<String, Any?>>).map { it["name"] })
            val groups = (yaml["proxy-groups"] as List<Map<String, Any?>>)
            assertEquals(listOf("🚀 节点选择", "自动选择", "全球直连", "🛑 广告拦截", "🐟 漏网之鱼"), groups.map { it["name"] })
            assertTrue(format.name, (groups[1]["proxies"] as List<*>).containsAll(names))
            assertEquals("MATCH,🐟 漏网之鱼", (yaml["rules"] as List<*>).last())
        }
        val singBox = JSONObject(serve(OutputFormat.SING_BOX, content, "basic").second).getJSONArray("outbounds")
        assertTrue((0 until singBox.length()).map { singBox.getJSONObject(it).optString("tag") }.containsAll(names))
        // Surge has no VLESS proxy, so that node is left out there.
        for ((format, carried) in listOf(OutputFormat.SURGE to names.take(2), OutputFormat.QUANTUMULT_X to names)) {
            val body = serve(format, content, "basic").second
            assertEquals(format.name, carried, names.filter { body.contains(it) })
            assertTrue(format.name, body.contains("🐟 漏网之鱼"))
        }
        assertEquals(names, names(serve(OutputFormat.URI, content).second))
        for (format in listOf(OutputFormat.BASE64, OutputFormat.SHADOWROCKET)) {
            assertEquals(names, names(String(Base64.decode(serve(format, content).second, Base64.DEFAULT))))
        }
        val v2ray = serve(OutputFormat.V2RAY, content + "\nanytls://pw@a.example:443#AnyTLS 4").second
        assertEquals(names, names(String(Base64.decode(v2ray, Base64.DEFAULT))))
    }

    @Test
    fun operatorChainRenamesFiltersSortsAndDedupsAndOutlivesARestart() {
        val chain = OperatorChain(listOf(
            DedupOp(DedupOp.KeyMode.SERVER_PORT_TYPE),
            RegexFilterOp("US|HK"),
            RegexRenameOp("^HK", "Hong Kong", false),
            SortOp(SortOp.SortField.NAME, SortDirection.DESC),
        ))
        val content = (nodes + nodes[1].replace("#HK 2", "#HK copy")).joinToString("\n")
        val id = server.createSubscription("ops", sourceContent = content, targetFormat = OutputFormat.URI, operators = chain)
        assertEquals(listOf("US 1", "Hong Kong 2"), names(get("/sub/$id").second))

        server.stop()
        server = SubscriptionServer(context, server.configuredPort).apply { startServer() }
        assertEquals(listOf("US 1", "Hong Kong 2"), names(get("/sub/$id").second))
        val listed = JSONArray(get("/api/subscriptions").second)
        assertTrue((0 until listed.length()).any { listed.getJSONObject(it).getString("id") == id })
    }

    @Test
    fun regionFilterTakesShortCodesAsWholeWords() {
        val list = ProxyParsers.parseLines("trojan://pw@t.example:443#Singapore 1\ntrojan://pw@t.example:443#IN 2")
        assertEquals(listOf("IN 2"), RegionFilterOp(listOf("in"), FilterMode.INCLUDE).apply(list).map { it.name })
    }

    @Test
    fun scriptOperatorRenamesTheServedNodesThroughTheCore() {
        EditorProfiles.freshRemote()
        val chain = OperatorChain(listOf(ScriptOp("function main(proxies) { return proxies.map(p => { p.name = 'S-' + p.name; return p; }); }", 5000)))
        val body = callOffMain { serve(OutputFormat.URI, nodes.joinToString("\n"), chain = chain).second }
        assertEquals(listOf("S-US 1", "S-HK 2", "S-JP 3"), names(body))
    }

    @Test
    fun unknownIdsEmptySourcesAndBadLinksAreRefused() {
        assertEquals(404, get("/sub/nope").first)
        assertEquals(400 to "No source configured", serve(OutputFormat.CLASH, null))
        assertEquals(500, serve(OutputFormat.CLASH, "vmess://not-base64\nss://@:0#x").first)
        assertEquals(200 to "OK", get("/health"))
    }

    @Test
    fun customRoutingBuildsRegionGroupsAndRulesFromTheSpec() {
        val spec = CustomRoutingSpec.DEFAULT.copy(
            services = emptySet(), regions = listOf("hk", "us"), blockQuic = true,
            customRules = listOf(CustomRule("DOMAIN-SUFFIX", "example.org", "hk"), CustomRule("IP-CIDR", "10.1.0.0/16", "direct")),
        )
        val id = server.createSubscription("routing", sourceContent = nodes.joinToString("\n"), targetFormat = OutputFormat.CLASH_META,
            templateId = "clash_meta_custom_routing", customRouting = spec)
        val yaml = Yaml().load<Map<String, Any?>>(get("/sub/$id").second)
        val groups = (yaml["proxy-groups"] as List<Map<String, Any?>>).associate { it["name"] to it["proxies"] }
        assertEquals(listOf("HK 2"), groups["香港节点"])
        assertEquals(listOf("US 1"), groups["美国节点"])
        assertEquals(listOf("JP 3"), groups["其他地区"])
        assertEquals(
            listOf("GEOSITE,private,DIRECT", "GEOIP,private,DIRECT,no-resolve", "DOMAIN-SUFFIX,example.org,香港节点",
                "IP-CIDR,10.1.0.0/16,DIRECT,no-resolve", "AND,((NETWORK,UDP),(DST-PORT,443)),REJECT",
                "GEOSITE,cn,国内服务", "GEOIP,CN,国内服务", "MATCH,漏网之鱼"),
            yaml["rules"],
        )
    }
}
