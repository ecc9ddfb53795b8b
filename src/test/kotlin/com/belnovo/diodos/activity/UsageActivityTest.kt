/*
 * Writes two usage records stamped with the current time into UsageDatabase, opens UsageActivity,
 * and checks its upload and download totals. Trace: upload is 3,000,000 + 1,000,000 = 4,000,000
 * and download is 5,000,000 + 0 = 5,000,000.
 */
package com.belnovo.diodos.activity

import android.os.Looper
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.service.usage.UsageDatabase
import com.belnovo.diodos.service.usage.UsageRecord
import com.belnovo.diodos.view.usage.UsageFormat
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class UsageActivityTest {
    @Test
    fun todaysRecordedTrafficIsTotalled() {
        val db = UsageDatabase.get(RuntimeEnvironment.getApplication())
        val now = System.currentTimeMillis()
        db.write(now, listOf(UsageRecord("example.org", "org.example", "n1", "", "Proxy", "MATCH", true, 3_000_000, 5_000_000, 1)), false)
        db.write(now, listOf(UsageRecord("example.net", "org.example", "", "", "", "MATCH", false, 1_000_000, 0, 1)), false)

        val activity = Robolectric.buildActivity(UsageActivity::class.java).setup().get()
        // Built with the same UsageFormat.bytes the screen uses, so units are not hard-coded;
        // endsWith leaves room for any label before the value.
        val up = UsageFormat.bytes(4_000_000, false)
        val down = UsageFormat.bytes(5_000_000, false)
        var tries = 0
        // Totals load asynchronously, so the test polls up to 200 times with 25 ms sleeps.
        while (!activity.upText.text.endsWith(up) && tries++ < 200) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(25)
        }
        // The current text is the failure message, so a wrong total shows what was displayed.
        assertTrue(activity.upText.text.toString(), activity.upText.text.endsWith(up))
        assertTrue(activity.downText.text.toString(), activity.downText.text.endsWith(down))
    }
}
