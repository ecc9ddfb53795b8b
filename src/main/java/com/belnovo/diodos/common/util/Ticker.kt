/*
 * Returns a rendezvous channel fed by a coroutine in this scope. Each send waits for a receiver,
 * so ticks are paced by the consumer as well as the delay.
 */
package com.belnovo.diodos.common.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// Emits the current time every 500 ms while the launched coroutine is active.
fun CoroutineScope.ticker(): ReceiveChannel<Long> {
    val channel = Channel<Long>()
    launch {
        try {
            while (isActive) {
                channel.send(System.currentTimeMillis())
                delay(500)
            }
        } catch (e: Exception) {
        } finally {
            channel.close()
        }
    }
    return channel
}
