/*
 * Updates one profile while holding a permit from a shared semaphore, which limits how many
 * updates run at once. A failure is added to the shared error list as a name-and-message pair
 * rather than thrown, and every attempt counts towards progress.
 */
package com.belnovo.diodos.fragment

import android.util.Log

import com.belnovo.diodos.model.Profile

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.sync.Semaphore

class UpdateProfileTask(
    private val semaphore: Semaphore,
    private val fragment: ConfigFragment,
    private val profile: Profile,
    private val errors: CopyOnWriteArrayList<Pair<String, String>>,
    private val completedCount: AtomicInteger,
    private val notificationManager: ProfileNotificationManager,
    private val totalCount: Int
) {
    suspend fun run() {
        semaphore.acquire()
        try {
            fragment.profileManager.updateProfileParallel(profile.uuid)
        } catch (e: Exception) {
            // A null exception message falls back to a fixed text, so each error pair has a
            // message.
            val errorMsg = e.message ?: "未知错误"
            errors.add(profile.name to errorMsg)
            Log.w("ConfigFragment", "更新配置失败 ${profile.name}: ${e.message}")
        } finally {
            // The permit is released before the progress is reported
            semaphore.release()
            // incrementAndGet gives every task its own count, so the third of five finishers
            // reports 3 of 5.
            val completed = completedCount.incrementAndGet()
            notificationManager.showBatchUpdateProgress(completed, totalCount)
        }
    }
}
