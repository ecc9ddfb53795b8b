/*
 * Feeds JSON lines like those the core prints into the two channel forwarders and checks what
 * reaches their channels. A parsed log line must survive a Parcel write and read unchanged. On a
 * full channel the two forwarders differ: the log forwarder drops the line quietly, while the auth
 * forwarder throws.
 */
package com.belnovo.diodos.core

import android.os.Parcel
import com.belnovo.diodos.core.model.LogMessage
import com.belnovo.diodos.core.model.TailscaleAuthEvent
import java.util.Date
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.SerializationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import com.belnovo.diodos.AppTestRunner

@RunWith(AppTestRunner::class)
class LogcatChannelForwarderTest {
    @Test
    fun coreLogLineReachesTheChannelAndCrossesTheBinderUnchanged() {
        // Unlimited capacity means a full buffer can never be why a line is missing, so this case
        // tests parsing alone.
        val channel = Channel<LogMessage>(Channel.UNLIMITED)
        LogcatChannelForwarder(channel).received("""{"level":"warning","message":"dial tcp failed","time":1700000000123}""")

        val message = channel.tryReceive().getOrThrow()
        // The level string "warning" maps to Level.Warning, and the numeric time is read as epoch
        // milliseconds: 1700000000123 becomes Date(1700000000123).
        assertEquals(LogMessage(LogMessage.Level.Warning, "dial tcp failed", Date(1700000000123)), message)
        val parcel = Parcel.obtain()
        message.writeToParcel(parcel, 0)
        // Rewinding is needed; without it createFromParcel would start reading at the end of the
        // written data.
        parcel.setDataPosition(0)
        assertEquals(message, LogMessage.CREATOR.createFromParcel(parcel))
        parcel.recycle()
    }

    @Test
    fun fullChannelsDropLogLinesButNotTailscaleLoginEvents() {
        // With capacity 1, line "a" fills the buffer and line "b" has nowhere to go.
        val logs = Channel<LogMessage>(1)
        val forwarder = LogcatChannelForwarder(logs)
        forwarder.received("""{"level":"info","message":"a","time":1}""")
        forwarder.received("""{"level":"info","message":"b","time":2}""")
        assertEquals("a", logs.tryReceive().getOrThrow().message)
        // Line "b" was dropped rather than queued, and received returned normally for it.
        assertNull(logs.tryReceive().getOrNull())
        try {
            // Malformed input is not skipped the way a dropped line is; parsing throws
            // SerializationException.
            forwarder.received("not json")
            fail("malformed core output must not pass silently")
        } catch (_: SerializationException) {
        }

        // The capacity is the same, but a second login event must throw IllegalStateException
        // instead of vanishing.
        val auth = TailscaleAuthChannelForwarder(Channel<TailscaleAuthEvent>(1))
        auth.received("""{"name":"ts","url":"https://login.example/a","time":1}""")
        try {
            auth.received("""{"name":"ts","url":"https://login.example/b","time":2}""")
            fail("a lost login link must be reported")
        } catch (_: IllegalStateException) {
        }
    }
}
