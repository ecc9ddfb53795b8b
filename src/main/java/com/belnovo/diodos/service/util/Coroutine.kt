/*
 * Cancels this scope's job and blocks the calling thread until that job and its children have
 * finished.
 */
package com.belnovo.diodos.service.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking

fun CoroutineScope.cancelAndJoinBlocking() = runBlocking {
    this@cancelAndJoinBlocking.coroutineContext.job.cancel()
    this@cancelAndJoinBlocking.coroutineContext.job.join()
}
