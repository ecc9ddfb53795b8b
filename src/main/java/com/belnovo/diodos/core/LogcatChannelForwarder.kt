/*
 * Adapts native string callbacks to coroutine channels. Each forwarder decodes the JSON payload
 * into its event type, or passes the raw string, and offers it with trySend, which never suspends
 * the calling thread.
 */
package com.belnovo.diodos.core

import com.belnovo.diodos.core.bridge.LogcatInterface
import com.belnovo.diodos.core.model.LogMessage
import com.belnovo.diodos.core.model.ProxyUpdateEvent
import com.belnovo.diodos.core.model.TailscaleAuthEvent
import kotlinx.coroutines.channels.SendChannel
import kotlinx.serialization.json.Json

class LogcatChannelForwarder(
    output: SendChannel<LogMessage>,
) : LogcatInterface {
    private val channel = output

    override fun received(data: String) {
        // A failed send, from a full or closed channel, is ignored and the message dropped;
        // malformed JSON throws out of received.
        channel.trySend(Json.decodeFromString<LogMessage>(data))
    }
}

class LogcatStringChannelForwarder(
    output: SendChannel<String>,
) : LogcatInterface {
    private val channel = output

    override fun received(data: String) {
        channel.trySend(data)
    }
}

class ProxyUpdateChannelForwarder(
    output: SendChannel<ProxyUpdateEvent>,
) : LogcatInterface {
    private val channel = output

    override fun received(data: String) {
        channel.trySend(Json.decodeFromString<ProxyUpdateEvent>(data))
    }
}

class TailscaleAuthChannelForwarder(
    output: SendChannel<TailscaleAuthEvent>,
) : LogcatInterface {
    private val channel = output

    override fun received(data: String) {
        // Unlike the other forwarders, a failed send here throws IllegalStateException from check.
        check(channel.trySend(Json.decodeFromString<TailscaleAuthEvent>(data)).isSuccess)
    }
}
