/*
 * Reports the progress of resource downloads done by the native Bridge, both as notifications and
 * as in-app broadcasts. track wraps a load and starts a child coroutine that polls the Bridge for
 * JSON progress snapshots. It shows a progress notification only once the load runs past a short
 * delay. When the load ends, track stops the poller, reads one final snapshot, and posts or clears
 * the failure notification. retry asks the Bridge to retry failed providers and reports the
 * outcome the same way. All shared state is per call; the only links between calls are the fixed
 * notification ids and the broadcast state strings.
 */
package com.belnovo.diodos.service.clash

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log

import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.belnovo.diodos.common.constants.Intents
import com.belnovo.diodos.core.bridge.Bridge
import com.belnovo.diodos.core.model.LoadProgress
import com.belnovo.diodos.core.model.ProviderRetryResult
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.service.NotificationActionReceiver

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

object ResourceDownloadReporter {
    private const val CHANNEL_ID = "resource_download_channel"
    /**
     * Counted from the poller's start. With a 300 ms poll, checks at about 300 and 600 ms are
     * skipped, and the first notification appears at about 900 ms.
     */
    private const val SHOW_DELAY_MS = 800L
    /**
     * Also the first wait before any query, so a load that ends within 300 ms never reaches the
     * Bridge from the poller.
     */
    private const val POLL_INTERVAL_MS = 300L
    /**
     * Sent as the "resource_state" extra, so receivers must match these exact literals.
     */
    private const val STATE_RUNNING = "running"
    private const val STATE_SUCCESS = "success"
    private const val STATE_PARTIAL = "partial"
    private const val STATE_FAILED = "failed"

    suspend fun retry(
        context: Context,
    ) {
        // Uses the same id as the final result notifications, so whatever is posted later replaces
        // this ongoing "retrying" notice.
        postFailureNotification(
            context = context,
            failedList = context.getString(R.string.resource_download_retrying),
            ongoing = true,
        )

        // An exception from the native call or from JSON parsing becomes a result with error set,
        // so the checks below handle both on one path.
        val rawResponse = runCatching {
            Json.decodeFromString(
                ProviderRetryResult.serializer(),
                Bridge.nativeRetryFailedProviders(),
            )
        }.getOrElse { error ->
            ProviderRetryResult(error = error.message ?: "retry failed")
        }

        val proxy = rawResponse.proxy
        val succeeded = rawResponse.succeeded
        val failed = rawResponse.failed
        val error = rawResponse.error

        // An error wins over any lists in the response. The notification is replaced, but no
        // broadcast is sent in this case.
        if (error != null) {
            postFailureNotification(
                context = context,
                failedList = context.getString(
                    R.string.resource_download_retry_unavailable,
                ),
                ongoing = false,
            )
            return
        }

        // Even one failure makes the whole retry partial, whatever succeeded. The broadcast
        // reports total as the failed count with done = 0, for example 2 failed gives 0/2.
        if (failed.isNotEmpty()) {
            postFailureNotification(
                context = context,
                failedList = context.getString(
                    R.string.resource_download_retry_failed,
                    failed.size,
                    proxy,
                ),
                ongoing = false,
            )
            broadcast(
                context = context,
                state = STATE_PARTIAL,
                progress = LoadProgress(
                    total = failed.size,
                    done = 0,
                ),
                failed = failed,
            )
            return
        }

        // From here nothing failed, so the stale failure notice is removed. If both lists are
        // empty, the notice is cleared and nothing is posted or broadcast.
        NotificationManagerCompat.from(context).cancel(
            R.id.nf_resource_download_failed,
        )
        if (succeeded.isNotEmpty()) {
            postRetrySuccessNotification(
                context = context,
                proxy = proxy,
                count = succeeded.size,
            )
            broadcast(
                context = context,
                state = STATE_SUCCESS,
                progress = LoadProgress(
                    total = succeeded.size,
                    done = succeeded.size,
                ),
                failed = emptyList(),
            )
        }
    }

