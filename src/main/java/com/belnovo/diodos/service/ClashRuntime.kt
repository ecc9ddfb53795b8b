/*
 * What ClashService and TunService share while the core runs: the status notification they stay
 * in the foreground with, the modules they run, and the stop sequence. The modules run until one
 * reports a load failure or a stop is requested by broadcast; runModules returns the failure
 * message, or null for a requested stop.
 */
package com.belnovo.diodos.service

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.SystemClock
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.belnovo.diodos.common.Global
import com.belnovo.diodos.common.constants.Intents
import com.belnovo.diodos.common.constants.Permissions
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.service.clash.ProfileConfigLoader
import com.belnovo.diodos.service.clash.module.ConfigurationModule
import com.belnovo.diodos.service.clash.module.DynamicNotificationModule
import com.belnovo.diodos.service.clash.module.Module
import com.belnovo.diodos.service.clash.module.TailscaleAuthNotificationModule
import com.belnovo.diodos.service.clash.module.TimeZoneModule
import com.belnovo.diodos.service.clash.module.UsageModule
import com.belnovo.diodos.service.store.ServiceStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal object ClashRuntime {
    private const val CHANNEL_ID = "clash_status_channel"
    private val stopSequence = Mutex()

    /** Puts the service in the foreground with the status notification the modules keep updated. */
    fun startForeground(service: Service) {
        val manager = NotificationManagerCompat.from(service)
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(service.getString(R.string.app_name))
                .build()
        )
        val open = service.packageManager.getLaunchIntentForPackage(service.packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ?.let { PendingIntent.getActivity(service, R.id.nf_clash_status, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE) }
        val notification: Notification = NotificationCompat.Builder(service, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_logo_service)
            .setColor(ContextCompat.getColor(service, R.color.color_clash))
            .setContentTitle(StatusProvider.currentProfile ?: "Not selected")
            .setOngoing(true)
            .setShowWhen(false)
            .setContentIntent(open)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            service.startForeground(R.id.nf_clash_status, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            service.startForeground(R.id.nf_clash_status, notification)
        }
    }

    suspend fun runModules(service: Service, extra: List<Module<*>>): String? = coroutineScope {
        val configuration = ConfigurationModule(service)
        val modules = mutableListOf<Module<*>>(
            configuration,
            TimeZoneModule(service, 0),
            TimeZoneModule(service, 1),
            TimeZoneModule(service, 2),
            TimeZoneModule(service, 3),
            UsageModule(service),
            TailscaleAuthNotificationModule(service),
        )
        if (ServiceStore(service).dynamicNotification) {
            modules += DynamicNotificationModule(service)
        }
        modules += extra
        val jobs = modules.map { module -> launch { module.execute() } }

        val stopRequested = Channel<Unit>(Channel.CONFLATED)
        val stopReceiver = object : android.content.BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                stopRequested.trySend(Unit)
            }
        }
        ContextCompat.registerReceiver(
            service, stopReceiver, android.content.IntentFilter(Intents.ACTION_CLASH_REQUEST_STOP),
            Permissions.RECEIVE_SELF_BROADCASTS, null, ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        try {
            select<String?> {
                configuration.events.onReceive { it.message }
                stopRequested.onReceive { null }
            }
        } finally {
            service.unregisterReceiver(stopReceiver)
            jobs.forEach { it.cancel() }
        }
    }

    /**
     * Runs after the service is gone: the core is reset behind the lifecycle gate, the app is told
     * the core stopped (with the failure, if any), and only then may a queued mode start, so it
     * never loads into a core that is still being reset. beforeReset closes what the mode opened.
     */
    fun stop(context: Context, mode: ClashServiceMode, reason: String?, beforeReset: suspend CoroutineScope.() -> Unit = {}) {
        val requestedAt = SystemClock.elapsedRealtime()
        ServiceController.setServiceRunning(false)
        StatusProvider.currentProfile = null
        Global.launch {
            stopSequence.withLock {
                try {
                    beforeReset()
                    ProfileConfigLoader.gate.withGate { ProfileConfigLoader.resetRuntime(requestedAt) }
                } finally {
                    context.sendBroadcastSelf(Intent(Intents.ACTION_CLASH_STOPPED).putExtra("stop_reason", reason))
                    ServiceController.onServiceDestroyed(context, mode)
                }
            }
        }
    }
}
