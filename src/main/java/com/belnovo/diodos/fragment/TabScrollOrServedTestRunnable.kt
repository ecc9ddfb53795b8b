/*
 * Runnable with two unrelated jobs chosen by classId. With 0, the target is a ProxyFragment, and
 * its tab adapter scrolls the tab strip to groupName with flag passed through. Otherwise, the
 * target is an IperfActivity, and groupName and flag serve as a peer name and a direction.
 */
package com.belnovo.diodos.fragment

import android.view.View
import com.belnovo.diodos.activity.IperfActivity
import com.belnovo.diodos.meta.R

class TabScrollOrServedTestRunnable(
    val classId: Int,
    val target: Any,
    val groupName: String,
    val flag: Boolean
) : Runnable {
    override fun run() {
        if (classId == 0) {
            val fragment = target as ProxyFragment
            val adapter = fragment.proxyGroupTabAdapter
            val rv = fragment.proxyGroupTabsScroll
            adapter.scrollToGroup(groupName, rv, flag)
            return
        }
        val activity = target as IperfActivity
        val peerName = groupName
        val reverse = flag
        // The display is reset only when the activity has no client. It clears the chart, hides
        // the summary, shows zero speed and writes a status naming the peer. A false flag selects
        // upload, and true selects download.
        if (activity.client == null) {
            activity.chart.points.clear()
            activity.chart.invalidate()
            activity.summary.visibility = View.GONE
            activity.showSpeed(0.0)
            activity.statusText.text =
                activity.getString(
                    R.string.iperf_status_peer_running,
                    peerName,
                    activity.getString(
                        if (!reverse) R.string.iperf_upload else R.string.iperf_download
                    )
                )
        }
    }
}