    /**
     * Returns what load returns, or rethrows what it throws. Notifications and broadcasts are side
     * effects added in the finally block.
     */
    suspend fun <T> track(
        context: Context,
        load: suspend () -> T,
    ): T = coroutineScope {
        // Written only by the poller and read in finally after poller.join(), so the reads see the
        // poller's last values.
        var shown = false
        var lastProgress = LoadProgress()
        val poller = launch {
            val startedAt = SystemClock.elapsedRealtime()
            delay(POLL_INTERVAL_MS)
            while (isActive) {
                // A failed query or parse yields null, and that tick is skipped rather than ending
                // polling.
                val progress = runCatching {
                    Json.decodeFromString(
                        LoadProgress.serializer(),
                        Bridge.nativeQueryLoadProgress(),
                    )
                }.getOrNull()
                // Only a live load with a known, nonzero total updates the UI.
                if (progress?.active == true && progress.total != 0) {
                    // Short loads finish without ever showing the progress notification
                    if (!shown && SystemClock.elapsedRealtime() - startedAt < SHOW_DELAY_MS) {
                        delay(POLL_INTERVAL_MS)
                        continue
                    }
                    shown = true
                    // Kept so the final broadcast has numbers when no finished snapshot can be
                    // read.
                    lastProgress = progress
                    postProgressNotification(
                        context = context,
                        progress = progress,
                    )
                    broadcast(
                        context = context,
                        state = STATE_RUNNING,
                        progress = progress,
                        failed = emptyList(),
                    )
                }
                delay(POLL_INTERVAL_MS)
            }
        }

        // finally runs on a normal return, an exception or cancellation alike; this flag separates
        // the first case from the other two.
        var success = false
        try {
            val result = load()
            success = true
            result
        } finally {
            // NonCancellable lets join and the cleanup run even when the caller's coroutine was
            // cancelled.
            withContext(NonCancellable) {
                poller.cancel()
                // Waiting here means no late progress post can land after the progress
                // notification is cancelled below.
                poller.join()

                // A snapshot is used only after success, and only if it reports finished with a
                // positive total. Otherwise it is null, and the failed list becomes empty.
                val finalProgress = if (success) {
                    runCatching {
                        Json.decodeFromString(
                            LoadProgress.serializer(),
                            Bridge.nativeQueryLoadProgress(),
                        )
                    }.getOrNull()
                        ?.takeIf { it.finished && it.total > 0 }
                } else {
                    null
                }
                // URLs still pending in a finished snapshot are treated as failed downloads.
                val failed = finalProgress?.pending.orEmpty()

                // On failure the failure notification is left alone, so an earlier one stays as it
                // was.
                if (success) {
                    if (failed.isNotEmpty()) {
                        postFailureNotification(
                            context = context,
                            failedList = context.getString(
                                R.string.resource_download_failed_short,
                                failed.size,
                            ),
                            ongoing = false,
                        )
                    } else {
                        NotificationManagerCompat.from(context).cancel(
                            R.id.nf_resource_download_failed,
                        )
                    }
                }

                // A short, clean load that never showed progress gets no broadcast at all. So does
                // a load that failed before the delay passed. Without a final snapshot after
                // success, the fallback built from lastProgress sets done to total, so a last tick
                // of 3/10 is broadcast as 10/10; after a failure it keeps the last done count.
                if (shown || failed.isNotEmpty()) {
                    NotificationManagerCompat.from(context).cancel(
                        R.id.nf_resource_download,
                    )
                    broadcast(
                        context = context,
                        state = when {
                            !success -> STATE_FAILED
                            failed.isNotEmpty() -> STATE_PARTIAL
                            else -> STATE_SUCCESS
                        },
                        progress = finalProgress ?: LoadProgress(
                            active = lastProgress.active,
                            total = lastProgress.total,
                            done = if (success) lastProgress.total else lastProgress.done,
                            pending = lastProgress.pending,
                            finished = lastProgress.finished,
                        ),
                        failed = failed,
                    )
                }
            }
        }
    }

    private fun postProgressNotification(
        context: Context,
        progress: LoadProgress,
    ) {
        val notificationManager = NotificationManagerCompat.from(context)
        // If notifications are disabled, this returns without creating the channel or posting
        // anything.
        if (!notificationManager.areNotificationsEnabled()) return

        val channel = NotificationChannelCompat.Builder(
            CHANNEL_ID,
            NotificationManagerCompat.IMPORTANCE_LOW,
        )
            .setName(context.getText(R.string.resource_download_channel))
            .build()
        // Registered before every post so the channel exists before notify. It is also the channel
        // that postRetrySuccessNotification relies on.
        notificationManager.createNotificationChannel(channel)

        // The first pending URL is shown as the current item; an empty string when nothing is
        // pending.
        val currentUrl = progress.pending.firstOrNull().orEmpty()
        val notification = NotificationCompat
            .Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_logo_service)
            .setContentTitle(context.getText(R.string.resource_download_title))
            .setContentText(
                context.getString(
                    R.string.resource_download_content,
                    progress.done,
                    progress.total,
                    currentUrl,
                ),
            )
            .setContentIntent(getActivityPendingIntent(context))
            .setProgress(progress.total, progress.done, false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .build()

        try {
            // The same id each tick updates one notification in place. setOnlyAlertOnce and
            // setSilent keep the updates quiet.
            notificationManager.notify(R.id.nf_resource_download, notification)
        } catch (exception: SecurityException) {
            Log.w("Diodos", "Post resource download notification failed", exception)
        }
    }

