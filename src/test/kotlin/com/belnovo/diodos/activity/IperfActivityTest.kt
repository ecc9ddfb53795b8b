/*
 * Runs real throughput tests over loopback against the server the activity starts for itself; that
 * server's port is read from the server subtitle. Upload and then download are run by flipping
 * reverse. Each run is waited out until the client is cleared and the subtitle mentions the last
 * test. Finally, a port with no listener must end in the refused status.
 */
package com.belnovo.diodos.activity

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.meta.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class IperfActivityTest {
    @Test
    fun uploadAndDownloadRunAgainstTheAppsOwnServerAndANoServerPortIsRefused() {
        val controller = Robolectric.buildActivity(IperfActivity::class.java).setup()
        val activity = controller.get()
        val port = Regex(":(\\d+)").find(activity.serverSubtitle.text)!!.groupValues[1]
        // A target with no host must not parse.
        assertNull(activity.parseTarget(":$port"))
        activity.target = activity.parseTarget("127.0.0.1:$port")
        // The test duration is set to 1 to keep each run short.
        activity.duration = 1
        for (reverse in listOf(false, true)) {
            activity.reverse = reverse
            // Clearing the subtitle makes the wait below require a fresh last-test mention from
            // this run.
            activity.serverSubtitle.text = ""
            activity.startTest()
            // The loop idles and sleeps only while the client is still set or the subtitle lacks
            // the last-test text. Once both conditions are met, the remaining iterations do
            // nothing, so the wait is at most about ten seconds.
            repeat(400) {
                if (activity.client != null || !activity.serverSubtitle.text.contains(activity.getString(R.string.iperf_last_test))) {
                    shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25)
                }
            }
            assertNull(activity.client)
            // The client's own report and the server's report of the same test race for the status line.
            val direction = activity.getString(if (reverse) R.string.iperf_download else R.string.iperf_upload)
            // The server sees the opposite direction: an upload from the client is a download for
            // the server.
            val served = activity.getString(if (reverse) R.string.iperf_upload else R.string.iperf_download)
            assertTrue(activity.statusText.text.toString() in setOf(
                activity.getString(R.string.iperf_status_done, "127.0.0.1:$port", direction),
                activity.getString(R.string.iperf_status_peer_done, "127.0.0.1", served),
            ))
            assertEquals(View.VISIBLE, activity.summary.visibility)
            // The receiver rate must not read zero, so data actually flowed.
            assertNotEquals("0 Kbps", activity.findViewById<TextView>(R.id.iperf_receiver_value).text.toString())
            assertTrue(activity.serverSubtitle.text.contains(activity.getString(R.string.iperf_last_test)))
        }
        // Binding port 0 yields a free port, which use then closes, so nothing listens there when
        // the test connects.
        activity.target = activity.parseTarget("127.0.0.1:${java.net.ServerSocket(0).use { it.localPort }}")
        activity.startTest()
        repeat(400) { if (activity.client != null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) } }
        val refused = activity.getString(R.string.iperf_status_failed, activity.getString(R.string.iperf_error_refused))
        assertEquals(refused, activity.statusText.text.toString())
        // The activity is taken through pause, stop and destroy, so it ends its lifecycle before
        // the next test.
        controller.pause().stop().destroy()
    }
}
