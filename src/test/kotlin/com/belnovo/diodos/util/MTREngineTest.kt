/*
 * Feeds sample traceroute and ping text to MTREngine's parsers and compares the hops and addresses
 * they return. No command is run; each parser works on a single string.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.util.MTREngine.ParsedTracerouteHop
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import com.belnovo.diodos.AppTestRunner

@RunWith(AppTestRunner::class)
class MTREngineTest {
    private val engine = MTREngine(RuntimeEnvironment.getApplication())

    @Test
    fun tracerouteLinesBecomeHops() {
        // The header line plus four hop forms: a name with the address in parentheses, a bare
        // address with "ms" attached, all stars, and an address followed by stars.
        val output = """
            traceroute to example.org (93.184.215.14), 30 hops max, 60 byte packets
             1  router.lan (192.168.1.1)  0.512 ms  0.433 ms  0.401 ms
             2  10.0.0.1  3.1ms  2.9ms
             3  * * *
             4  172.16.0.9  * * 
        """.trimIndent()
        // The header parses to null and mapNotNull drops it; only the all-star hop counts as a
        // timeout, while an address with only stars has an empty time list.
        assertEquals(
            listOf(
                ParsedTracerouteHop(1, "192.168.1.1", "router.lan", listOf(0.512f, 0.433f, 0.401f), false),
                ParsedTracerouteHop(2, "10.0.0.1", null, listOf(3.1f, 2.9f), false),
                ParsedTracerouteHop(3, null, null, emptyList(), true),
                ParsedTracerouteHop(4, "172.16.0.9", null, emptyList(), false),
            ),
            output.lines().mapNotNull(engine::parseTracerouteLine),
        )
    }

    @Test
    fun pingRepliesGiveTheAnsweringAddress() {
        assertEquals("10.0.0.1", engine.parseIpFromPingOutput("From 10.0.0.1 icmp_seq=1 Time to live exceeded"))
        // When a name comes before the address in parentheses, the address is returned.
        assertEquals("192.168.1.1", engine.parseIpFromPingOutput("From router.lan (192.168.1.1) icmp_seq=1 Time to live exceeded"))
        // The "bytes from" form gives the address without its trailing colon.
        assertEquals("10.0.0.2", engine.parseIpFromPingOutput("92 bytes from 10.0.0.2: Time to live exceeded"))
        // A summary line with no answering address gives null.
        assertNull(engine.parseIpFromPingOutput("1 packets transmitted, 0 received, 100% packet loss"))
        val reply = "PING example.org (93.184.215.14) 56(84) bytes of data.\n64 bytes from 93.184.215.14: icmp_seq=1 ttl=56 time=9.8 ms"
        // The target address comes from the ping output; when the host is unknown there is none,
        // and the result is null.
        assertEquals("93.184.215.14", engine.parseTargetIpFromPingOutput(reply))
        assertNull(engine.parseTargetIpFromPingOutput("ping: unknown host nowhere"))
    }
}
