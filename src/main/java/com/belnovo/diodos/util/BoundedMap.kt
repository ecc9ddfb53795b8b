/*
 * Maps a list with bounded concurrency, where a few async workers claim indices from one shared
 * atomic counter and write each result to its own array slot, keeping input order.
 */
package com.belnovo.diodos.util

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive

/**
 * A minimal bounded-parallel map. Runs [parallelism] worker coroutines pulling work from an atomic
 * counter, so at most [parallelism] [transform] calls are ever in flight. Results preserve input order.
 */
internal suspend fun <T, R> List<T>.mapBounded(parallelism: Int, transform: suspend (T) -> R): List<R> = coroutineScope {
    require(parallelism > 0)
    if (isEmpty()) return@coroutineScope emptyList()
    val results = arrayOfNulls<Any?>(size)
    val next = AtomicInteger(0)
    // Never start more workers than items: 3 items with parallelism 8 gives 3 workers.
    val workers = minOf(parallelism, size)
    List(workers) {
        async {
            while (true) {
                ensureActive()
                // getAndIncrement hands each index to exactly one worker, so every slot is written
                // once.
                val idx = next.getAndIncrement()
                if (idx >= size) break
                results[idx] = transform(this@mapBounded[idx])
            }
        }
    }.awaitAll()
    // awaitAll returns only after every index has been claimed and written, so each slot holds a
    // result of transform.
    @Suppress("UNCHECKED_CAST")
    List(size) { results[it] as R }
}
