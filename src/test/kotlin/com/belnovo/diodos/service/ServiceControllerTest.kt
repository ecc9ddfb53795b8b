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
import org.robolectric.shadows.ShadowVpnService

@RunWith(AppTestRunner::class)
class ServiceControllerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val seen = mutableListOf<String>()

    private fun settle(until: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out; broadcasts: $seen")
    }

    @Test
    fun eachModeStartsWithTheActiveProfileAndStopsOnRequest() {
        Robolectric.setupContentProvider(StatusProvider::class.java, "${app.packageName}.status")
        val uuid = UUID.randomUUID()
        runBlocking { ImportedDao().insert(Imported(uuid, "Home", Profile.Type.File, "", 0, 0, 0, 0, 0, null, 1)) }
        app.importedDir.resolve("$uuid").apply { mkdirs() }.resolve("config.yaml")
            .writeText("mode: rule\nproxies: []\nrules:\n  - MATCH,DIRECT\n")
        ServiceStore(app).activeProfile = uuid
        ShadowVpnService.setPrepareResult(null) // the user has granted the VPN permission
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                seen += intent.action!!.substringAfterLast('.')
            }
        }, IntentFilter().apply { addAction(Intents.ACTION_CLASH_STARTED); addAction(Intents.ACTION_CLASH_STOPPED) })

        for ((vpn, kind) in listOf(false to ClashService::class.java, true to TunService::class.java)) {
            seen.clear()
            UiStore(app).enableVpn = vpn
            assertNull(app.startClashService())
            shadowOf(Looper.getMainLooper()).idle()
            val intent = shadowOf(app).nextStartedService
            assertEquals(kind.name, intent.component!!.className)
            @Suppress("UNCHECKED_CAST")
            val controller = Robolectric.buildService(kind as Class<Service>, intent).create()
            settle { "CLASH_STARTED" in seen }
            assertEquals("Home", StatusClient(app).currentProfile())

            app.stopClashService()
            settle { shadowOf(app).nextStoppedService != null }
            controller.destroy()
            settle { "CLASH_STOPPED" in seen }
            assertNull(StatusClient(app).currentProfile())
        }
    }
}
