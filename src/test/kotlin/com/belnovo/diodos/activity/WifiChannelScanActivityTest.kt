/*
 * Feeds five fake scan results to WifiChannelScanActivity and checks its best-channel advice, its
 * busiest-channel advice and its scan count. Fine location permission and location enabled are set
 * first, so the screen reads the scan results.
 */
package com.belnovo.diodos.activity

import android.Manifest
import android.content.Context
import android.location.LocationManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.SystemClock
import android.widget.TextView
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.texts
import com.belnovo.diodos.meta.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class WifiChannelScanActivityTest {
    /**
     * The SSID is derived from the BSSID; the timestamp is in microseconds, elapsedRealtime
     * milliseconds times 1000, so each result is stamped at the current time.
     */
    private fun ap(bssid: String, frequency: Int, level: Int) = ScanResult().apply {
        BSSID = bssid; SSID = "net-$bssid"; this.frequency = frequency; this.level = level
        capabilities = "[WPA2-PSK-CCMP]"; timestamp = SystemClock.elapsedRealtime() * 1000
    }

    @Test
    fun scannedAccessPointsGiveTheBusiestAndTheBestChannel() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(true)
        // 2412, 2437 and 2462 MHz are channels 1, 6 and 11; channel 1 has two APs, which matches
        // the busiest advice (1, 2). The entry with BSSID 02:00:00:00:00:00 is on 2462, and one
        // entry uses 3000 MHz.
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setScanResults(listOf(
            ap("aa:00:00:00:00:01", 2412, -40), ap("aa:00:00:00:00:02", 2412, -50),
            ap("aa:00:00:00:00:03", 2437, -85), ap("02:00:00:00:00:00", 2462, -30), ap("aa:00:00:00:00:04", 3000, -30),
        ))
        val activity = Robolectric.buildActivity(WifiChannelScanActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val advice = texts(activity.findViewById(R.id.advice_rows))
        assertTrue(advice.toString(), advice.contains(activity.getString(R.string.wifi_channel_best_value, 11, activity.getString(R.string.wifi_channel_congestion_idle))))
        assertTrue(advice.toString(), advice.contains(activity.getString(R.string.wifi_channel_busiest_value, 1, 2)))
        assertEquals(activity.getString(R.string.wifi_channel_count, 3), activity.findViewById<TextView>(R.id.scan_count).text.toString())
    }
}
