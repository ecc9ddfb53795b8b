/*
 * Runs the client side of an iperf-style TCP throughput test. A control socket sends a random
 * session cookie, then reads one-byte states from the server and answers each in turn: parameters,
 * data streams, start, results, done. Data streams, the sampler thread and the timer thread all
 * share the `stop` flag and the `streams` list. `cancel` may be called from another thread and
 * works by closing sockets, which makes the blocked `run` fail. Every exit from `run` stops the
 * timer and sampler and closes all sockets.
 */
package com.belnovo.diodos.util.iperf

import org.json.JSONObject
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean

class IperfClient(
    private val host: String,
    private val port: Int,
    options: IperfOptions,
    private val prepareSocket: (Socket, InetSocketAddress) -> Unit,
) {
    /**
     * Clamps the caller's options, so parallel 200 becomes 128 and blockSize 512 becomes 1024.
     */
    private val options = IperfOptions(
        options.reverse,
        options.durationSeconds.coerceIn(1, 3600),
        options.parallel.coerceIn(1, 128),
        options.blockSize.coerceIn(1024, 8388608),
        options.omitSeconds.coerceIn(0, 60),
    )
    /**
     * `cancelled` marks a user cancel so failures are reported as "cancelled"; `stop` tells
     * streams and threads to end.
     */
    private val cancelled = AtomicBoolean(false)
    private val stop = AtomicBoolean(false)
    /**
     * openStreams and closeAll lock on this list because cancel can close streams from another
     * thread.
     */
    private val streams = arrayListOf<IperfDataStream>()
    @Volatile private var control: Socket? = null
    /**
     * Kept after resolution so data streams connect to the same address as the control socket.
     */
    private var target: InetSocketAddress? = null
    /**
     * Set when results are exchanged and returned when the server asks for display; volatile since
     * it is shared across threads.
     */
    @Volatile private var pendingResult: IperfResult? = null

    fun run(sample: (IperfInterval) -> Unit): IperfResult {
        // Session cookie: 36 random characters followed by a terminating zero byte.
        val cookie = ByteArray(37)
        val alphabet = "abcdefghijklmnopqrstuvwxyz234567"
        // Each of the 36 characters is drawn from the 32-character alphabet; the last byte stays
        // zero.
        repeat(cookie.size - 1) { cookie[it] = alphabet[IperfProtocol.random.nextInt(alphabet.length)].code.toByte() }
        cookie[cookie.size - 1] = 0
        var sampler: IperfSampler? = null
        var timer: Thread? = null
        var failure: Throwable
        val socket = Socket()
        // Published before connecting so cancel can close the socket while connect or read is
        // blocked.
        control = socket
        try {
            socket.tcpNoDelay = true
            val address = InetSocketAddress(host, port)
            if (address.isUnresolved) {
                throw IperfException("unable to resolve $host")
            }
            target = address
            prepareSocket(socket, address)
            socket.connect(address, 5000)
            if (cancelled.get()) throw IperfException("cancelled")
            // Reads time out every 30 s; the timeout handler decides whether that is fatal.
            socket.soTimeout = 30000
            val input = DataInputStream(socket.getInputStream().buffered(8192))
            val output = socket.getOutputStream().buffered(8192)
            output.write(cookie)
            output.flush()
            var testStart = 0L
            while (true) {
                val read = try {
                    input.read()
                } catch (error: SocketTimeoutException) {
                    // With 10 s duration and 2 s omit, limit is 12 s: a timeout is fatal before
                    // the test runs, or 42 s after it started.
                    val limit = (options.durationSeconds + options.omitSeconds).toLong() * 1_000_000_000L
                    if (testStart <= 0L || System.nanoTime() - testStart >= limit + 30L * 1_000_000_000L) {
                        throw IperfException("server stopped responding", error)
                    }
                    continue
                }
                if (read < 0) throw EOFException("control connection closed")
                // Narrowing to a byte makes 254 and 255 read as -2 and -1, matching the signed
                // cases below.
                val state = read.toByte().toInt()
                when (state) {
                    // Server error: error code followed by errno.
                    -2 -> {
                        // The error code defaults to 0 if it cannot be read; the errno that
                        // follows is read and discarded.
                        val error = runCatching { input.readInt() }.getOrDefault(0)
                        runCatching { input.readInt() }
                        throw IperfException(IperfProtocol.errorText(error))
                    }
                    // Access denied
                    -1 -> throw IperfException(IperfProtocol.errorText(121))
                    // Test start: nothing to do until the test is running.
                    1 -> { }
                    // Test running
                    2 -> {
                        testStart = System.nanoTime()
                        // The sampler starts before the streams, so its counting start precedes
                        // their first bytes.
                        sampler = IperfSampler(streams, options.omitSeconds, sample).also {
                            val startNanos = System.nanoTime()
                            it.countingStartNanos = startNanos
                            it.thread = Thread(IperfSamplingRunnable(it, startNanos, 0), "iperf-sampler").apply { isDaemon = true; start() }
                        }
                        streams.forEach { it.start() }
                        // The timer sends state 4 after duration plus omit seconds, which ends the
                        // test from the client side.
                        timer = Thread(
                            ClientTimer(
                                control = this,
                                state = 4,
                                output = output,
                                delayMillis = (options.durationSeconds + options.omitSeconds) * 1000L,
                            ),
                            "iperf-client-timer",
                        ).apply {
                            isDaemon = true
                            start()
                        }
                    }
                    // Parameter exchange
                    9 -> IperfProtocol.writeJson(output, parameters())
                    // Create streams
                    10 -> openStreams(cookie)
                    // Server terminate
                    11 -> throw IperfException("the server has terminated")
                    // Exchange results
                    13 -> {
                        // Raising stop before closing lets stream loops end instead of failing on
                        // closed sockets.
                        stop.set(true)
                        // Elapsed seconds run from the sampler's counting start, or from testStart
                        // if no sampler exists.
                        val seconds = sampler?.let {
                            (System.nanoTime() - it.countingStartNanos) / 1_000_000_000.0
                        } ?: ((System.nanoTime() - testStart) / 1_000_000_000.0)
                        streams.forEach { it.close() }
                        val local = streams.map { stream ->
                            val bytes = (stream.bytes.get() - stream.omittedBytes).coerceAtLeast(0L)
                            IperfProtocol.StreamReport(stream.id, bytes, seconds)
                        }
                        IperfProtocol.writeJson(output, IperfProtocol.resultsJson(local, !options.reverse))
                        val remote = IperfProtocol.parseStreamReports(IperfProtocol.readJson(input))
                        pendingResult = buildResult(local, remote, sampler?.stop().orEmpty())
                    }
                    // Display results: acknowledge with IPERF_DONE and finish.
                    14 -> {
                        // The acknowledgement is best effort; the result is already held, so a
                        // write failure is ignored.
                        runCatching { IperfProtocol.writeState(output, 16) }
                        // A display request that arrives before any results exchange fails here.
                        val result = pendingResult ?: throw IperfException("server sent no results")
                        stop.set(true)
                        timer?.interrupt()
                        sampler?.stop()
                        closeAll()
                        return result
                    }
                    else -> throw IperfException("unexpected state $state")
                }
            }
        } catch (error: IOException) {
            // Closing sockets in cancel surfaces here as an IOException, which is reported as a
            // cancel.
            failure = if (cancelled.get()) {
                IperfException("cancelled", error)
            } else {
                error as? IperfException ?: IperfException(error.message ?: error.javaClass.simpleName, error)
            }
        } catch (error: Throwable) {
            failure = error
        }
        // Shared cleanup for every failure path before the original error is rethrown.
        stop.set(true)
        timer?.interrupt()
        sampler?.stop()
        closeAll()
        throw failure
    }

    fun cancel() {
        // Only the first call acts; later calls return at once.
        if (!cancelled.compareAndSet(false, true)) return
        stop.set(true)
        // Tries to send state 12 on the control socket, ignoring errors since the socket may
        // already be closed.
        runCatching { control?.getOutputStream()?.let { IperfProtocol.writeState(it, 12) } }
        closeAll()
    }

    private fun openStreams(cookie: ByteArray) {
        // Stream ids run from 0 to parallel - 1, and each connection sends the same cookie as the
        // control socket.
        repeat(options.parallel) { id ->
            if (cancelled.get()) throw IperfException("cancelled")
            val socket = Socket()
            try {
                socket.tcpNoDelay = true
                val address = target ?: InetSocketAddress(host, port)
                prepareSocket(socket, address)
                socket.connect(address, 5000)
                val output = socket.getOutputStream()
                output.write(cookie)
                output.flush()
            } catch (error: IOException) {
                runCatching { socket.close() }
                throw IperfException("unable to connect data stream: ${error.message}", error)
            }
            synchronized(streams) {
                // Each stream sends data when not in reverse mode and receives otherwise, and all
                // streams share the stop flag.
                streams.add(IperfDataStream(socket, id, !options.reverse, options.blockSize, stop, 0L))
            }
        }
    }

    /**
     * Test parameters sent on request; the "reverse" key is present only when reverse is true.
     */
    private fun parameters(): JSONObject = JSONObject()
        .put("tcp", true)
        .put("omit", options.omitSeconds)
        .put("time", options.durationSeconds)
        .put("num", 0)
        .put("blockcount", 0)
        .put("parallel", options.parallel)
        .apply { if (options.reverse) put("reverse", true) }
        .put("len", options.blockSize)
        .put("pacing_timer", 1000)
        .put("client_version", "3.19")

    private fun buildResult(
        localStreams: List<IperfProtocol.StreamReport>,
        remoteStreams: List<IperfProtocol.StreamReport>,
        samples: List<IperfInterval>,
    ): IperfResult {
        val local = localStreams.sumOf { it.bytes }
        val localSeconds = localStreams.maxOfOrNull { it.seconds } ?: 0.0
        val remote = remoteStreams.sumOf { it.bytes }
        // Remote seconds fall back to local seconds when the server reports none or zero.
        val remoteSeconds = remoteStreams.maxOfOrNull { it.seconds }?.takeIf { it > 0.0 } ?: localSeconds
        // The sender's report always fills the first byte and seconds pair: the server's in
        // reverse mode, the client's otherwise.
        return if (options.reverse) {
            IperfResult(true, options.parallel, remote, remoteSeconds, local, localSeconds, samples)
        } else {
            IperfResult(false, options.parallel, local, localSeconds, remote, remoteSeconds, samples)
        }
    }

    /**
     * Closing the control socket unblocks any read in run.
     */
    private fun closeAll() {
        synchronized(streams) { streams.forEach { it.close() } }
        runCatching { control?.close() }
    }

}

/**
 * Waits for the test duration on its own thread, then writes the given state byte on the control
 * output.
 */
private class ClientTimer(
    private val control: IperfClient,
    private val state: Int,
    private val output: java.io.OutputStream,
    private val delayMillis: Long,
) : Runnable {
    override fun run() {
        try {
            Thread.sleep(delayMillis)
            // An interrupt during cleanup stops the write, whether it lands during or after the
            // sleep.
            if (!Thread.currentThread().isInterrupted) IperfProtocol.writeState(output, state)
        } catch (_: InterruptedException) {
        } catch (error: IOException) {
            // A failed write cancels the whole client, which closes the sockets and ends run.
            control.cancel()
        }
    }
}
