/*
 * Runs a TCP-only iPerf3 server that handles one test at a time. start binds a socket and spawns
 * an accept thread, which gives each connection its own handler thread. A handler reads the
 * 37-byte cookie and then either becomes the test's control connection, by claiming activeTest, or
 * is queued as a data stream of the running test. The Session drives the protocol states in order:
 * it reads parameters, waits for data streams, runs the test until the client signals its end,
 * exchanges results and reports to the listener. stop and the Session's own finally both tear the
 * session down.
 */
package com.belnovo.diodos.util.iperf

import com.belnovo.diodos.activity.IperfActivityServerEvents
import org.json.JSONObject
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/** Minimal iPerf3 server for TCP tests; runs one test at a time. */
class IperfServer(private val listener: IperfActivityServerEvents) {
    /**
     * Non-null only while listening; start returns its port instead of binding again.
     */
    @Volatile internal var serverSocket: ServerSocket? = null

    /** Starts listening for clients on port 5201, or an ephemeral port if that is taken. */
    @Synchronized
    fun start(): Int {
        serverSocket?.let { return it.localPort }
        // If port 5201 cannot be bound, the server falls back to a system-chosen port, and it
        // throws only when both binds fail.
        val socket = bind(5201)
            ?: bind(0)
            ?: throw IperfException("unable to listen on port 5201")
        serverSocket = socket
        // This is set before the accept thread starts, because the thread's loop exits as soon as
        // it sees false.
        running.set(true)
        Thread(AcceptRunnable(socket), "iperf-server-accept").apply { isDaemon = true }.start()
        return socket.localPort
    }

    @Synchronized
    fun stop() {
        running.set(false)
        // Closing the socket makes the blocked accept() throw SocketException, which ends the
        // accept thread.
        runCatching { serverSocket?.close() }
        serverSocket = null
        // getAndSet clears the slot at once, so the session's own finally sees its CAS fail and
        // does not touch the slot again.
        activeTest.getAndSet(null)?.let {
            it.stop.set(true)
            // SERVER_TERMINATE
            runCatching { IperfProtocol.writeState(it.control.getOutputStream(), 11) }
            it.closeAll()
        }
    }

    private fun bind(port: Int): ServerSocket? = runCatching {
        ServerSocket().apply {
            // Set before bind so that a quick restart can reuse the port; 16 is the accept
            // backlog.
            reuseAddress = true
            bind(InetSocketAddress(port), 16)
        }
    }.getOrNull()

    internal val running = AtomicBoolean(false)

    /** The running test; set by compare-and-set so at most one session runs at a time. */
    internal val activeTest = AtomicReference<Session?>(null)

    /** Monotonic sequence for accepted clients so streams can be ordered. */
    private val acceptSeq = AtomicLong()

    private inner class AcceptRunnable(private val socket: ServerSocket) : Runnable {
        override fun run() {
            while (running.get()) {
                val client = try {
                    socket.accept()
                } catch (_: SocketException) {
                    return
                } catch (_: IOException) {
                    // Other I/O errors are retried unless stop has been requested.
                    if (!running.get()) return else continue
                }
                // Sequence numbers rise with each accept, so later sorting reflects arrival order.
                Thread(AcceptHandler(client, acceptSeq.incrementAndGet()), "iperf-server-conn").apply { isDaemon = true }.start()
            }
        }
    }

    private inner class AcceptHandler(private val socket: Socket, private val seq: Long) : Runnable {
        override fun run() {
            try {
                socket.tcpNoDelay = true
                // The 10-second timeout bounds the cookie read, so a silent client cannot hold
                // this thread.
                socket.soTimeout = 10_000
                val cookie = ByteArray(37)
                DataInputStream(socket.getInputStream()).readFully(cookie)
                // A client that arrives while the previous test is finishing waits up to 3 seconds
                // for the slot instead of being taken as a data stream.
                waitForTest(3_000)
                val session = activeTest.get()
                if (session != null) {
                    // A data connection is accepted only while the session waits for streams and
                    // only with the control connection's exact cookie.
                    if (!session.acceptingStreams || !cookie.contentEquals(session.cookie)) {
                        // ACCESS_DENIED
                        IperfProtocol.writeState(socket.getOutputStream(), -1)
                        socket.close()
                        return
                    }
                    // Data sockets have no read timeout, since they may sit idle while the other
                    // side sends.
                    runCatching { socket.soTimeout = 0 }
                    // Hands the socket to Session.run, which drains this queue.
                    session.incoming.put(seq to socket)
                    return
                }
                // No test is running, so this is a new control connection. Only one concurrent
                // caller wins the slot; the others are refused.
                val candidate = Session(socket, cookie)
                while (true) {
                    if (activeTest.compareAndSet(null, candidate)) break
                    // The CAS can fail yet read null if a session ended in between, so the loop
                    // retries rather than refusing.
                    if (activeTest.get() != null) {
                        IperfProtocol.writeState(socket.getOutputStream(), -1)
                        socket.close()
                        return
                    }
                }
                try {
                    candidate.run()
                } finally {
                    // The slot is cleared only while it still holds this candidate, so a slot
                    // already cleared by stop, or taken by a newer session, is left alone.
                    while (true) {
                        if (activeTest.compareAndSet(candidate, null)) break
                        if (activeTest.get() != candidate) break
                    }
                }
            } catch (_: Exception) {
                // Session.run handles its own failures; this catches errors in the handshake and
                // refusal paths.
                runCatching { socket.close() }
            }
        }
    }

