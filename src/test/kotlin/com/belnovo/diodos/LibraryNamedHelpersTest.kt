/*
 * Unit checks for helpers from the converter package, PathMotionMerged, Lock and the day
 * functions. Produced profile YAML is parsed back with SnakeYAML and compared as maps, and
 * subscriptions are merged through an empty operator chain. Version strings are compared,
 * SetPropertyOp edits a proxy by dotted keys, and day arithmetic is checked in a fixed time zone.
 * Each test builds its own inputs and shares only the uuid field.
 */
package com.belnovo.diodos

import androidx.collection.internal.Lock
import androidx.transition.PathMotionMerged
import com.belnovo.diodos.converter.ClashMetaProducer
import com.belnovo.diodos.converter.ClashProducer
import com.belnovo.diodos.converter.OperatorChain
import com.belnovo.diodos.converter.Proxy
import com.belnovo.diodos.converter.ProxyOperator
import java.util.Base64
import java.util.TimeZone
import kotlin.addDays
import kotlin.dayKey
import kotlin.startOfDay
import kotlin.startOfMonth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.yaml.snakeyaml.Yaml

/** The pure rules of the app code filed under library names (kotlin/, androidx/) that jobs rest on. */
@RunWith(AppTestRunner::class)
class LibraryNamedHelpersTest {
    private val uuid = "11111111-2222-3333-4444-555555555555"

    @Suppress("UNCHECKED_CAST")
    private fun proxiesOf(yaml: String) = (Yaml().load<Map<String, Any>>(yaml)["proxies"] as List<Map<String, Any?>>)

    @Test
    fun proxyOptionMapsAndSanitisingShapeTheProducedProfile() {
        val meta = proxiesOf(
            ClashMetaProducer().produce(
                listOf(
                    Proxy.VLESS("ws", "127.0.0.1", 443, uuid, network = "ws", wsOpts = Proxy.VMess.WsOpts(path = "/ws?ed=2048")),
                    Proxy.VLESS(
                        "http", "127.0.0.1", 80, uuid, network = "http",
                        httpOpts = Proxy.VMess.HttpOpts(headers = mapOf("Host" to listOf("", "a.b"), "X" to listOf(" ")), path = emptyList()),
                    ),
                ),
            ),
        )
        // The ?ed=2048 query on the ws path becomes early-data settings: the path loses the query,
        // max-early-data is 2048, and the header name is Sec-WebSocket-Protocol.
        assertEquals(
            mapOf("path" to "/ws", "early-data-header-name" to "Sec-WebSocket-Protocol", "max-early-data" to 2048),
            meta[0]["ws-opts"],
        )
        // Blank header values are dropped, so Host keeps only a.b and X, left with nothing,
        // disappears. The empty path list is left out as well.
        assertEquals(mapOf("headers" to mapOf("Host" to listOf("a.b"))), meta[1]["http-opts"])

        // ClashProducer trims the name and leaves out blank string fields, as the asserts below
        // check for username and sni.
        val plain = proxiesOf(
            ClashProducer().produce(listOf(Proxy.Http(" web ", "127.0.0.1", 8080, username = " ", password = "p", tls = true, sni = "", skipCertVerify = null))),
        ).single()
        assertEquals("web", plain["name"])
        assertEquals("p", plain["password"])
        assertFalse("username" in plain || "sni" in plain)
    }

