/*
 * Updates every URL-type profile in one batch. The fragment's UI is prepared on the main thread
 * and profiles are loaded on the IO dispatcher. The URL profiles are then handed to
 * runUrlProfileUpdates, together with a three-permit semaphore and shared thread-safe records of
 * successes and failures. Progress and the final result are shown through the notification object.
 * If any exception occurs, the notification channels are recreated, the progress notification is
 * cancelled and the error is reported.
 */
package com.belnovo.diodos.fragment

import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import com.belnovo.diodos.model.Profile
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

/**
 * 一键更新所有 URL 订阅配置（并发限制 3，不更新本地配置）
 */
suspend fun ConfigFragment.updateAllUrlProfiles() {
    try {
        withContext(Dispatchers.Main) { UpdateAllAnimationStart(this@updateAllUrlProfiles).run() }

        val urlProfiles = withContext(Dispatchers.IO) { loadAllProfiles() }
            .filter { it.type == Profile.Type.URL }
        // Local profiles have already been filtered out, so a list that held only local profiles
        // ends here after the no-URL report.
        if (urlProfiles.isEmpty()) {
            withContext(Dispatchers.Main) { UpdateAllNotFound(this@updateAllUrlProfiles).run() }
            return
        }
        withContext(Dispatchers.Main) { UpdateAllStarted(this@updateAllUrlProfiles, ArrayList(urlProfiles)).run() }
        val appContext = context?.applicationContext ?: return
        val notification = ProfileNotificationManager(appContext)
        notification.showBatchUpdateProgress(0, urlProfiles.size)
        // At most three updates hold a permit at once, and the error list and progress counter
        // are concurrent-safe because the workers write to them in parallel.
        val semaphore = Semaphore(3)
        val errors = CopyOnWriteArrayList<Pair<String, String>>()
        val completedCount = AtomicInteger(0)
        val total = urlProfiles.size
        // coroutineScope waits for every child update to end, so the finish calls below run only
        // after all updates have completed.
        coroutineScope {
            UpdateProfilesBlock(urlProfiles, semaphore, this@updateAllUrlProfiles, errors, completedCount, notification, total).run(this)
        }
        // Every profile without an error pair counts as updated.
        val successProfiles = urlProfiles.filter { profile -> errors.none { it.first == profile.name } }.map { it.name to it }
        withContext(Dispatchers.Main) { StopUpdateAnimationBlock(this@updateAllUrlProfiles).run() }
        withContext(Dispatchers.Main) { RefreshProfilesBlock(this@updateAllUrlProfiles).run() }
        // A profile counts as failed when no success pair carries its name; for example, with
        // profiles A, B and C and successes for A and C, failedNames is [B].
        val failedNames = urlProfiles.filter { profile -> successProfiles.none { it.first == profile.name } }.map { it.name }
        notification.showBatchUpdateResult(failedNames, successProfiles)
        return
    } catch (e: Exception) {
        val appContext = context?.applicationContext
        if (appContext != null) {
            val nm = NotificationManagerCompat.from(appContext)
            val successChannel = NotificationChannelCompat.Builder("profile_success_channel", NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName("配置操作成功")
                .setDescription("配置添加、更新成功通知")
                .build()
            val errorChannel = NotificationChannelCompat.Builder("profile_error_channel", NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName("配置操作错误")
                .setDescription("配置添加、更新失败通知")
                .build()
            val progressChannel = NotificationChannelCompat.Builder("profile_progress_channel", NotificationManagerCompat.IMPORTANCE_LOW)
                .setName("配置更新进度")
                .setDescription("批量更新配置时显示进度")
                .build()
            nm.createNotificationChannelsCompat(listOf(successChannel, errorChannel, progressChannel))
            nm.cancel(10002) // 批量更新进度通知
        }
        withContext(Dispatchers.Main) { ShowUpdateFailureBlock(this@updateAllUrlProfiles, e).run() }
    }
}
