/*
 * Generates a key pair with the JDK's keytool whose certificate names both checked hosts, and uses
 * the same PKCS12 store as the local server's key and as the JVM trust store. The https.proxy
 * properties send each connection to a local proxy. The proxy accepts the CONNECT, runs TLS itself
 * as the requested host and replies with the current status and page. Tests set status, host and
 * page and then call MediaTestManager.testService, which delivers its result through a callback
 * that check() waits for. All changed JVM properties go back to their earlier values after each
 * test.
 */
package com.belnovo.diodos.util

import android.os.Looper
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.MediaTestResult
import java.io.File
import java.io.FileInputStream
import java.net.ServerSocket
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The device's HTTPS proxy setting points at a proxy on this machine that answers for the checked
 * service itself, with a certificate the device's trust store holds.
 */
@RunWith(AppTestRunner::class)
class MediaTestManagerTest {
    /**
     * These JVM-wide properties are changed in setUp and must be restored afterwards.
     */
    private val settings = listOf("https.proxyHost", "https.proxyPort", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType")
    /**
     * Captured when the instance is built, before setUp changes any of them.
     */
    private val saved = settings.associateWith { System.getProperty(it) }
    private val proxy = ServerSocket(0)
    /**
     * Volatile because the test thread writes these values and the proxy thread reads them.
     */
    @Volatile private var status = 200
    @Volatile private var host = "claude.ai"
    @Volatile private var page = ""

    @Before
    fun setUp() {
        // Any older store is deleted first, so keytool writes a new file instead of finding the
        // alias already present.
        val store = File(RuntimeEnvironment.getApplication().cacheDir, "service.p12").apply { delete() }
        // waitFor() makes sure the store exists before it is loaded; the two SAN names let one
        // certificate serve both hosts.
        ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "service", "-keyalg", "EC",
            "-dname", "CN=claude.ai", "-ext", "SAN=dns:claude.ai,dns:www.youtube.com", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", store.path, "-storepass", "changeit").inheritIO().start().waitFor()
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream(store).use { load(it, "changeit".toCharArray()) } }
        val tls = SSLContext.getInstance("TLS").apply {
            // Only key managers are given, so the server presents the generated certificate; null
            // trust managers and random fall back to the defaults.
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "changeit".toCharArray()) }.keyManagers, null, null)
        }
        Thread {
            while (true) {
                // accept() fails once the socket is closed in tearDown, which ends the loop.
                val client = runCatching { proxy.accept() }.getOrNull() ?: break
                runCatching {
                    val input = client.getInputStream().bufferedReader()
                    val target = input.readLine()
                    // Reads and discards the header lines up to the blank line that ends the
                    // CONNECT request.
                    while (input.readLine().isNotEmpty()) Unit
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                    // If the target is not the expected host on port 443, check throws,
                    // runCatching absorbs it and the client is closed without a TLS answer.
                    check(target.startsWith("CONNECT $host:443"))
                    (tls.socketFactory.createSocket(client, host, 443, true) as SSLSocket).use { service ->
                        service.useClientMode = false
                        val request = service.getInputStream().bufferedReader()
                        while (request.readLine().isNotEmpty()) Unit
                        val body = page.toByteArray()
                        // Content-Length is the byte size of the page, so the client reads exactly
                        // that body.
                        service.getOutputStream().write("HTTP/1.1 $status X\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray() + body)
                    }
                }
                client.close()
            }
        }.apply { isDaemon = true }.start()
        // The proxy properties send HTTPS connections to the local proxy, and the trust store
        // properties let the generated certificate pass verification.
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", proxy.localPort.toString())
        System.setProperty("javax.net.ssl.trustStore", store.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    @After
    fun tearDown() {
        proxy.close()
        // Properties that had no value before are cleared, because setProperty does not accept
        // null.
        saved.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
    }

    private fun check(service: String): MediaTestResult {
        var result: MediaTestResult? = null
        // The service check runs on the IO dispatcher and stores whatever its callback delivers.
        CoroutineScope(Dispatchers.IO).launch { MediaTestManager().testService(service) { result = it } }
        // Waits up to 600 × 25 ms = 15 s, idling the main looper each time so callbacks posted to
        // it run.
        repeat(600) { if (result == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) } }
        // No result within that window fails here.
        return result!!
    }

    @Test
    fun claudeVerdictFollowsTheServiceAnswer() {
        val context = RuntimeEnvironment.getApplication()
        // Each HTTP status the proxy returns maps to one verdict string: 200, 403 and 500 in turn.
        for ((answer, verdict) in listOf(200 to R.string.claude_full_support, 403 to R.string.claude_region_restricted, 500 to R.string.claude_test_failed)) {
            status = answer
            val result = check("Claude AI")
            assertEquals(context.getString(verdict), result.message)
            // Only a 200 answer counts as available.
            assertEquals(answer == 200, result.available)
        }
        // A name that differs from "Claude AI" gets this fixed message instead of any of the three
        // verdicts.
        assertEquals("未知服务", check("Claude").message)
    }

    @Test
    fun youTubePremiumIsUnsupportedWhereThePageSaysSo() {
        // The proxy now expects the CONNECT for this host and serves the page text set below.
        host = "www.youtube.com"
        page = "<title>YouTube Premium</title><p>Premium is not available in your country</p>"
        // The verdict follows the page text alone, since the status stays at 200 for both pages.
        assertEquals(false, check("YouTube Premium").available)
        page = "<title>YouTube Premium</title><p>Enjoy ad-free access, downloads and background play</p>"
        assertEquals(true, check("YouTube Premium").available)
    }
}
