/*
 * Acts as the Android system for the clash services. It seeds an imported profile and its config,
 * starts proxy mode, switches to VPN mode and then stops. Along the way it creates and destroys
 * ClashService and TunService itself whenever the app asks. Start and stop broadcasts collect in
 * seen, and settle polls the main looper until the awaited one appears. StatusClient reads the
 * running profile's name through StatusProvider, which is registered first.
 */
package com.belnovo.diodos.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.common.constants.Intents
import com.belnovo.diodos.remote.StatusClient
import com.belnovo.diodos.service.data.Imported
import com.belnovo.diodos.service.model.Profile
import com.belnovo.diodos.service.store.ServiceStore
import com.belnovo.diodos.service.util.importedDir
import com.belnovo.diodos.store.UiStore
import java.util.UUID
import kotlin.io.startClashService
import kotlin.io.stopClashService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController as Controller
import org.robolectric.shadows.ShadowVpnService

@RunWith(AppTestRunner::class)
class ServiceControllerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Holds action suffixes such as CLASH_STARTED, with any stop_reason appended after a colon.
     * The list is also printed when settle times out.
     */
    private val seen = mutableListOf<String>()

    /**
     * Up to 400 rounds of idling the main looper and sleeping 25 ms, about 10 s of real time,
     * before failing with the broadcasts seen so far.
     */
    private fun settle(until: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out; broadcasts: $seen")
    }

    @Test
    fun eachModeStartsWithTheActiveProfileSwitchesAndStopsOnRequest() {
        // StatusClient reads through this authority, so the provider is set up before any service
        // starts.
        Robolectric.setupContentProvider(StatusProvider::class.java, "${app.packageName}.status")
        val uuid = UUID.randomUUID()
        // The row's name, Home, is what currentProfile reports once a service runs.
        runBlocking { ImportedDao().insert(Imported(uuid, "Home", Profile.Type.File, "", 0, 0, 0, 0, 0, null, 1)) }
        app.importedDir.resolve("$uuid").apply { mkdirs() }.resolve("config.yaml")
            .writeText("mode: rule\nproxies: []\nrules:\n  - MATCH,DIRECT\n")
        // Marks the seeded profile as the one the services start with.
        ServiceStore(app).activeProfile = uuid
        ShadowVpnService.setPrepareResult(null) // the user has granted the VPN permission
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                seen += intent.action!!.substringAfterLast('.') + (intent.getStringExtra("stop_reason")?.let { ": $it" } ?: "")
            }
        }, IntentFilter().apply { addAction(Intents.ACTION_CLASH_STARTED); addAction(Intents.ACTION_CLASH_STOPPED) })

        // Plain proxy mode first, then a VPN request while it runs: the proxy service is stopped,
        // and the VPN service starts once the first is gone.
        UiStore(app).enableVpn = false
        // The start call must return null. create then picks up the service intent the app queued
        // and checks that it targets ClashService.
        assertNull(app.startClashService())
        val clash = create(ClashService::class.java)
        settle { "CLASH_STARTED" in seen }
        assertEquals("Home", StatusClient(app).currentProfile())

        // seen is cleared so the next settle waits for a fresh broadcast rather than matching the
        // earlier one.
        seen.clear()
        UiStore(app).enableVpn = true
        assertNull(app.startClashService())
        // Switching to VPN first stops the running ClashService. The app asks for TunService only
        // after that service is destroyed and its stop broadcast is seen.
        destroyWhenStopped(clash)
        settle { "CLASH_STOPPED" in seen }
        val tun = create(TunService::class.java)
        settle { "CLASH_STARTED" in seen }
        assertEquals("Home", StatusClient(app).currentProfile())

        seen.clear()
        app.stopClashService()
        destroyWhenStopped(tun)
        settle { "CLASH_STOPPED" in seen }
        // After stopping, the provider no longer reports a profile.
        assertNull(StatusClient(app).currentProfile())
    }

    /** Plays the system: creates the service the app asked to start, which must be [kind]. */
    private fun create(kind: Class<out Service>): Controller<out Service> {
        lateinit var intent: Intent
        // Robolectric does not create started services by itself. This waits for the app to queue
        // a start and takes that intent.
        settle { shadowOf(app).nextStartedService?.also { intent = it } != null }
        assertEquals(kind.name, intent.component!!.className)
        // Building with the captured intent and calling create runs the service's onCreate as the
        // system would.
        return Robolectric.buildService(kind, intent).create()
    }

    /** Plays the system: destroys the service once the app asked to stop it. */
    private fun destroyWhenStopped(service: Controller<out Service>) {
        lateinit var intent: Intent
        settle { shadowOf(app).nextStoppedService?.also { intent = it } != null }
        assertEquals(service.get().javaClass.name, intent.component!!.className)
        // destroy runs onDestroy, ending the service the way the system would after stopService.
        service.destroy()
    }
}