    /** Waits up to [timeoutMs] for a finishing test to give up its slot. */
    private fun waitForTest(timeoutMs: Long) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            val session = activeTest.get()
            // Returns at once when there is no test or the test is not finishing, and otherwise
            // polls every 20 ms until the deadline.
            if (session == null || !session.finishing || System.currentTimeMillis() >= deadline) return
            Thread.sleep(20)
        }
    }

    internal inner class Session(val control: Socket, val cookie: ByteArray) {
        /** Data sockets are only taken while the test waits for them. */
        @Volatile var acceptingStreams = false
        /** Set once the results have been exchanged. */
        @Volatile var finishing = false
        val peer = control.inetAddress?.hostAddress.orEmpty()
        /**
         * Shared with every IperfDataStream, so setting it stops all transfers.
         */
        val stop = AtomicBoolean(false)
        val incoming = LinkedBlockingQueue<Pair<Long, Socket>>()
        val streams = arrayListOf<IperfDataStream>()

        fun run() {
            var sampler: IperfSampler? = null
            var uiNotified = false
            try {
                // Control reads time out after 30 seconds; the running loop treats that as a
                // chance to check its deadline.
                control.soTimeout = 30_000
                val controlIn = DataInputStream(control.getInputStream().buffered())
                val controlOut = BufferedOutputStream(control.getOutputStream())
                // PARAM_EXCHANGE
                IperfProtocol.writeState(controlOut, 9)
                val config = IperfProtocol.readJson(controlIn)
                if (config.optBoolean("udp") || config.optBoolean("sctp") || config.optBoolean("bidirectional")) {
                    // Report a server error (state -2, error code 13, errno 0) to the client, then end the test.
                    controlOut.write(byteArrayOf(-2, 0, 0, 0, 13, 0, 0, 0, 0))
                    controlOut.flush()
                    throw IperfException("unsupported test mode")
                }
                // Values are clamped, for example parallel 0 becomes 1 and 500 becomes 128.
                val parallel = config.optInt("parallel", 1).coerceIn(1, 128)
                val reverse = config.optBoolean("reverse")
                // A time of 0 disables the no-response deadline in the running loop.
                val duration = config.optInt("time", 10).coerceAtLeast(0)
                val omit = config.optInt("omit", 0).coerceIn(0, 600)
                // Any len outside 1 byte to 16 MiB falls back to the 128 KiB default.
                val blockSize = config.optInt("len", 131_072).takeIf { it in 1..16_777_216 }
                    ?: 131_072
                val blockBudget = sendLimit(config, blockSize, parallel)
                // This must be true before CREATE_STREAMS is sent, or the data connections the
                // client opens in reply would be refused.
                acceptingStreams = true
                // CREATE_STREAMS
                IperfProtocol.writeState(controlOut, 10)
                val arrived = mutableListOf<Pair<Long, Socket>>()
                // The 15 seconds cover all streams together, not each stream.
                val deadline = System.currentTimeMillis() + 15_000
                while (arrived.size < parallel) {
                    val wait = deadline - System.currentTimeMillis()
                    val next = if (wait > 0) incoming.poll(wait, TimeUnit.MILLISECONDS) else null
                    if (next == null) throw IperfException("data streams did not arrive")
                    arrived.add(next)
                }
                // Later connections carrying this cookie are refused from here on.
                acceptingStreams = false

                // Number the data streams in the order they were accepted.
                arrived.sortedWith(compareBy({ it.first }, { it.second.port }))
                    .forEachIndexed { i, pair -> streams.add(IperfDataStream(pair.second, i, reverse, blockSize, stop, blockBudget)) }
                // TEST_START, TEST_RUNNING
                IperfProtocol.writeState(controlOut, 1)
                IperfProtocol.writeState(controlOut, 2)
                // From here on a failure must be reported even if stop was requested, because the
                // listener has been told the test started.
                uiNotified = true

                // In reverse mode the server sends and the client receives.
                val peerSends = !reverse
                listener.peerSends = peerSends
                listener.onTestStarted(peer, peerSends)
                // The sampler starts before the streams so that it sees their first bytes, and
                // countingStartNanos marks that start.
                sampler = IperfSampler(streams, omit, listener::onInterval).also { started ->
                    val startNanos = System.nanoTime()
                    started.countingStartNanos = startNanos
                    started.thread = Thread(IperfSamplingRunnable(started, startNanos, 0), "iperf-sampler").apply { isDaemon = true }.also(Thread::start)
                }
                streams.forEach(IperfDataStream::start)

                // Example: time 10 and omit 2 give a deadline 72 seconds from now, which includes
                // a 60-second grace period.
                val deadlineNs = System.nanoTime() + (duration + omit) * 1_000_000_000L + 60_000_000_000L
                while (true) {
                    val state = try {
                        controlIn.read()
                    } catch (error: SocketTimeoutException) {
                        // Timeouts are ignored until the deadline passes, and when duration is 0
                        // the server waits for the client indefinitely.
                        if (duration != 0 && System.nanoTime() - deadlineNs >= 0) throw IperfException("client stopped responding", error)
                        continue
                    }
                    if (state < 0) throw EOFException("control connection closed")
                    // read() returns 0–255; the byte cast makes values above 127 negative, as the
                    // protocol states are signed.
                    when (state.toByte().toInt()) {
                        1, 2 -> Unit
                        // Only state 4 ends the running phase; 1 and 2 are ignored, and any other
                        // state aborts the test.
                        4 -> break
                        12 -> throw IperfException("the client has terminated")
                        16 -> throw IperfException("the client has closed the test")
                        else -> throw IperfException("unexpected state ${state.toByte()}")
                    }
                }

                // The streams are stopped before their byte counters are read, so the totals no
                // longer change.
                stop.set(true)
                val elapsed = (System.nanoTime() - sampler.countingStartNanos) / 1_000_000_000.0
                streams.forEach(IperfDataStream::close)
                // Bytes from the omit period are subtracted, and the result never goes below 0.
                val local = streams.map { IperfProtocol.StreamReport(it.id, (it.bytes.get() - it.omittedBytes).coerceAtLeast(0), elapsed) }
                // EXCHANGE_RESULTS
                IperfProtocol.writeState(controlOut, 13)
                // The client's report is read before the server sends its own, and this order has
                // to be kept.
                val remote = IperfProtocol.parseStreamReports(IperfProtocol.readJson(controlIn))
                IperfProtocol.writeJson(controlOut, IperfProtocol.resultsJson(local, reverse))
                // Lets waitForTest hold a new client until this session releases the slot.
                finishing = true
                // DISPLAY_RESULTS
                IperfProtocol.writeState(controlOut, 14)
                val samples = sampler.stop()

                // Wait briefly for the client's last state before closing; failures here are ignored.
                runCatching {
                    control.soTimeout = 3_000
                    if (controlIn.read() < 0) {
                        throw EOFException("control connection closed")
                    }
                }

                val localBytes = local.sumOf { it.bytes }
                val remoteBytes = remote.sumOf { it.bytes }
                // The remote time is the longest stream time from the client, or the local elapsed
                // time if that is missing or not positive.
                val remoteElapsed = remote.maxOfOrNull { it.seconds }?.takeIf { it > 0 } ?: elapsed
                // The pairs swap by direction, so the first byte and time pair always belongs to
                // the sending side and the second to the receiving side.
                val result = if (reverse) {
                    IperfResult(true, parallel, localBytes, elapsed, remoteBytes, remoteElapsed, samples)
                } else {
                    IperfResult(false, parallel, remoteBytes, remoteElapsed, localBytes, elapsed, samples)
                }
                listener.onTestFinished(peer, result)
            } catch (error: Exception) {
                // Report the failure unless the server stopped the test before it was started.
                if (!stop.get() || uiNotified) {
                    val message = error.message ?: error.javaClass.simpleName
                    listener.onTestFailed(peer, message)
                }
                return
            } finally {
                // Runs after the return in the catch block as well, so every path stops the
                // sampler and closes all sockets.
                stop.set(true)
                sampler?.stop()
                closeAll()
            }
        }

        /**
         * Called both from run's finally and from stop, on possibly different threads.
         */
        fun closeAll() {
            acceptingStreams = false
            streams.forEach(IperfDataStream::close)
            // Closes queued data sockets that never became streams, and ends when the queue is
            // empty.
            while (true) incoming.poll()?.second?.let { runCatching { it.close() } } ?: break
            runCatching { control.close() }
        }
    }

    companion object {
        /** Bytes each stream is to send, from the client's byte or block count; 0 if unlimited. */
        internal fun sendLimit(config: JSONObject, blockSize: Int, parallel: Int): Long {
            // num takes priority over blockcount. Example: blockcount 10 with 131072-byte blocks
            // gives 1310720 bytes, so 4 streams each get 327680, and the division rounds up, so
            // 1000 bytes over 3 streams gives 334 each.
            val bytes = config.optLong("num", 0L).takeIf { it > 0L }
                ?: config.optLong("blockcount", 0L).takeIf { it > 0L }?.let { it * blockSize }
                ?: return 0L
            return (bytes + parallel - 1) / parallel
        }
    }
}
