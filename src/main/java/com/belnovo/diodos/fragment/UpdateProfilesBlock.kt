/*
 * Starts one update task per profile, each in its own coroutine on the IO dispatcher within the
 * caller's scope, and suspends until every one has finished. All tasks share the semaphore, error
 * list and counter passed in, so the concurrency limit and the progress count cover the whole
 * batch.
 */
package com.belnovo.diodos.fragment

import com.belnovo.diodos.model.Profile

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

class UpdateProfilesBlock(
    private val urlProfiles: List<Profile>,
    private val semaphore: Semaphore,
    private val fragment: ConfigFragment,
    private val errors: CopyOnWriteArrayList<Pair<String, String>>,
    private val completedCount: AtomicInteger,
    private val notificationManager: ProfileNotificationManager,
    private val totalCount: Int
) {
    suspend fun run(scope: CoroutineScope) {
        // An empty profile list starts no coroutines, so awaitAll returns at once.
        urlProfiles.map { profile ->
            scope.async(Dispatchers.IO) {
                UpdateProfileTask(
                    semaphore,
                    fragment,
                    profile,
                    errors,
                    completedCount,
                    notificationManager,
                    totalCount
                ).run()
            }
        }.awaitAll()
    }
}
