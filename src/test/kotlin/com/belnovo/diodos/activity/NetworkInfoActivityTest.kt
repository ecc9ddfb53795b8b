/*
 * Fakes a connected Wi-Fi network through Robolectric shadows, with location permission granted
 * and location turned on, then opens the network info screen. The test checks that the network
 * name, the lowercase BSSID, the channel with its frequency and the signal strength are all among
 * the texts shown.
 */
package com.belnovo.diodos.activity

import android.Manifest
import android.content.Context
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Looper
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.texts
import com.belnovo.diodos.meta.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(AppTestRunner::class)
class NetworkInfoActivityTest {
    @Test
    fun connectedWifiShowsItsNameChannelAndSignal() {
        val app = RuntimeEnvironment.getApplication()
        // Android exposes the Wi-Fi name only with location permission and location enabled, so
        // both are set up first.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(true)
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifi.isWifiEnabled = true
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().apply {
            shadowOf(this).setSSID("home"); shadowOf(this).setBSSID("AA:BB:CC:00:11:22")
            shadowOf(this).setRssi(-55); shadowOf(this).setFrequency(5180); shadowOf(this).setNetworkId(3)
        })
        val activity = Robolectric.buildActivity(NetworkInfoActivity::class.java).setup().get()
        // Idles the looper repeatedly so the screen's asynchronous reads can fill in the views.
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }

        val shown = texts(activity.findViewById(android.R.id.content))
        // 5180 MHz gives channel 36, since (5180 − 5000) / 5 = 36. The BSSID is expected in
        // lowercase, although it was set in uppercase.
        for (text in listOf("home", "aa:bb:cc:00:11:22", "36  (5180 MHz)")) assertTrue("$text not in $shown", text in shown)
        // Only the part before the separator is fixed, so just that prefix is checked.
        assertTrue(shown.toString(), shown.any { it.startsWith("-55 dBm · ") })
    }
}
