/*
 * Serves a one-proxy YAML from a local HttpServer and builds a profile whose proxy provider and
 * rule provider both fetch that same URL. The test then opens ProvidersActivity for the profile
 * and checks the proxy and rule counts it shows. Last, it presses the update button and checks
 * that exactly one new request per provider reached the server. hits counts every request to /sub,
 * so fetches made while the profile was built are kept apart from the update's fetches.
 */
package com.belnovo.diodos.activity

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.activity.EditorProfiles.context
import com.belnovo.diodos.activity.EditorProfiles.profileWith
import com.belnovo.diodos.activity.EditorProfiles.until
import com.belnovo.diodos.meta.R
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

/** Job 29: the profile's providers listed from the core, and updated from their source on request. */
@RunWith(AppTestRunner::class)
class ProvidersActivityTest {
    @Test
    fun providersAreListedAndUpdateAllFetchesThemAgain() {
        val hits = AtomicInteger()
        // Port 0 lets the system choose a free port, which the YAML reads back through
        // server.address.port; a backlog of 0 means the system default.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/sub") { exchange ->
                hits.incrementAndGet()
                // Both providers receive this body, which holds a single proxy named p.
                val body = "proxies:\n  - {name: p, type: ss, server: 127.0.0.1, port: 1, cipher: aes-128-gcm, password: x}\n".toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        // The finally block stops the server even when an assertion fails; stop(0) waits for no
        // open exchanges.
        try {
            val uuid = profileWith(
                """
                proxy-providers:
                  sub: {type: http, url: "http://127.0.0.1:${server.address.port}/sub", path: ./sub.yaml}
                rule-providers:
                  ads: {type: http, behavior: domain, url: "http://127.0.0.1:${server.address.port}/sub", path: ./ads.yaml}
                proxy-groups:
                  - {name: G, type: select, use: [sub]}
                rules:
                  - RULE-SET,ads,REJECT
                  - MATCH,G
                """.trimIndent()
            )
            val intent = Intent(context, ProvidersActivity::class.java).putExtra(ProvidersActivity.EXTRA_PROFILE_UUID, uuid.toString())
            val activity = Robolectric.buildActivity(ProvidersActivity::class.java, intent).setup().get()
            // The proxy count comes from the provider sub and the rule count from ads; the wait
            // covers the core loading them asynchronously.
            until { activity.findViewById<TextView>(R.id.proxy_count).text == "1" }
            assertEquals("1", activity.findViewById<TextView>(R.id.rule_count).text)
            assertEquals(View.GONE, activity.findViewById<View>(R.id.empty_state).visibility)

            // Read after loading has finished, so the difference below counts only the update's
            // requests.
            val before = hits.get()
            activity.findViewById<View>(R.id.btn_add).performClick()
            // The success toast formatted with 2 and 2 means both providers were updated.
            until { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.all_providers_updated_successfully, 2, 2) }
            assertEquals(before + 2, hits.get())
        } finally {
            server.stop(0)
        }
    }
}
