/*
 * Runs one of four long-lived loops on the service, chosen by classId, that either push platform
 * state into the native core or relay core events back out. The time zone and installed-app loops
 * read the current state, send it through Bridge, then suspend until a broadcast signals a change.
 * The proxy loop forwards delay and group events from Clash only while the shared uiForeground
 * flag is true. The last mode creates a notification channel and posts script notifications parsed
 * from core extension events. Both event subscriptions are cancelled when their loop ends.
 */
package com.belnovo.diodos.service.clash.module

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo

import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat

import com.belnovo.diodos.common.compat.registerReceiverCompat
import com.belnovo.diodos.core.Clash
import com.belnovo.diodos.core.bridge.Bridge
import com.belnovo.diodos.meta.R

import java.util.TimeZone

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay

import org.json.JSONObject

// classId selects the behaviour of run(): 0 time zone, 1 installed apps, 2 proxy updates, otherwise script notifications
class TimeZoneModule(
    service: Service,
    val classId: Int
) : Module<Unit>(service) {

    /**
     * Volatile so a write from any thread is seen by the proxy loop on its next event; mode 2 sets
     * it back to true when it starts.
     */
    companion object {
        @Volatile
        @JvmField
        var uiForeground = true
    }

    override suspend fun run() {
        when (classId) {
            0 -> {
                // Only time-set and zone-change broadcasts count as a change.
                val timeZoneChanged = receiveBroadcast(false) {
                    addAction(Intent.ACTION_TIME_CHANGED)
                    addAction(Intent.ACTION_TIMEZONE_CHANGED)
                }

                while (true) {
                    val tz = TimeZone.getDefault()
                    // The zone is reported before the first wait, so the core gets it once at
                    // start and again after each change. rawOffset is in milliseconds and excludes
                    // daylight saving, so UTC+5:30 gives 19800000 / 1000 = 19800 seconds.
                    Bridge.nativeNotifyTimeZoneChanged(
                        tz.id,
                        tz.rawOffset / 1000
                    )
                    timeZoneChanged.receive()
                }
            }

            1 -> {
                val filter = IntentFilter().apply {
                    addAction("android.intent.action.PACKAGE_ADDED")
                    addAction("android.intent.action.PACKAGE_REMOVED")
                    // These broadcasts carry a package: data URI, so without this scheme the
                    // filter would match none of them.
                    addDataScheme("package")
                }
                // Conflated so any number of add or remove broadcasts collapse into one pending
                // signal, and trySend never blocks the receiver.
                val appChanged = Channel<Unit>(Channel.CONFLATED)
                val receiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent?) {
                        appChanged.trySend(Unit)
                    }
                }
                service.registerReceiverCompat(receiver, filter)
                receivers.add(receiver)

                while (true) {
                    val packages = service.packageManager.getInstalledPackages(0)
                    // Packages without applicationInfo are dropped so each remaining entry has a
                    // uid to report.
                    val visiblePackages = packages.filter { pkg ->
                        pkg.applicationInfo != null
                    }
                    // Packages sharing a user id are grouped under that id
                    val grouped = linkedMapOf<String, MutableList<PackageInfo>>()

                    for (pkg in visiblePackages) {
                        val groupKey = if (!pkg.sharedUserId.isNullOrBlank()) {
                            pkg.sharedUserId
                        } else {
                            pkg.packageName
                        }
                        // linkedMapOf keeps groups in the order their first package appears.
                        grouped.getOrPut(groupKey) { mutableListOf() }.add(pkg)
                    }

                    // Each group yields one uid and label pair taken from its first package. Two
                    // packages under shared id X with uid 1000 become "1000:X", while a lone
                    // package gives "10123:com.example.app" even if it declares a shared id.
                    val networkAccess = grouped.map { (_, grouppedPackages) ->
                        val pkg = grouppedPackages[0]
                        if (grouppedPackages.size == 1) {
                            pkg.applicationInfo.uid to pkg.packageName
                        } else {
                            pkg.applicationInfo.uid to if (!pkg.sharedUserId.isNullOrBlank()) {
                                pkg.sharedUserId
                            } else {
                                pkg.packageName
                            }
                        }
                    }

                    // The core receives all pairs as one comma-separated string of uid:label
                    // entries.
                    Bridge.nativeNotifyInstalledAppChanged(networkAccess.joinToString(",") { (uid, label) ->
                        "$uid:$label"
                    })

                    appChanged.receive()

                    // After a change the loop waits 10 s before rescanning; broadcasts arriving
                    // meanwhile stay queued as a single signal, causing at most one extra scan.
                    delay(10_000L)
                }
            }

            2 -> {
                uiForeground = true

                val updates = Clash.subscribeProxyUpdates()
                try {
                    while (true) {
                        val event = updates.receive()
                        // Events received while uiForeground is false are consumed and dropped,
                        // not kept for later.
                        if (!uiForeground) continue
                        // Event types other than delay and groups are ignored, and blank group,
                        // proxy or url strings are passed on as null.
                        when (event.type) {
                            "delay" -> {
                                sendProxyDelayUpdated(
                                    context = service,
                                    group = event.group.takeIf { it.isNotBlank() },
                                    name = event.proxy.takeIf { it.isNotBlank() },
                                    delay = event.delay,
                                    alive = event.alive,
                                    url = event.url.takeIf { it.isNotBlank() },
                                    occurredAtEpochMillis = event.time
                                )
                            }

                            "groups" -> {
                                sendProxyGroupsUpdated(
                                    context = service,
                                    group = event.group.takeIf { it.isNotBlank() },
                                    occurredAtEpochMillis = event.time
                                )
                            }
                        }
                    }
                } finally {
                    // Runs whether the loop ends by coroutine cancellation or by an exception from
                    // receive.
                    updates.cancel()
                }
            }

            else -> {
                val notificationManager = NotificationManagerCompat.from(service)
                val channel = NotificationChannelCompat.Builder(
                    "script_notification_channel",
                    NotificationManagerCompat.IMPORTANCE_DEFAULT
                ).apply {
                    setName(service.getText(R.string.script_notification_channel))
                }.build()
                notificationManager.createNotificationChannel(channel)

                val events = Clash.subscribeExtEvents()
                try {
                    while (true) {
                        val eventJson = events.receive()
                        // Malformed events and posting failures are ignored
                        runCatching {
                            val payload = JSONObject(eventJson)
                            // Only payloads whose type is notification and that hold an object
                            // under notification are posted.
                            if (payload.optString("type") == "notification") {
                                val notification = payload.optJSONObject("notification")
                                if (notification != null) {
                                    ScriptNotifications.post(service, notification)
                                }
                            }
                        }
                    }
                } finally {
                    events.cancel()
                }
            }
        }

    }
}
