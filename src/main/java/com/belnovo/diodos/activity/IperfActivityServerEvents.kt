package com.belnovo.diodos.activity

import android.widget.Toast
import com.belnovo.diodos.fragment.SharedThreeValueRunnable
import com.belnovo.diodos.fragment.TabScrollOrServedTestRunnable
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.iperf.IperfInterval
import com.belnovo.diodos.util.iperf.IperfResult

/**
 * Receives the IperfServer's callbacks for the iperf screen. They arrive on server threads, so
 * each one posts its UI work to the activity's UI thread. Holds peerSends, which defaults to true;
 * IperfTestRunnable case 1 reads it to label a finished server test as upload or download.
 */
class IperfActivityServerEvents(val activity: IperfActivity) {
    var peerSends: Boolean = true

    fun onTestStarted(peer: String, peerSends: Boolean) {
        this.peerSends = peerSends
        activity.runOnUiThread { activity.serverSubtitle.text = "Serving · $peer" }
        activity.runOnUiThread(TabScrollOrServedTestRunnable(1, activity, peer, peerSends))
    }

    /** Live samples of a served test are drawn only while no client test of our own runs. */
    fun onInterval(interval: IperfInterval) {
        activity.runOnUiThread {
            if (activity.client == null) {
                val points = activity.chart.points
                points.add(interval.bitsPerSecond)
                // keep only the most recent 120 samples
                if (points.size > 120) points.removeAt(0)
                activity.chart.invalidate()
                activity.showSpeed(interval.bitsPerSecond)
            }
        }
    }

    fun onTestFinished(peer: String, result: IperfResult) {
        activity.runOnUiThread(IperfTestRunnable(activity, peer, this, result))
        activity.runOnUiThread {
            // Uses the receiver byte rate when bytes were received, and otherwise the sender's.
            val (num, unit) = IperfActivity.splitRate(
                if (result.receivedBytes > 0 && result.receivedSeconds > 0) result.receivedBytes * 8 / result.receivedSeconds
                else if (result.sentSeconds > 0) result.sentBytes * 8 / result.sentSeconds else 0.0
            )
            activity.serverSubtitle.text = "${activity.getString(R.string.iperf_server_on_prefix)} · ${activity.getString(R.string.iperf_last_test)}: $num $unit"
        }
    }

    fun onTestFailed(peer: String, message: String) {
        activity.runOnUiThread(SharedThreeValueRunnable(activity, peer, message, 2))
        // Only a client abort (the client's terminate state) gets a toast.
        if (message == "the client has terminated") {
            activity.runOnUiThread { Toast.makeText(activity, R.string.iperf_aborted_peer, Toast.LENGTH_SHORT).show() }
        }
    }
}
