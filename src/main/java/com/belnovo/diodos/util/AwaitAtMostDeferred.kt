package com.belnovo.diodos.util

import kotlinx.coroutines.CoroutineScope

// Any failure of the block is reported as null.
internal suspend fun <T> CoroutineScope.awaitAtMostDeferred(block: suspend () -> T): T? =
    try { block() } catch (_: Throwable) { null }
