/*
 * Runs an iperf client test on whatever thread executes it (case 0), or reports a finished
 * server-side test (case 1). Both constructors fill the same subject, detail and text fields, and
 * run casts them back by caseId. Case 0 blocks in client.run, forwards interval callbacks through
 * an IperfIntervalForwarder, and posts the outcome as a SharedUiRunnable case 0 to the UI thread.
 * Case 1 writes views directly, so it must run on the UI thread.
 */
package com.belnovo.diodos.activity

import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.iperf.IperfClient
import com.belnovo.diodos.util.iperf.IperfResult

/** Runs a client test off the UI thread (case 0) or shows a finished server-side test (case 1). */
class IperfTestRunnable : Runnable {
    /**
     * Fixed by the constructor: 0 for a client test, 1 for a server report.
     */
    val caseId: Int
    val activity: IperfActivity
    val subject: Any?
    val detail: Any?
    val text: String

    constructor(activity: IperfActivity, client: IperfClient, target: IperfActivity.Target, directionText: String) {
        caseId = 0
        this.activity = activity
        subject = client
        detail = target
        text = directionText
    }

    constructor(activity: IperfActivity, peerLabel: String, events: IperfActivityServerEvents, result: IperfResult) {
        caseId = 1
        this.activity = activity
        text = peerLabel
        subject = events
        detail = result
    }

    override fun run() {
        when (caseId) {
            0 -> {
                val client = subject as IperfClient
                val target = detail as IperfActivity.Target
                // runCatching turns any thrown exception into a failed Result, so the UI post
                // below happens on success and on failure alike.
                val result = runCatching {
                    client.run(IperfIntervalForwarder(activity, client, target, text, 0))
                }
                activity.runOnUiThread(SharedUiRunnable(activity, client, result, target, text, 0))
            }
            else -> {
                val events = subject as IperfActivityServerEvents
                val result = detail as IperfResult
                // a running client test keeps the status line
                if (activity.client == null) {
                    activity.statusText.text = activity.getString(
                        R.string.iperf_status_peer_done,
                        text,
                        activity.getString(if (!events.peerSends) R.string.iperf_upload else R.string.iperf_download)
                    )
                    activity.showResult(result)
                }
            }
        }
    }
}
