/*
 * Drives the app-side ProfileManager through its binding to the service. One test creates, commits
 * and activates a URL profile fetched from a local server. The other stores and reads rule
 * override data for a file profile. Every ProfileManager call goes through call, so it runs off
 * the main thread.
 */
package com.belnovo.diodos.model

import android.app.Application
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.callOffMain
import com.belnovo.diodos.common.constants.Intents
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** ProfileManager over the real binder to RemoteService, with the core's stand-in behind it. */
@RunWith(AppTestRunner::class)
class ProfileManagerTest {
    private val manager = ProfileManager.getInstance(RuntimeEnvironment.getApplication())

    /** The service binds on the main looper, so it is worked while the call runs on IO. */
    private fun <T> call(block: suspend ProfileManager.() -> T): T = callOffMain { manager.block() }

    @Test
    fun subscriptionIsDownloadedCommittedAndActivatedAsAnAppProfile() {
        // A local server on a system-chosen port serves a minimal config along with a usage header
        // for the URL profile.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/sub") { exchange ->
            val body = "proxies: []\nrules:\n  - MATCH,DIRECT\n".toByteArray()
            exchange.responseHeaders.add("subscription-userinfo", "upload=1; download=2; total=1000; expire=2000000000")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            // The profile is created, then committed, then activated, each step using the uuid
            // returned here.
            val uuid = call { createProfile(Profile.Type.URL, "Sub", "http://127.0.0.1:${server.address.port}/sub") }
            assertTrue(call { commitProfile(uuid) })
            assertTrue(call { activateProfile(uuid) })

            val active = call { getActiveProfile() }!!
            assertEquals(uuid, active.uuid)
            assertEquals(Profile.Type.URL, active.type)
            // After commit and activation the profile is active and imported, and no longer
            // pending.
            assertEquals(listOf(true, true, false), listOf(active.active, active.imported, active.pending))
            // Upload, download and total are stored as sent. Expire 2000000000 comes back
            // multiplied by 1000.
            assertEquals(listOf(1L, 2L, 1000L, 2000000000000L), listOf(active.upload, active.download, active.total, active.expire))
            // The header names no icon, so iconUrl is empty rather than null.
            assertEquals("", active.iconUrl)
            assertEquals(listOf(uuid), call { getAllProfiles() }.map { it.uuid })
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun overrideDataIsStoredAsJsonBesideTheProfileAndBadJsonReadsAsEmpty() {
        val uuid = call { createProfile(Profile.Type.FILE, "Local", "") }
        val data = RuleOverrideData(
            enable = true,
            rule = OverrideRule(OverrideRuleType.OVERRIDE, overrideRules = listOf(Rule(value = "DOMAIN,a.com,DIRECT"))),
        )
        assertTrue(call { updateProfileOverrideData(uuid, data) })
        // Saving override data sends ACTION_OVERRIDE_CHANGED, read here from the application's
        // Robolectric shadow.
        assertEquals(Intents.ACTION_OVERRIDE_CHANGED, shadowOf(manager.context as Application).broadcastIntents.last().action)

        val profile = call { getProfile(uuid) }!!
        assertEquals(Profile.Type.FILE, profile.type)
        assertEquals(data, profile.overrideData)
        // The overrideRules given at construction are what rule.rules returns.
        assertEquals(data.rule.overrideRules, profile.overrideData.rule.rules)

        // The override JSON sits in profile_overrides/<uuid>.json under the external files
        // directory. Once that file is corrupted, getProfileOverrideData must return a default
        // RuleOverrideData rather than throw.
        File(manager.context.getExternalFilesDir(null), "profile_overrides/$uuid.json").writeText("{not json")
        assertEquals(RuleOverrideData(), call { getProfileOverrideData(uuid) })
    }
}