    @Test
    fun subscriptionMergeDedupsRenamesAndFailsWhenNothingParses() {
        // Builds an ss link from the method and password in unpadded URL-safe Base64, then
        // @host:8388, then the name as the fragment.
        fun ss(host: String, name: String) =
            "ss://" + Base64.getUrlEncoder().withoutPadding().encodeToString("aes-128-gcm:pass".toByteArray()) + "@$host:8388#$name"
        // The inputs are two hk proxies on different hosts, the first host again under the name
        // again, and a line that is no proxy. With SERVER_PORT_TYPE dedup the again copy goes and
        // the second hk is renamed hk-2. The junk line is ignored, leaving two ss lines.
        val result = PathMotionMerged.mergeWithChain(
            listOf(ss("127.0.0.1", "hk") + "\n" + ss("127.0.0.2", "hk"), ss("127.0.0.1", "again"), "not a proxy"),
            OperatorChain(emptyList()),
            ProxyOperator.DedupOp.KeyMode.SERVER_PORT_TYPE,
        )
        assertEquals(listOf("hk", "hk-2"), result.proxies.map { it.name })
        assertEquals(2, result.content.lines().count { it.startsWith("ss://") })

        // When no input yields any proxy, the merge throws IllegalArgumentException rather than
        // returning an empty result.
        val failure = runCatching { PathMotionMerged.mergeWithChain(listOf("nothing here"), OperatorChain(emptyList()), null) }
        assertTrue(failure.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun versionsCompareByNumbersThenReleaseAbovePreRelease() {
        // A leading v is ignored, and missing parts count as 0. Parts compare as numbers, so 2 <
        // 10. A release ranks above its pre-release, and pre-release tags compare with each other,
        // alpha below beta.
        assertTrue(Lock.compareVersionsStatic("v1.3.0", "1.2.9") > 0)
        assertEquals(0, Lock.compareVersionsStatic("1.2", "1.2.0"))
        assertTrue(Lock.compareVersionsStatic("1.2", "1.10") < 0)
        assertTrue(Lock.compareVersionsStatic("1.2.0", "1.2.0-beta") > 0)
        assertTrue(Lock.compareVersionsStatic("1.2.0-alpha", "1.2.0-beta") < 0)
    }

    @Test
    fun setPropertyConvertsTheProxyToJsonAndBack() {
        val vmess = Proxy.VMess("v", "127.0.0.1", 443, uuid, network = "ws", wsOpts = Proxy.VMess.WsOpts(path = "/a"))
        // Dotted keys reach into nested options: ws-opts.headers.Host adds a header while the
        // existing path /a is kept, and udp is set at the top level.
        val changed = ProxyOperator.SetPropertyOp(mapOf("ws-opts.headers.Host" to "cdn.test", "udp" to true)).apply(listOf(vmess)).single()
        changed as Proxy.VMess
        assertEquals(mapOf("Host" to "cdn.test"), changed.wsOpts?.headers)
        assertEquals("/a", changed.wsOpts?.path)
        assertEquals(true, changed.udp)

        // Null values and nulls inside lists are kept, the entry with the non-string key 1 is
        // dropped, and the Char 'c' becomes the string "c".
        val json = PathMotionMerged.toJsonObject(mapOf("a" to null, 1 to "dropped", "l" to listOf(1, null, mapOf("k" to 'c'))))
        assertEquals("""{"a":null,"l":[1,null,{"k":"c"}]}""", json.toString())
    }

    @Test
    fun dayArithmeticFollowsLocalCalendarDays() {
        val saved = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))
        // The default zone is swapped for this test and restored in finally, so other tests see
        // the original zone.
        try {
            // 2026-03-28 12:00 in Berlin; the clocks go forward the next night.
            val noon = 1774695600000L
            // Adding a day keeps the local clock time, so across the night the clocks go forward
            // the gap is 23 hours, not 24.
            assertEquals(23 * 3_600_000L, addDays(noon, 1) - noon)
            assertEquals(20260329, dayKey(addDays(noon, 1)))
            // dayKey gives the local date as a yyyyMMdd integer, and four days on crosses into the
            // next month.
            assertEquals(20260401, dayKey(addDays(noon, 4)))
            assertEquals(noon - 12 * 3_600_000L, startOfDay(noon))
            // startOfMonth is local midnight on day 1, which here lies 27 whole days of 24 hours
            // before the start of this day.
            assertEquals(startOfDay(noon) - 27 * 86_400_000L, startOfMonth(noon))
        } finally {
            TimeZone.setDefault(saved)
        }
    }
}
