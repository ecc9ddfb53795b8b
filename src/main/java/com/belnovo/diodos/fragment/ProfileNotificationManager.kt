/*
 * System notifications of the profiles page: success and failure of adding, committing and
 * updating profiles, and the progress and result of a batch update. Three channels keep them
 * apart: success (default importance), errors (high) and batch progress (low). The progress
 * notification has the fixed id 10002, so each progress post replaces the previous one and the
 * result cancels it. Posting is skipped without the notification permission.
 */
package com.belnovo.diodos.fragment

import android.annotation.SuppressLint
import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.Profile

class ProfileNotificationManager(context: Context) {
    private val context = context.applicationContext
    private val manager = NotificationManagerCompat.from(this.context)

    init {
        manager.createNotificationChannelsCompat(
            listOf(
                NotificationChannelCompat.Builder(CHANNEL_SUCCESS, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                    .setName("配置操作成功").setDescription("配置添加、更新成功通知").build(),
                NotificationChannelCompat.Builder(CHANNEL_ERROR, NotificationManagerCompat.IMPORTANCE_HIGH)
                    .setName("配置操作错误").setDescription("配置添加、更新失败通知").build(),
                NotificationChannelCompat.Builder(CHANNEL_PROGRESS, NotificationManagerCompat.IMPORTANCE_LOW)
                    .setName("配置更新进度").setDescription("批量更新配置时显示进度").build(),
            )
        )
    }

    fun showSuccessNotification(title: String, message: String) {
        post(nextId(), CHANNEL_SUCCESS, title, message)
    }

    /** logDetails is the long text shown when the notification is expanded. */
    fun showErrorNotification(title: String, message: String, logDetails: String) {
        post(nextId(), CHANNEL_ERROR, title, message, logDetails)
    }

    fun showProfileAddSuccess(name: String, isActive: Boolean) {
        val message = if (isActive) "配置「$name」已添加并激活" else "配置「$name」已添加"
        showSuccessNotification("配置添加成功", message)
    }

    fun showProfileCommitError(name: String, error: String) {
        showErrorNotification("配置提交失败", "$name: $error", "$name: $error")
    }

    /** Replaces the batch progress notification: completed of total, as a determinate bar. */
    @SuppressLint("MissingPermission")
    fun showBatchUpdateProgress(completed: Int, total: Int) {
        if (!manager.areNotificationsEnabled()) return
        val notification = NotificationCompat.Builder(context, CHANNEL_PROGRESS)
            .setSmallIcon(R.drawable.ic_logo_service)
            .setContentTitle("正在更新配置")
            .setContentText("$completed / $total")
            .setProgress(total, completed, false)
            .setOnlyAlertOnce(true)
            .setOngoing(completed < total)
            .build()
        manager.notify(PROGRESS_ID, notification)
    }

    /** Ends a batch update: the progress notification goes and one summary takes its place. */
    fun showBatchUpdateResult(failedNames: List<String>, successProfiles: List<Pair<String, Profile>>) {
        manager.cancel(PROGRESS_ID)
        if (failedNames.isEmpty()) {
            showSuccessNotification("配置更新完成", "已成功更新 ${successProfiles.size} 个配置")
        } else {
            val failed = failedNames.joinToString("、")
            showErrorNotification(
                "配置更新完成",
                "成功 ${successProfiles.size} 个，失败 ${failedNames.size} 个",
                "更新失败: $failed",
            )
        }
    }

    @SuppressLint("MissingPermission")
    private fun post(id: Int, channel: String, title: String, message: String, details: String? = null) {
        if (!manager.areNotificationsEnabled()) return
        val builder = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_logo_service)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
        if (details != null) {
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(details))
        }
        manager.notify(id, builder.build())
    }

    companion object {
        private const val CHANNEL_SUCCESS = "profile_success_channel"
        private const val CHANNEL_ERROR = "profile_error_channel"
        private const val CHANNEL_PROGRESS = "profile_progress_channel"
        private const val PROGRESS_ID = 10002
        private var lastId = 10100

        @Synchronized
        private fun nextId(): Int = ++lastId
    }
}
