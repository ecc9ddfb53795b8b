/*
 * Shows one notification for each named Tailscale auth request, and tapping it opens the request's
 * URL; the notification is cleared when that name's URL turns blank. run() receives native auth
 * events through a bounded channel and keeps the last URL per name in reload, so the same URL is
 * not posted twice. Notification ids come from the name, so each name has a single slot that is
 * replaced or cancelled. When run() exits, every notification still tracked is cancelled.
 */
package com.belnovo.diodos.service.clash.module

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.belnovo.diodos.common.compat.pendingIntentFlags
import com.belnovo.diodos.core.bridge.Bridge
import com.belnovo.diodos.core.model.TailscaleAuthEvent
import com.belnovo.diodos.meta.R
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.Json

class TailscaleAuthNotificationModule(service: Service) : Module<Unit>(service) {
    /**
     * XORed with a name's hashCode to give that name's notification id and PendingIntent request
     * code.
     */
    private val baseAuthNotifyId = 0x7f0904e7
    private val store = NotificationManagerCompat.from(service)
    private val reload = mutableMapOf<String, String>()

    override suspend fun run() {
        // Capacity 32; trySend drops events when the channel is full instead of blocking the
        // native callback.
        val events = Channel<TailscaleAuthEvent>(32)
        Bridge.nativeSubscribeTailscaleAuth { e ->
            runCatching { events.trySend(Json.decodeFromString(TailscaleAuthEvent.serializer(), e)) }
        }
        try {
            while (true) {
                val event = events.receive()
                // Blank names fall back to "Tailscale", so they all share one notification slot.
                val name = event.name.ifBlank { "Tailscale" }
                val url = event.url.trim()
                if (url.isNotBlank()) {
                    val prev = reload[name]
                    // The same URL for the same name is a repeat, and skipping it avoids alerting
                    // again.
                    if (prev == url) {
                        continue
                    }

                    reload[name] = url
                    showNotification(name, url)
                } else {
                    // A blank URL means this name no longer needs auth, so its record and
                    // notification are removed.
                    reload.remove(name)
                    val id = baseAuthNotifyId xor name.hashCode()
                    store.cancel(id)
                }
            }
        } finally {
            // Runs on any exit, including cancellation: the channel is closed and every tracked
            // notification is withdrawn.
            events.cancel()
            reload.keys.forEach { store.cancel(baseAuthNotifyId xor it.hashCode()) }
            reload.clear()
        }
    }

    fun showNotification(name: String, url: String) {
        val notificationId = baseAuthNotifyId xor name.hashCode()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // Using notificationId as the request code keeps each name's PendingIntent separate, so
        // one name's URL does not replace another's.
        val pi = PendingIntent.getActivity(
            service,
            notificationId,
            intent,
            pendingIntentFlags()
        )
        val notification = NotificationCompat.Builder(service, "tailscale_auth_channel")
            .setSmallIcon(R.drawable.ic_logo_service)
            .setColor(
                ContextCompat.getColor(
                    service,
                    R.color.color_clash
                )
            )
            .setContentTitle(service.getString(R.string.tailscale_auth_required_title))
            .setContentText(service.getString(R.string.tailscale_auth_required_text_named, name))
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(service.getString(R.string.tailscale_auth_required_big_text_named, name))
            )
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .build()
        // Any failure to post is ignored. The URL is already recorded in reload, so the same URL
        // is not posted again for that name.
        try {
            store.notify(notificationId, notification)
        } catch (_: Throwable) {
        }
    }
}
