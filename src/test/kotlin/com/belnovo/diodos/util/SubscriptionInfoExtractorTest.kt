/*
 * Starts a local HttpServer that records every requested path. /sub answers with a
 * Subscription-Userinfo header, /plain answers 200 without one, and every other path answers 404.
 * The extractor fetches the url of each proxy provider in a config. A header it finds is saved
 * through SubscriptionInfoManager, under both the config name and the provider name. The result is
 * true only when some provider yielded usage figures. @After stops the extractor and the server.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.core.model.SubscriptionInfo
import com.belnovo.diodos.manager.SubscriptionInfoManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.belnovo.diodos.AppTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class SubscriptionInfoExtractorTest {
    private val context = RuntimeEnvironment.getApplication()
    private val requested = mutableListOf<String>()
    /**
     * Port 0 lets the system pick a free port; base reads the chosen port back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            // The handler runs on the server's own thread, so the shared path list is locked both
            // here and where the tests read it.
            synchronized(requested) { requested += path }
            val code = when (path) {
                "/sub" -> 200.also { exchange.responseHeaders.add("Subscription-Userinfo", "upload=100; download=200; total=1000; expire=1700000000") }
                "/plain" -> 200
                else -> 404
            }
            // A length of -1 tells HttpServer to send no response body.
            exchange.sendResponseHeaders(code, -1)
            exchange.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val extractor = SubscriptionInfoExtractor(context)

    @After
    fun stop() {
        extractor.cleanup()
        server.stop(0)
    }

    @Test
    fun usageHeaderOfAProviderIsSavedUnderTheConfigName() = runBlocking {
        val config = """
            proxy-providers:
              broken:
                type: http
                url: '$base/missing'
              airport:
                type: http
                url: $base/sub
            proxy-groups:
              later:
                url: $base/not-a-provider
        """.trimIndent()

        // The 404 from the first provider does not stop the loop, and /sub is then fetched. The
        // url under proxy-groups is never requested because only proxy-providers are read.
        assertTrue(extractor.extractSubscriptionInfoFromConfig("Main", config))
        // Paths arrive in config order, with the single-quoted url unquoted before the request.
        assertEquals(listOf("/missing", "/sub"), synchronized(requested) { requested.toList() })
        val expected = SubscriptionInfo(100, 200, 1000, 1700000000)
        val manager = SubscriptionInfoManager(context)
        assertEquals(expected, manager.getSubscriptionInfo("Main"))
        // The same figures are stored under both the config name "Main" and the provider name
        // "airport".
        assertEquals(expected, manager.getSubscriptionInfo("airport"))
    }

    @Test
    fun providersWithoutTheHeaderOrWithoutAUrlReportFailure() = runBlocking {
        // nourl has no url and is skipped without a request; plain is fetched but carries no
        // header.
        val config = "proxy-providers:\n  nourl:\n    type: file\n  plain:\n    url: $base/plain\nrules: []\n"

        assertFalse(extractor.extractSubscriptionInfoFromConfig("Other", config))
        assertEquals(listOf("/plain"), synchronized(requested) { requested.toList() })
        // When no provider yields usage, nothing is saved under the config name.
        assertNull(SubscriptionInfoManager(context).getSubscriptionInfo("Other"))
    }

    @Test
    fun aHealthCheckUrlStaysWithItsProviderAndADoubleQuotedUrlIsFetched() = runBlocking {
        val config = """
            proxy-providers:
              airport:
                type: http
                health-check:
                  enable: true
                  url: $base/check
                url: "$base/sub"
        """.trimIndent()

        // The health-check url nested under the provider is not mistaken for the provider's own
        // url.
        assertTrue(extractor.extractSubscriptionInfoFromConfig("Main", config))
        // Only /sub was requested, with the double quotes stripped from the url.
        assertEquals(listOf("/sub"), synchronized(requested) { requested.toList() })
        assertEquals(SubscriptionInfo(100, 200, 1000, 1700000000), SubscriptionInfoManager(context).getSubscriptionInfo("airport"))
    }
}
