/*
 * Imports a URL profile through the app's ProfileManager, then inspects what the service side
 * stored: the ImportedDao row, the config file under importedDir and the pending table. The test
 * then points the profile at a path that returns 404. Updating must fail with HTTP 404, broadcast
 * that reason, and leave the stored config and row as they were.
 */
package com.belnovo.diodos.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.callOffMain
import com.belnovo.diodos.common.constants.Intents
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.model.ProfileManager as AppProfileManager
import com.belnovo.diodos.service.remote.IFetchObserver
import com.belnovo.diodos.service.util.importedDir
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Profiles imported and updated from the app through the bound RemoteService. */
@RunWith(AppTestRunner::class)
class ProfileManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val yaml = "mode: rule\n" +
        "proxies:\n  - {name: hk, type: ss, server: 127.0.0.1, port: 9, cipher: aes-128-gcm, password: x}\n" +
        "rules:\n  - MATCH,hk\n"
    /**
     * Only /sub returns the YAML, but every path sends the same usage header.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = yaml.toByteArray().takeIf { exchange.requestURI.path == "/sub" }
            exchange.responseHeaders.add("Subscription-Userinfo", "upload=1; download=2; total=30; expire=1700000000")
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val profiles = AppProfileManager(app)

    @After
    fun stop() = server.stop(0)

    @Test
    fun importedSubscriptionIsStoredAndAFailedUpdateFromABadUrlKeepsIt() {
        val uuid = callOffMain { profiles.createProfile(Profile.Type.URL, "Sub", "$base/sub") }
        assertTrue(callOffMain { profiles.commitProfile(uuid) })
        val row = callOffMain { ImportedDao().queryByUUID(uuid) }!!
        // Expire arrives as 1700000000 and is stored as 1_700_000_000_000, i.e. multiplied by
        // 1000. The other three are stored as sent.
        assertEquals(listOf(1L, 2L, 30L, 1_700_000_000_000L), listOf(row.upload, row.download, row.total, row.expire))
        assertEquals(yaml, app.importedDir.resolve("$uuid/config.yaml").readText())
        // After commit nothing remains pending for this uuid.
        assertFalse(callOffMain { PendingDao().exists(uuid) })

        val failures = mutableListOf<String?>()
        // Collects fail_reason from each ACTION_PROFILE_UPDATE_FAILED broadcast. It is registered
        // before the update so the broadcast cannot be missed.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                failures += intent.getStringExtra("fail_reason")
            }
        }, IntentFilter(Intents.ACTION_PROFILE_UPDATE_FAILED))
        // Moves the profile's URL to a path the server answers with 404.
        assertTrue(callOffMain { profiles.editProfile(uuid, "Sub", "$base/gone", 0L, "") })

        // runCatching keeps the exception so its message can be compared.
        val error = callOffMain { runCatching { profiles.updateProfile(uuid, IFetchObserver {}) }.exceptionOrNull() }
        // Broadcasts are delivered on the main looper, which is idled before failures is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("HTTP 404", error?.message)
        assertEquals(listOf("HTTP 404"), failures)
        // The earlier download and its total of 30 survive the failed update.
        assertEquals(yaml, app.importedDir.resolve("$uuid/config.yaml").readText())
        assertEquals(30L, callOffMain { ImportedDao().queryByUUID(uuid) }!!.total)
    }
}
