/*
 * Streams filler payload over one socket on a daemon thread until a shared stop flag is set or an
 * optional byte cap is hit, or, for a receiving stream, drains what the peer sends; bytes carries
 * the running total to other threads.
 */
package com.belnovo.diodos.util.iperf

import java.net.Socket
import java.util.Random
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/** One iperf3 data stream socket plus its cumulative payload byte count. */
internal class IperfDataStream(
    val socket: Socket,
    index: Int,
    val sending: Boolean,
    private val blockSize: Int,
    private val stop: AtomicBoolean,
    private val byteLimit: Long,
) {
    /** Stream ids skip 2: index 0 gets 1, every later index gets index + 2. */
    val id: Int = if (index == 0) 1 else index + 2
    @JvmField val bytes = AtomicLong(0)

    /** Bytes counted before the omit window ended; the sampler sets it. */
    @JvmField @Volatile var omittedBytes = 0L

    fun start() {
        val t = Thread({ if (sending) sendLoop() else receiveLoop() }, "iperf-stream-$id")
        // Daemon, so a stream thread never keeps the process alive.
        t.isDaemon = true
        t.start()
    }

    private fun receiveLoop() {
        val buf = ByteArray(blockSize)
        try {
            val input = socket.getInputStream()
            while (!stop.get()) {
                val n = input.read(buf)
                if (n < 0) break
                bytes.addAndGet(n.toLong())
            }
        } catch (_: java.io.IOException) {
            // Closing the socket at the end of the test ends the read.
        }
    }

    private fun sendLoop() {
        // Payload is only filler: one random block is filled once and reused for every write.
        val rand = Random()
        val buf = ByteArray(blockSize)
        rand.nextBytes(buf)
        val out = try { socket.getOutputStream() } catch (_: java.io.IOException) { return }
        while (!stop.get()) {
            // With a positive byteLimit, stop once that many bytes were sent on this stream.
            val allow = if (byteLimit <= 0) blockSize.toLong() else (byteLimit - bytes.get())
            if (byteLimit > 0 && allow <= 0) break
            // The last write is trimmed to the remaining allowance: with byteLimit 1000 and
            // blockSize 128, after 896 bytes allow is 104, so 104 bytes go out and the next pass
            // breaks.
            val n = if (allow < blockSize) allow.toInt() else blockSize
            // Closing the socket at the end of the test ends the write.
            try { out.write(buf, 0, n) } catch (_: java.io.IOException) { break }
            bytes.addAndGet(n.toLong())
        }
    }

    fun close() {
        try {
            socket.close()
        } catch (_: Throwable) {
        }
    }
}
