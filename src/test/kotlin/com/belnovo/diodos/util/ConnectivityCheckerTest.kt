/*
 * Points the JVM's default ProxySelector at a loopback server that records each CONNECT target and
 * refuses it with 403, so every probe ConnectivityChecker makes fails without leaving the machine.
 * The test watches the checker's state flow move from running with all results PENDING to finished
 * with all FAILED. It then compares the recorded tunnels against two attempts per target.
 */
package com.belnovo.diodos.util

import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.belnovo.diodos.AppTestRunner

@RunWith(AppTestRunner::class)
class ConnectivityCheckerTest {
    /**
     * The default selector is JVM-wide, so the original is kept and restored in restore().
     */
    private val initialSelector = ProxySelector.getDefault()
    /**
     * Written by the server thread and read by the test, so every access holds its lock.
     */
    private val tunnels = mutableListOf<String>()
    /** A local proxy that refuses every tunnel, so no probe leaves this machine and each one fails. */
    private val proxy = ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress())

    init {
        // The daemon thread cannot keep the JVM alive, and the loop ends when accept() fails after
        // close().
        thread(isDaemon = true) {
            while (!proxy.isClosed) {
                val socket = runCatching { proxy.accept() }.getOrNull() ?: break
                socket.use {
                    // A CONNECT request line reads "CONNECT host:port HTTP/1.1", so its second
                    // field is the target; a missing field is recorded as an empty string.
                    val head = it.getInputStream().bufferedReader().readLine().orEmpty()
                    synchronized(tunnels) { tunnels += head.split(' ').getOrElse(1) { "" } }
                    it.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
                }
            }
        }
        ProxySelector.setDefault(object : ProxySelector() {
            // Every URI is routed through the local proxy, whatever its scheme or host.
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", proxy.localPort)))
            override fun connectFailed(uri: URI, sa: SocketAddress, ioe: java.io.IOException) {}
        })
    }

    @After
    fun restore() {
        ProxySelector.setDefault(initialSelector)
        proxy.close()
    }

    @Test
    fun unreachableTargetsAreRetriedOnceThenReportedFailedInTargetOrder() {
        // check() returns at once, and the state already shows a run in progress with every result
        // pending.
        ConnectivityChecker.check()
        val pending = ConnectivityChecker.state.value
        assertTrue(pending.running)
        assertTrue(pending.results.all { it.level == ConnectivityChecker.Level.PENDING })

        // Waits up to 30 s for the first state that is no longer running.
        val done = runBlocking { withTimeout(30_000) { ConnectivityChecker.state.first { !it.running } } }

        // Results follow the declaration order of the Target values.
        assertEquals(ConnectivityChecker.Target.values().toList(), done.results.map { it.target })
        assertTrue(done.results.all { it.level == ConnectivityChecker.Level.FAILED && it.delayMs == null })
        // Each target is tried twice, a first attempt and one retry, both as host:443; sorting
        // removes any dependence on the order in which probes ran.
        val expected = ConnectivityChecker.Target.values().flatMap { t -> List(2) { URI(t.url).host + ":443" } }
        assertEquals(expected.sorted(), synchronized(tunnels) { tunnels.sorted() })
    }
}
