/*
 * Interval callback of a running iperf client test. It is called on the sampler thread and posts
 * each interval to the UI thread as a SharedUiRunnable interval update, which drops it when the
 * test is no longer the activity's current one.
 */
package com.belnovo.diodos.activity

import com.belnovo.diodos.util.iperf.IperfClient
import com.belnovo.diodos.util.iperf.IperfInterval

/** Forwards a client test's interval samples to the UI thread; [caseId] 0 is the only case. */
class IperfIntervalForwarder(
    val activity: IperfActivity,
    val client: IperfClient,
    val target: IperfActivity.Target,
    val text: String,
    val caseId: Int,
) : (IperfInterval) -> Unit {

    override fun invoke(interval: IperfInterval) {
        activity.runOnUiThread(SharedUiRunnable(activity, client, interval, target, text, 3))
    }
}
