/*
 * Checks the app settings switches. The network auto-control service starts when either the Wi-Fi
 * or the mobile switch is on, and it stops only when both are off. The lightweight-mode and
 * update-check switches store their values.
 */
package com.belnovo.diodos.activity

import android.widget.Switch
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.service.NetworkAutoControlService
import com.belnovo.diodos.service.store.ServiceStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class AppSettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun autoControlRunsItsServiceWhileWifiOrMobileIsOnAndTogglesAreStored() {
        val activity = Robolectric.buildActivity(AppSettingsActivity::class.java).setup().get()
        val wifi = activity.findViewById<Switch>(R.id.auto_control_wifi_switch)
        val mobile = activity.findViewById<Switch>(R.id.auto_control_mobile_switch)

        // Turning Wi-Fi on starts the service and enables the Wi-Fi blacklist settings.
        wifi.performClick()
        assertEquals(NetworkAutoControlService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(activity.findViewById<android.view.View>(R.id.wifi_blacklist_container).isEnabled)
        mobile.performClick()
        // Mobile is still on, so turning Wi-Fi off must not stop the service.
        wifi.performClick()
        assertEquals(null, shadowOf(app).nextStoppedService)
        mobile.performClick()
        // With both switches off, the service is stopped.
        assertEquals(NetworkAutoControlService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        activity.findViewById<Switch>(R.id.lightweight_mode_switch).performClick()
        activity.findViewById<Switch>(R.id.auto_check_update_switch).performClick()
        assertTrue(ServiceStore(app).lightweightMode)
        // auto_check_update is read with a default of true, so false proves the click stored the
        // value.
        assertFalse(app.getSharedPreferences("app_settings", 0).getBoolean("auto_check_update", true))
    }
}