    /**
     * failedList is used as the body text as given. When ongoing is true, the notification shows
     * an indeterminate bar with no actions. Otherwise it auto-cancels on tap and offers a retry
     * action.
     */
    fun postFailureNotification(
        context: Context,
        failedList: String,
        ongoing: Boolean,
    ) {
        val notificationManager = NotificationManagerCompat.from(context)
        if (!notificationManager.areNotificationsEnabled()) return

        val channel = NotificationChannelCompat.Builder(
            CHANNEL_ID,
            NotificationManagerCompat.IMPORTANCE_LOW,
        )
            .setName(context.getText(R.string.resource_download_channel))
            .build()
        NotificationManagerCompat.from(context).createNotificationChannel(channel)

        val notification = NotificationCompat
            .Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_logo_service)
            .setContentTitle(context.getText(R.string.resource_download_failed_title))
            .setContentText(failedList)
            .setContentIntent(getActivityPendingIntent(context))
            .setOngoing(ongoing)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_ERROR)
        // The builder is set up differently in each branch and built only at notify time.
        if (ongoing) {
            notification
                .setProgress(0, 0, true)
        } else {
            notification
                .setAutoCancel(true)
                .addAction(
                    0,
                    context.getText(R.string.resource_download_retry),
                    getRetryPendingIntent(context),
                )
        }

        try {
            notificationManager.notify(
                R.id.nf_resource_download_failed,
                notification.build(),
            )
        } catch (exception: SecurityException) {
            Log.w(
                "Diodos",
                "Post resource download failure notification failed",
                exception,
            )
        }
    }

    /**
     * Creates no channel of its own. retry always calls postFailureNotification first, which
     * creates the channel whenever notifications are enabled.
     */
    private fun postRetrySuccessNotification(
        context: Context,
        proxy: String,
        count: Int,
    ) {
        val notificationManager = NotificationManagerCompat.from(context)
        if (!notificationManager.areNotificationsEnabled()) return

        // setTimeoutAfter removes this notice by itself after 5000 ms if it is not tapped.
        val notification =
            NotificationCompat
                .Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_logo_service)
                .setContentTitle(context.getText(R.string.resource_download_retry_done_title))
                .setContentText(
                    context.getString(
                        R.string.resource_download_retry_done,
                        proxy,
                        count,
                    ),
                )
                .setContentIntent(getActivityPendingIntent(context))
                .setAutoCancel(true)
                .setTimeoutAfter(5000)
                .build()

        try {
            notificationManager.notify(
                R.id.nf_resource_download_retry,
                notification,
            )
        } catch (exception: SecurityException) {
            Log.w(
                "Diodos",
                "Post resource download retry notification failed",
                exception,
            )
        }
    }

    /**
     * Returns null when the package has no launch intent; the notification then has no tap action.
     * All three notification kinds use the same request code. With FLAG_UPDATE_CURRENT they share
     * one PendingIntent.
     */
    private fun getActivityPendingIntent(context: Context): PendingIntent? =
        context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.apply {
                // The launch is fired from a notification, outside any activity, so it needs a new
                // task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ?.let { intent ->
                PendingIntent.getActivity(
                    context,
                    R.id.nf_resource_download,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            }

    /**
     * The explicit component means only NotificationActionReceiver gets the retry action.
     * FLAG_IMMUTABLE stops the sender from altering the intent.
     */
    private fun getRetryPendingIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            R.id.nf_resource_download_failed,
            Intent(Intents.ACTION_RETRY_RESOURCE_DOWNLOAD)
                .setComponent(
                    ComponentName(
                        context,
                        NotificationActionReceiver::class.java,
                    ),
                ),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    /**
     * Extras carry the done and total counts, the first pending URL as "resource_current", and
     * failed copied into an ArrayList for putStringArrayListExtra.
     */
    private fun broadcast(
        context: Context,
        state: String,
        progress: LoadProgress,
        failed: List<String>,
    ) {
        context.sendBroadcastSelf(
            Intent(Intents.ACTION_RESOURCE_DOWNLOAD_PROGRESS)
                .putExtra("resource_state", state)
                .putExtra("resource_done", progress.done)
                .putExtra("resource_total", progress.total)
                .putExtra(
                    "resource_current",
                    progress.pending.firstOrNull().orEmpty(),
                )
                .putStringArrayListExtra(
                    "resource_failed",
                    ArrayList(failed),
                ),
        )
    }
}
