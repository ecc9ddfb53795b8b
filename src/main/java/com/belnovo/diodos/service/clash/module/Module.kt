/*
 * One piece of a running core service: run() does its work until cancelled or until it has
 * something to report, which it puts on events for the service to act on. Broadcast receivers it
 * registers go into receivers and are unregistered when execute() ends, however it ends.
 */
package com.belnovo.diodos.service.clash.module

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.belnovo.diodos.common.constants.Permissions
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.withContext

abstract class Module<E>(val service: Service) {
    val receivers = mutableListOf<BroadcastReceiver>()

    private val _events = Channel<E>(Channel.UNLIMITED)
    val events: ReceiveChannel<E> = _events

    protected fun enqueueEvent(event: E) {
        _events.trySend(event)
    }

    /**
     * Delivers the intents matching the filter that configure builds. With requireSelf, only
     * senders holding RECEIVE_SELF_BROADCASTS (this app) are heard; system broadcasts need it off.
     */
    protected fun receiveBroadcast(
        requireSelf: Boolean = true,
        capacity: Int = Channel.CONFLATED,
        configure: IntentFilter.() -> Unit,
    ): ReceiveChannel<Intent> {
        val channel = Channel<Intent>(capacity)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                channel.trySend(intent)
            }
        }
        val filter = IntentFilter().apply(configure)
        val permission = if (requireSelf) Permissions.RECEIVE_SELF_BROADCASTS else null
        ContextCompat.registerReceiver(service, receiver, filter, permission, null, ContextCompat.RECEIVER_NOT_EXPORTED)
        receivers.add(receiver)
        return channel
    }

    protected abstract suspend fun run()

    suspend fun execute() {
        try {
            run()
        } finally {
            withContext(NonCancellable) {
                receivers.forEach { runCatching { service.unregisterReceiver(it) } }
                receivers.clear()
            }
        }
    }
}
