package com.belnovo.diodos

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import com.belnovo.diodos.common.constants.Intents
import com.belnovo.diodos.fragment.ConfigFragment
import com.belnovo.diodos.model.ProfileManager
import com.belnovo.diodos.remote.Remote
import com.belnovo.diodos.service.ClashService
import com.belnovo.diodos.service.RemoteService
import com.belnovo.diodos.store.UiStore
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
@RunWith(AppTestRunner::class)
// Remote.broadcasts registers on the first test's Application: the service test runs first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class ExternalControlActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()


    @Test
    fun externalControlStartsAndStopsTheService() {
        // Without VPN the core runs in ClashService (system-proxy mode).
        UiStore(app).enableVpn = false
        val profile = GlobalScope.async(Dispatchers.IO) { ProfileManager.getInstance(app).ensureDefaultProfile() }
        settle { profile.isCompleted }
        Robolectric.buildActivity(ExternalControlActivity::class.java, Intent(Intents.ACTION_START_CLASH)).setup()
        settle()
        val start = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className != RemoteService::class.java.name }
        assertEquals(ClashService::class.java.name, start.component?.className)
        val service: Service = Robolectric.buildService(ClashService::class.java, start).create().startCommand(0, 1).get()
        settle { Remote.broadcasts.clashRunning }
        assertTrue(Remote.broadcasts.clashRunning)

        Robolectric.buildActivity(ExternalControlActivity::class.java, Intent(Intents.ACTION_STOP_CLASH)).setup()
        settle { !Remote.broadcasts.clashRunning || shadowOf(service).isStoppedBySelf }
        assertTrue(shadowOf(service).isStoppedBySelf || !Remote.broadcasts.clashRunning)
    }

    @Test
    fun importLinkReachesThisActivityAndItsProfileShowsOnTheConfigPage() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/sub") { val b = "proxies:\n  - {name: linked-node, type: socks5, server: 127.0.0.1, port: 9}\n".toByteArray()
                it.sendResponseHeaders(200, b.size.toLong()); it.responseBody.use { o -> o.write(b) } }
            start()
        }
        try {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            settle(400) { runBlocking { ProfileManager(main).getActiveProfile() } != null }
            main.switchToNavigationItem("config")
            settle { main.findVisibleMainFragment() is ConfigFragment }
            val page = main.findVisibleMainFragment() as ConfigFragment
            val link = Intent(Intent.ACTION_VIEW, Uri.parse("clash://install-config?url=http://127.0.0.1:${server.address.port}/sub&name=Linked"))
            val target = app.packageManager.resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.name
            assertEquals(ExternalControlActivity::class.java.name, target)
            Robolectric.buildActivity(Class.forName(target).asSubclass(Activity::class.java), link).setup()
            // The import starts 800 ms after the Config page is asked for.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            settle(400) { page.profileAdapter.profiles.any { it.name == "Linked" && it.imported } }
            val linked = callOffMain { ProfileManager.getInstance(app).getAllProfiles() }.single { it.name == "Linked" }
            assertTrue(callOffMain { ProfileManager.getInstance(app).readProfileContent(linked.uuid) }!!.contains("linked-node"))
            assertTrue(page.profileAdapter.profiles.any { it.uuid == linked.uuid && it.imported })
        } finally {
            server.stop(0)
        }
    }
}
