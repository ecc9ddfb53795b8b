/*
 * Keeps the LAN backup receiver open in the foreground: the notification shows the pairing code
 * and the transfer's progress, a received backup is restored through BackupRestoreManager, and the
 * service then stops itself. Stopping the service closes the receiver's sockets.
 */
package com.belnovo.diodos.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.belnovo.diodos.manager.BackupRestoreManager
import com.belnovo.diodos.manager.LanBackupTransferManager
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.notificationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class LanReceiveService : Service() {
    /**
     * The scope runs on the main thread with a SupervisorJob, so a failing restore does not cancel
     * the scope for later work; onDestroy cancels it, which also stops a restore still in
     * progress.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Set in onCreate. onDestroy calls stopReceiver on it, so it must be initialised before the
     * service is destroyed.
     */
    private lateinit var transfer: LanBackupTransferManager
    /**
     * Stays empty until startReceiver returns. Until then, notifications built by notification()
     * show the plain title without a code.
     */
    private var pairingCode = ""

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        transfer = LanBackupTransferManager(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager?.createNotificationChannel(
                NotificationChannel(CHANNEL, "局域网接收备份", NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The service enters the foreground before the receiver starts, so it is already in the
        // foreground when a failed start reaches stopSelf.
        startForeground(NOTIFICATION_ID, notification("正在等待局域网设备发送备份", null))
        try {
            // The receiver's callbacks only refresh the notification, except for a received
            // backup, whose restore is launched in scope so that onDestroy can cancel it.
            pairingCode = transfer.startReceiver(
                onStatus = { status, _, _, _ -> update(status, null) },
                onProgress = { percent -> update("正在接收备份…", percent) },
                onBackupReceived = { bytes, _, _, _ -> scope.launch { restore(bytes) } },
                onError = { message -> update(message, null) }
            ).pairingCode
            // Posted again because the notification from startForeground was built while
            // pairingCode was still empty; this one carries the code in its title.
            update("正在等待局域网设备发送备份", null)
        } catch (e: Exception) {
            Log.e("Diodos", "Failed to start LAN receiver", e)
            // On a failed start the service ends, and START_NOT_STICKY keeps the system from
            // restarting it.
            stopSelf()
        }
        return START_NOT_STICKY
    }

    private suspend fun restore(bytes: ByteArray) {
        val manager = BackupRestoreManager(this)
        // A null result means the bytes could not be read as a backup, so nothing is restored.
        val backup = manager.loadEnhancedBackupFromZipBytes(bytes)
        if (backup == null) {
            update("备份文件无法读取", null)
        } else {
            manager.restoreEnhancedBackup(backup)
            update("备份已恢复", null)
        }
        // STOP_FOREGROUND_DETACH keeps the notification after the service leaves the foreground.
        // It is then reposted with FLAG_ONGOING_EVENT cleared, which setOngoing(true) had set, so
        // the final result outlives stopSelf and can be dismissed.
        stopForeground(STOP_FOREGROUND_DETACH)
        notificationManager?.notify(
            NOTIFICATION_ID,
            notification(if (backup == null) "备份文件无法读取" else "备份已恢复", null)
                .apply { flags = flags and Notification.FLAG_ONGOING_EVENT.inv() }
        )
        stopSelf()
    }

    private fun update(text: String, progress: Int?) {
        notificationManager?.notify(NOTIFICATION_ID, notification(text, progress))
    }

    /**
     * progress is a percentage on a 0–100 bar, so 42 draws the bar at 42 of 100; null leaves the
     * bar out.
     */
    private fun notification(text: String, progress: Int?) =
        NotificationCompat.Builder(this, CHANNEL)
            .setContentTitle(if (pairingCode.isEmpty()) "局域网接收备份" else "局域网接收备份 · 配对码 $pairingCode")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_logo_service)
            .setOngoing(true)
            .setSilent(true)
            .apply { if (progress != null) setProgress(100, progress, false) }
            .build()

    override fun onDestroy() {
        // The receiver is stopped before the scope is cancelled, so no callback can launch a new
        // restore in between.
        transfer.stopReceiver()
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "lan_receive"
        /**
         * Every post uses this one id, so each update replaces the previous notification instead
         * of adding a new one.
         */
        private const val NOTIFICATION_ID = 17
    }
}
