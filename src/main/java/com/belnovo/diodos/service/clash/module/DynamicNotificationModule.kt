/*
 * Keeps the status notification updated with live and total traffic while the screen is on. The
 * builder is set up once with an ongoing style, a tap target that opens the main activity, and two
 * actions, stop and switch. run then loops with no exit: it queries the bridge, formats the
 * strings and posts only when they differ from lastContent and lastSubText. Screen on and off
 * broadcasts arrive through a conflated channel and profile loads through profileChanged. Both are
 * awaited by select, either as the whole wait while the screen is off or bounded by an adaptive
 * timeout while it is on.
 */
package com.belnovo.diodos.service.clash.module

import androidx.core.app.NavUtilsMerged
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.getSystemService

import com.belnovo.diodos.common.compat.pendingIntentFlags
import com.belnovo.diodos.common.compat.registerReceiverCompat
import com.belnovo.diodos.common.constants.Components
import com.belnovo.diodos.common.constants.Intents
import com.belnovo.diodos.core.Clash
import com.belnovo.diodos.core.bridge.Bridge
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.service.NotificationActionReceiver
import com.belnovo.diodos.service.StatusProvider

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeoutOrNull

class DynamicNotificationModule(service: Service) : Module<Unit>(service) {

    /**
     * run later changes the title, content text and sub text on this same builder before each
     * post, so every repost keeps the icon, flags and action buttons set here.
     */
    private val builder = NotificationCompat.Builder(service, "clash_status_channel").apply {
        setSmallIcon(R.drawable.ic_logo_service)
        // 添加 ONGOING flag，防止用户滑动删除
        setOngoing(true)
        // 只提醒一次，防止重复发声
        setOnlyAlertOnce(true)
        // 设置颜色
        color = ContextCompat.getColor(service, R.color.color_clash)
        // 不显示时间
        setShowWhen(false)
        // 初始标题
        setContentTitle("Not Selected")
        // 立即显示前台服务通知
        setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        // 设置内容 intent
        setContentIntent(
            PendingIntent.getActivity(
                service,
                R.id.nf_clash_status,
                Intent()
                    .setComponent(Components.MAIN_ACTIVITY)
                    .setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                    ),
                pendingIntentFlags()
            )
        )
        // 添加操作按钮 - 关闭服务
        // 使用 NotificationActionReceiver，它支持广播
        val stopIntent = Intent(service, NotificationActionReceiver::class.java).apply {
            action = Intents.ACTION_NOTIFICATION_STOP_SERVICE
        }
        // The stop action goes out as a broadcast carrying ACTION_NOTIFICATION_STOP_SERVICE. Its
        // request code, 1001, differs from the switch action's 1002, so Android keeps the two
        // PendingIntents apart instead of treating them as one.
        addAction(
            NotificationCompat.Action.Builder(
                null,
                "关闭",
                PendingIntent.getBroadcast(
                    service,
                    1001,
                    stopIntent,
                    pendingIntentFlags()
                )
            ).build()
        )
        // 添加切换代理节点按钮
        // 直接启动 ProxySwitchPopupActivity，不使用广播
        val switchIntent = Intent().apply {
            // The popup activity is named by a string, so renaming that class is not caught at
            // compile time.
            setClassName(service, "com.belnovo.diodos.activity.ProxySwitchPopupActivity")
            setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
                Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT or
                Intent.FLAG_ACTIVITY_NO_ANIMATION
            )
        }
        val switchPendingIntent = PendingIntent.getActivity(
            service,
            1002,
            switchIntent,
            pendingIntentFlags()
        )
        addAction(
            NotificationCompat.Action.Builder(
                null,
                "切换",
                switchPendingIntent
            ).build()
        )
    }
    private val notificationManager = NotificationManagerCompat.from(service)

    /**
     * These hold the last posted strings. Setting them to null makes the next comparison differ,
     * which forces a notify on the next on-screen pass.
     */
    private var lastContent: String? = null
    private var lastSubText: String? = null

    override suspend fun run() = coroutineScope {
        val powerManager = service.getSystemService<PowerManager>()
        // If no PowerManager is returned, the loop assumes the screen is on and starts polling at
        // once.
        var screenInteractive = powerManager?.isInteractive ?: true
        // Number of consecutive updates without traffic, capped at 3
        var idleTicks = 0
        
        // Register screen state receiver
        val screenStateFilter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
        }
        // CONFLATED keeps only the newest intent, and trySend never suspends, so onReceive returns
        // at once. If several screen events arrive before the loop reads, only the last one is
        // seen.
        val screenStateChannel = Channel<Intent>(Channel.CONFLATED)
        val screenStateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent != null) {
                    screenStateChannel.trySend(intent)
                }
            }
        }
        service.registerReceiverCompat(screenStateReceiver, screenStateFilter)
        receivers.add(screenStateReceiver)
        
        val profileChanged = receiveBroadcast {
            addAction(Intents.ACTION_PROFILE_LOADED)
        }
        
        // The loop has no break; it ends only when the coroutine is cancelled or throws.
        while (true) {
            // Optimization: Pause heavy JNI calls when screen is off
            if (!screenInteractive) {
                // While the screen is off, no native queries run. The coroutine waits here for a
                // screen or profile event, then goes back to the top to check screenInteractive
                // again. A SCREEN_OFF event here changes nothing.
                select<Unit> {
                    screenStateChannel.onReceive { intent ->
                        if (intent.action == Intent.ACTION_SCREEN_ON) {
                            screenInteractive = true
                            idleTicks = 0
                            lastContent = null
                            lastSubText = null
                        }
                    }
                    profileChanged.onReceive {
                        // The new title is not posted while the screen is off. Clearing the last
                        // values makes the first on-screen pass post it.
                        builder.setContentTitle(StatusProvider.currentProfile ?: "Not selected")
                        lastContent = null
                        lastSubText = null
                    }
                }
                continue
            }
            
            // Screen is on - query traffic and update notification
            // Ensure the Clash object is initialized before querying traffic
            Clash.ProxyGroupJson
            // Each call returns a Long holding two 32-bit halves: the upper half is upload and the
            // lower half is download.
            val now = Bridge.nativeQueryTrafficNow()
            val total = Bridge.nativeQueryTrafficTotal()

            // Optimization: Adaptive update interval based on traffic activity
            val hasTraffic = (now ushr 32) != 0L || (now and 0xFFFFFFFFL) != 0L
            // hasTraffic is true when either half of now is nonzero. Three quiet polls in a row
            // give idleTicks 1, 2 and 3, and at 3 the interval stretches to 2500 ms. Any traffic
            // resets it to 0 and the interval back to 1000 ms. The cap stops the counter from
            // growing past 3.
            idleTicks = if (hasTraffic) 0 else (idleTicks + 1).coerceAtMost(3)
            val updateInterval = if (idleTicks >= 3) 2500L else 1000L

            // For example, now = (5L shl 32) or 7L gives upTotal 5 and downTotal 7. These values
            // are formatted as per-second rates, with the "/s" suffix.
            val upTotal = now ushr 32
            val downTotal = now and 0xFFFFFFFFL
            val upTotalString = "${NavUtilsMerged.trafficString(NavUtilsMerged.scaleTraffic(upTotal))}/s"
            val downTotalString = "${NavUtilsMerged.trafficString(NavUtilsMerged.scaleTraffic(downTotal))}/s"

            // total splits the same way into cumulative upload and download amounts, shown without
            // a suffix.
            val upTraffic = total ushr 32
            val downTraffic = total and 0xFFFFFFFFL
            val upTrafficString = NavUtilsMerged.trafficString(NavUtilsMerged.scaleTraffic(upTraffic))
            val downTrafficString = NavUtilsMerged.trafficString(NavUtilsMerged.scaleTraffic(downTraffic))

            val content = service.getString(
                R.string.clash_notification_content,
                upTotalString,
                downTotalString
            )
            // subText uses the same format resource as content, filled with totals instead of
            // rates.
            val subText = service.getString(
                R.string.clash_notification_content,
                upTrafficString,
                downTrafficString
            )

            // 只有内容变化时才更新通知
            if (content != lastContent || subText != lastSubText) {
                lastContent = content
                lastSubText = subText
                builder.setContentText(content)
                builder.setSubText(subText)
                // Posting under the same id replaces the existing notification. setOnlyAlertOnce
                // keeps these repeated posts silent.
                notificationManager.notify(R.id.nf_clash_status, builder.build())
            }
            
            // The wait between polls also listens for events. A timeout returns null and the loop
            // polls again. A screen or profile event ends the wait early, so the change takes
            // effect on the next pass.
            withTimeoutOrNull(updateInterval) {
                select<Unit> {
                    screenStateChannel.onReceive { intent ->
                        when (intent.action) {
                            Intent.ACTION_SCREEN_ON -> {
                                screenInteractive = true
                                idleTicks = 0
                                lastContent = null
                                lastSubText = null
                            }
                            // Turning the screen off only flips the flag and keeps the last
                            // values. The later SCREEN_ON branch clears them, so fresh numbers are
                            // posted when the screen comes back.
                            Intent.ACTION_SCREEN_OFF -> {
                                screenInteractive = false
                                idleTicks = 0
                            }
                        }
                    }
                    // A profile load resets idleTicks, so the next wait is back at 1000 ms. It
                    // also clears the last values, so the new title is posted even if the traffic
                    // strings have not changed.
                    profileChanged.onReceive {
                        builder.setContentTitle(StatusProvider.currentProfile ?: "Not selected")
                        idleTicks = 0
                        lastContent = null
                        lastSubText = null
                    }
                }
            }
        }
    }
}
