/*
 * Posts the notifications that override scripts ask the core for. A request carries a title, an
 * optional subtitle and body, and optionally a URL that a tap opens; an "id" lets a later request
 * replace an earlier one.
 */
package com.belnovo.diodos.service.clash.module

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.belnovo.diodos.meta.R
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

object ScriptNotifications {
    private const val CHANNEL_ID = "script_notification_channel"
    private val nextId = AtomicInteger(0x5c000)

    fun post(context: Context, notification: JSONObject) {
        val title = notification.optString("title")
        val subtitle = notification.optString("subtitle")
        val body = notification.optString("body")
        val url = notification.optString("url")
        val key = notification.optString("id")
        // Requests with the same id share a slot; the others each get a new one.
        val id = if (key.isNotEmpty()) key.hashCode() else nextId.incrementAndGet()
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_logo_service)
            .setColor(ContextCompat.getColor(context, R.color.color_clash))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
        if (subtitle.isNotEmpty()) {
            builder.setSubText(subtitle)
        }
        if (url.isNotEmpty()) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            builder.setContentIntent(
                PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            )
        }
        try {
            NotificationManagerCompat.from(context).notify(id, builder.build())
        } catch (_: SecurityException) {
            // Notifications are not allowed; the request is dropped.
        }
    }
}
