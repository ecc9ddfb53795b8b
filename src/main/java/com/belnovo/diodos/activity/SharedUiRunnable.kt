/*
 * Applies results to the UI on the UI thread for two screens, with the action chosen by caseId.
 * Cases 0 and 3 belong to the iperf screen. They act only when activity.client is still the client
 * that produced the data, so a stopped or replaced test cannot update the view. Case 0 finishes a
 * test and shows either the result or a failure reason. Case 3 adds one interval sample to the
 * chart and status line. Cases 1 and 2 pass their four values on to BackupRestoreActivity
 * functions.
 */
package com.belnovo.diodos.activity

import androidx.appcompat.app.AppCompatActivity
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.iperf.IperfClient
import com.belnovo.diodos.util.iperf.IperfInterval
import com.belnovo.diodos.util.iperf.IperfResult
import java.io.Serializable
import java.net.ConnectException
import java.net.SocketTimeoutException

/** UI-thread updates for iperf tests and backup/restore; [caseId] selects the action. */
class SharedUiRunnable : Runnable {
    /**
     * 0 is test completion, 1 and 2 are backup and restore, and anything else is an iperf
     * interval.
     */
    val caseId: Int
    val activity: AppCompatActivity
    val text: String
    val subject: Any?
    val payload: Any?
    val detail: Any?

    constructor(activity: BackupRestoreActivity, first: String, second: String, third: String, data: Serializable, caseId: Int) {
        // The backup constructor takes caseId from its caller. The last argument must be a String
        // for case 1 or a ByteArray for case 2, because run casts it.
        this.caseId = caseId
        this.activity = activity
        text = first
        subject = second
        payload = third
        detail = data
    }

    /**
     * For case 0 the result argument is a Result of IperfResult. For interval updates it is an
     * IperfInterval.
     */
    constructor(activity: IperfActivity, client: IperfClient, result: Any?, target: IperfActivity.Target, directionText: String, caseId: Int) {
        this.caseId = caseId
        this.activity = activity
        subject = client
        payload = result
        detail = target
        text = directionText
    }

    override fun run() {
        when (caseId) {
            0 -> {
                val activity = this.activity as IperfActivity
                val client = subject as IperfClient
                // payload is the Result that runCatching produced on the test thread.
                @Suppress("UNCHECKED_CAST")
                val result = payload as Result<IperfResult>
                val target = detail as IperfActivity.Target
                // ignore results of a test that has been replaced or cancelled
                if (activity.client === client) {
                    // Clearing client marks the test as finished, which lets the pickers open
                    // again and the action button start a new test.
                    activity.client = null
                    activity.actionButton.setText(R.string.iperf_start)
                    if (result.isSuccess) {
                        val iperfResult = result.getOrThrow()
                        activity.statusText.text = activity.getString(R.string.iperf_status_done, target.label, text)
                        activity.showResult(iperfResult)
                    }
                    // A success carries no exception, so this branch runs only for failures.
                    val error = result.exceptionOrNull()
                    if (error != null) {
                        // A failure whose message is exactly "cancelled" is shown as cancelled
                        // rather than failed.
                        val status = if (error.message != "cancelled") {
                            // prefer a known network cause anywhere in the cause chain
                            var cause: Throwable? = error
                            var reason: String? = null
                            // The cause chain is searched from the outer exception inward. For
                            // example, an IOException wrapping a ConnectException shows the
                            // refused text.
                            while (cause != null) {
                                if (cause is ConnectException) {
                                    reason = activity.getString(R.string.iperf_error_refused)
                                    break
                                }
                                if (cause is SocketTimeoutException) {
                                    reason = activity.getString(R.string.iperf_error_timeout)
                                    break
                                }
                                cause = cause.cause
                            }
                            if (reason == null) {
                                val message = error.message ?: ""
                                // Checks run in order, so a message holding both "busy" and "not
                                // supported" shows busy. A null or blank message falls back to the
                                // class name, such as "IOException".
                                reason = when {
                                    message.contains("busy") -> activity.getString(R.string.iperf_error_busy)
                                    message.contains("not supported") -> activity.getString(R.string.iperf_error_unsupported)
                                    message.isBlank() -> error.javaClass.simpleName
                                    else -> message
                                }
                            }
                            activity.getString(R.string.iperf_status_failed, reason)
                        } else {
                            activity.getString(R.string.iperf_status_cancelled)
                        }
                        activity.statusText.text = status
                        // The "--" placeholder is shown only when the chart has no samples, so
                        // partial readings from a failed run stay on screen.
                        if (!activity.chart.hasPoints) {
                            activity.speedValue.text = "--"
                        }
                    }
                }
            }
            1 -> {
                // The values pass through unchanged as they were given to the backup constructor.
                BackupRestoreActivity.showReceiveStatus(
                    activity as BackupRestoreActivity, text, subject as String, payload as String, detail as String
                )
            }
            2 -> {
                BackupRestoreActivity.confirmReceivedBackup(
                    activity as BackupRestoreActivity, text, subject as String, payload as String, detail as ByteArray
                )
            }
            else -> {
                val activity = this.activity as IperfActivity
                val client = subject as IperfClient
                val interval = payload as IperfInterval
                val target = detail as IperfActivity.Target
                // Samples from a stopped or replaced test are dropped here.
                if (activity.client === client) {
                    val chart = activity.chart
                    val points = chart.points
                    points.add(interval.bitsPerSecond)
                    // keep only the most recent 120 samples
                    if (points.size > 120) {
                        points.removeAt(0)
                    }
                    chart.invalidate()
                    activity.showSpeed(interval.bitsPerSecond)
                    // endSeconds is truncated and clamped to the configured duration. With
                    // duration 10, a value of 7.9 shows 7, 12.3 shows 10 and a negative value
                    // shows 0.
                    val elapsed = interval.endSeconds.toInt().coerceIn(0, activity.duration)
                    activity.statusText.text = activity.getString(
                        R.string.iperf_status_running, target.label, text, elapsed, activity.duration
                    )
                }
            }
        }
    }
}
