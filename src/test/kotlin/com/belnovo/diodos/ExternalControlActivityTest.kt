/*
 * Drives ExternalControlActivity with the start intent and then the stop intent, and checks that
 * the core starts and stops in ClashService. Robolectric only records started services, so the
 * test builds the recorded ClashService itself and calls startCommand. settle turns the main
 * looper until Remote.broadcasts reports the expected running state. A default profile is ensured
 * first, so that one exists before the start intent arrives.
 */
package com.belnovo.diodos

import android.app.Service
import android.content.Intent
import com.belnovo.diodos.common.constants.Intents
import com.belnovo.diodos.model.ProfileManager
import com.belnovo.diodos.remote.Remote
import com.belnovo.diodos.service.ClashService
import com.belnovo.diodos.service.RemoteService
import com.belnovo.diodos.store.UiStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
@RunWith(AppTestRunner::class)
class ExternalControlActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()


    @Test
    fun externalControlStartsAndStopsTheService() {
        // Without VPN the core runs in ClashService (system-proxy mode).
        UiStore(app).enableVpn = false
        // The profile work runs on the IO dispatcher while settle idles the main looper until the
        // Deferred completes.
        val profile = GlobalScope.async(Dispatchers.IO) { ProfileManager.getInstance(app).ensureDefaultProfile() }
        settle { profile.isCompleted }
        Robolectric.buildActivity(ExternalControlActivity::class.java, Intent(Intents.ACTION_START_CLASH)).setup()
        settle()
        // RemoteService starts may be recorded ahead of ClashService, so they are skipped. The
        // sequence ends when nextStartedService returns null, and first throws if no other start
        // was recorded.
        val start = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className != RemoteService::class.java.name }
        assertEquals(ClashService::class.java.name, start.component?.className)
        // startCommand(0, 1) passes no flags and start id 1. The built service is kept so the stop
        // check can ask whether it stopped itself.
        val service: Service = Robolectric.buildService(ClashService::class.java, start).create().startCommand(0, 1).get()
        settle { Remote.broadcasts.clashRunning }
        assertTrue(Remote.broadcasts.clashRunning)

        Robolectric.buildActivity(ExternalControlActivity::class.java, Intent(Intents.ACTION_STOP_CLASH)).setup()
        // Either sign counts as a handled stop: the running flag drops, or the service calls
        // stopSelf.
        settle { !Remote.broadcasts.clashRunning || shadowOf(service).isStoppedBySelf }
        assertTrue(shadowOf(service).isStoppedBySelf || !Remote.broadcasts.clashRunning)
    }
}
