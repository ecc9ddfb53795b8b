package com.belnovo.diodos

import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.robolectric.Shadows.shadowOf

/**
 * Runs the paused main looper while the app's background threads post their results to it: up to
 * [rounds] turns, 25 ms of real time apart, ending early once [until] holds; true when it held.
 */
fun settle(rounds: Int = 120, until: () -> Boolean = { false }): Boolean {
    repeat(rounds) {
        shadowOf(Looper.getMainLooper()).idle()
        if (until()) return true
        Thread.sleep(25)
    }
    return false
}

/**
 * Runs [block] on the IO dispatcher while the main looper delivers what it waits for (service
 * bindings, broadcasts): up to [rounds] turns of [settle].
 */
@OptIn(ExperimentalCoroutinesApi::class)
fun <T> callOffMain(rounds: Int = 800, block: suspend CoroutineScope.() -> T): T {
    val job = CoroutineScope(Dispatchers.IO).async(block = block)
    if (!settle(rounds) { job.isCompleted }) throw AssertionError("timed out")
    return job.getCompleted()
}
