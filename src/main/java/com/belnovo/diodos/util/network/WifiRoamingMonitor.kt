/*
 * Watches Wi-Fi roaming by having two collector threads write into thread-safe lists while they
 * share one `running` flag: the sampler records AP samples and roam events, and the prober records
 * gateway reachability as `Probe`s. `finalizeEvents` joins the two lists, giving each event the
 * loss and gap seen in the probes around it. The caller must set `running` before the loops begin,
 * because `stop()` does nothing unless it flips the flag from true to false. `stop()` then kills
 * the live ping, interrupts the threads stored in `sampler` and `prober`, and forces a last
 * measurement.
 */
package com.belnovo.diodos.util.network

import android.content.Context
import com.belnovo.diodos.activity.WifiRoamingTestActivity
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Background watcher for [WifiRoamingTestActivity]. Two collector loops:
 *  - sampler: polls the current AP (BSSID/RSSI/frequency), records samples + derives roam transitions.
 *  - connectivity prober: pings the default gateway (or TCP-probes it when ping yields no replies)
 *    and records which probes failed, so we can estimate roam interruption/disconnect duration.
 */
class WifiRoamingMonitor(activity: WifiRoamingTestActivity) {
    /**
     * One sampler poll; `bssid` is null while disconnected even though the other fields still come
     * from the same read.
     */
    data class Sample(
        val time: Long,
        val bssid: String?,
        val ssid: String?,
        val rssi: Int?,
        val frequency: Int?,
        val linkSpeed: Int?
    )

    /**
     * One reachability check; `rttMs` is null for failed probes and for ping replies whose line
     * has no parsable time.
     */
    data class Probe(val time: Long, val ok: Boolean, val rttMs: Double?)

    /** A derived change of the connected AP. fromBssid/toBssid null = disconnected/connected. */
    data class RoamEvent(
        val time: Long,
        val fromBssid: String?,
        val toBssid: String?,
        val fromRssi: Int?,
        val toRssi: Int?,
        val fromFrequency: Int?,
        val toFrequency: Int?,
        // Set once the window around this event has been measured (or the session ended).
        var interruptionMs: Long? = null,
        var lostProbes: Int = 0
    ) {
        /**
         * Checked in this order, so an event with both BSSIDs null would be 3, but the sampler
         * never creates one because it needs the BSSID to differ.
         */
        val kind: Int
            get() = when {
                fromBssid == null -> 3   // connect
                toBssid == null -> 2     // disconnect
                else -> 1                // roam
            }
    }

    /**
     * Only the application context is kept, and `WifiChannels.read` uses it on the collector
     * threads.
     */
    private val appContext: Context = activity.applicationContext
    val running = AtomicBoolean(false)
    /**
     * Copy-on-write lists let readers iterate while collector threads append; `trim` keeps their
     * size bounded.
     */
    val samples = CopyOnWriteArrayList<Sample>()
    val probes = CopyOnWriteArrayList<Probe>()
    val events = CopyOnWriteArrayList<RoamEvent>()

    @Volatile
    var startedAt: Long = 0

    // "ICMP" until the prober has to fall back to a TCP connect probe, then "TCP".
    @Volatile
    var probeMethod: String = "ICMP"
        /**
         * Only the prober writes this, and nothing shown sets it back to "ICMP".
         */
        private set

    var sampler: Thread? = null
    var prober: Thread? = null

    // The running `ping` process, kept so stop() can destroy it immediately.
    @Volatile
    private var pingProcess: Process? = null

    /**
     * Starts a run: clears the last run's lists, then starts the sampler and the prober on daemon
     * threads. A second call while running does nothing.
     */
    fun start() {
        if (!running.compareAndSet(false, true)) return
        samples.clear()
        probes.clear()
        events.clear()
        startedAt = System.currentTimeMillis()
        sampler = Thread(WifiRoamingTask(this, 0), "wifi-roam-sampler").apply { isDaemon = true; start() }
        prober = Thread(WifiRoamingTask(this, 1), "wifi-roam-prober").apply { isDaemon = true; start() }
    }

    fun stop() {
        // The compare-and-set lets only the first call continue, so the forced finalization runs
        // at most once per run.
        if (!running.compareAndSet(true, false)) return
        // Kill the blocking ping now; the prober thread may be parked reading it and its
        // interrupt() is not guaranteed to unblock the read, so the destroy is what actually stops it.
        pingProcess?.destroy()
        // Interrupting wakes the loops from `sleep`; they treat `InterruptedException` as the
        // signal to exit.
        sampler?.interrupt()
        prober?.interrupt()
        // Forced finalization closes events younger than the 4s window, using whatever probes
        // exist so far.
        finalizeEvents(force = true)
    }

    // Runs one of the two collector loops selected by [kind]: 0 = AP sampler, otherwise the
    // connectivity prober.
    class WifiRoamingTask(
        private val m: WifiRoamingMonitor,
        private val kind: Int
    ) : Runnable {
        override fun run() {
            if (kind == 0) {
                // Every 0.5s: record the connected AP and add a roam event whenever the BSSID changes.
                var prev: Sample? = null
                while (m.running.get()) {
                    val wifi = WifiChannels.read(m.appContext)
                    val now = System.currentTimeMillis()
                    // Mapping a disconnected state to null makes a drop a change to null and a
                    // reconnect a change from null.
                    val bssid = if (wifi.connected) wifi.bssid else null
                    val sample = Sample(now, bssid, wifi.ssid, wifi.rssi, wifi.frequency, wifi.linkSpeed)
                    m.samples.add(sample)
                    trim(m.samples) { it.time }
                    // The first sample has no predecessor, so no event is made at start; for
                    // example, prev "aa" then null gives a kind-2 event.
                    if (prev != null && prev.bssid != bssid) {
                        val event = RoamEvent(
                            time = now,
                            fromBssid = prev.bssid,
                            toBssid = bssid,
                            fromRssi = prev.rssi,
                            toRssi = wifi.rssi,
                            fromFrequency = prev.frequency,
                            toFrequency = wifi.frequency
                        )
                        m.events.add(event)
                    }
                    // Runs each round so an event at t=10000 is measured on the first round with
                    // now ≥ 14000.
                    m.finalizeEvents(force = false)
                    prev = sample
                    try {
                        Thread.sleep(500)
                    } catch (e: InterruptedException) {
                        break
                    }
                }
            } else {
                while (m.running.get()) {
                    val gateway = WifiChannels.read(m.appContext).gateway
                    // Having no gateway counts as a failed probe, so a disconnect shows up as loss
                    // in the event window.
                    if (gateway == null) {
                        m.probes.add(Probe(System.currentTimeMillis(), false, null))
                        if (!m.pause()) break
                        continue
                    }
                    // Prefer a streaming ping of the gateway; when it yields no replies, fall back
                    // to a single TCP connect probe for this round.
                    val icmpOk = m.pingHandled(gateway)
                    // After a session that got replies, the loop restarts ping at once without a
                    // pause, for example for a changed gateway.
                    if (icmpOk) continue
                    m.probeMethod = "TCP"
                    val t0 = System.nanoTime()
                    val ok = try {
                        // TCP connect to port 53 with an 800ms timeout; `use` closes the socket
                        // either way.
                        Socket().use { s -> s.connect(InetSocketAddress(gateway, 53), 800) }
                        true
                    } catch (e: java.net.ConnectException) {
                        true // connection refused still proves the gateway is reachable
                    } catch (e: Exception) {
                        false
                    }
                    m.probes.add(
                        Probe(
                            System.currentTimeMillis(),
                            ok,
                            if (ok) (System.nanoTime() - t0) / 1_000_000.0 else null
                        )
                    )
                    trim(m.probes) { it.time }
                    if (!m.pause()) break
                }
            }
        }
    }

    /**
     * One `ping` process for the current gateway. Streams replies into [probes]. Runs until the
     * process output ends, the gateway changes, or the monitor stops. Returns true when a reply was
     * seen or the monitor stopped, false when the caller should fall back to TCP.
     */
    private fun pingHandled(gateway: String): Boolean {
        // Probe every 0.2s with a 1s reply timeout.
        val process = try {
            // `-n` gives numeric output, `-i 0.2` sets the send interval, and `-W 1` sets the
            // per-reply timeout.
            ProcessBuilder("ping", "-n", "-i", "0.2", "-W", "1", gateway)
                .redirectErrorStream(true)
                .start()
        } catch (e: Throwable) {
            // If the process can't start, returning false sends the caller to the TCP fallback.
            return false
        }
        pingProcess = process
        // Keeps the watchdog looping until the `finally` below clears it.
        val receivedAny = AtomicBoolean(true)
        // Starting at now gives the first reply the full 4s grace before the watchdog fires.
        val lastSuccess = AtomicLong(System.currentTimeMillis())
        // Watchdog: if no reply arrives for a while the blocking read below would never return,
        // so this daemon thread destroys the process to end it.
        val watchdog = Thread(
            {
                while (receivedAny.get() && running.get()) {
                    try {
                        Thread.sleep(250)
                    } catch (e: InterruptedException) {
                        break
                    }
                    // For example, with the last reply at t=1000 the process dies at the first
                    // 250ms check past t=5000, which ends the read with null.
                    if (System.currentTimeMillis() - lastSuccess.get() > 4000) {
                        process.destroy()
                    }
                }
            },
            "wifi-roam-ping-watch"
        ).apply {
            isDaemon = true
            start()
        }
        var icmp = false
        var lastSeq = -1
        try {
            BufferedReader(InputStreamReader(process.inputStream)).use { reader ->
                while (running.get()) {
                    val line = reader.readLine() ?: break
                    // Only replies are read; a jump in icmp_seq records the skipped pings as
                    // failed probes, and non-reply lines are skipped.
                    val seqMatch = SEQ.find(line) ?: continue
                    icmp = true
                    val seq = seqMatch.groupValues[1].toIntOrNull()
                    // A line with "time=3.21" gives 3.21; if there is no match the RTT is null.
                    val rtt = TIME.find(line)?.groupValues?.get(1)?.toDoubleOrNull()
                    val now = System.currentTimeMillis()
                    lastSuccess.set(now)
                    if (seq != null) {
                        if (lastSeq >= 0 && seq > lastSeq + 1) {
                            for (missed in lastSeq + 1 until seq) {
                                probes.add(Probe(now - (seq - missed) * PROBE_INTERVAL_MS, false, null))
                            }
                        }
                        lastSeq = seq
                    }
                    probes.add(Probe(now, true, rtt))
                    trim(probes) { it.time }

                    val currentGateway = WifiChannels.read(appContext).gateway
                    // A gateway change ends the session so the next round pings the new address.
                    if (currentGateway != null && gateway != currentGateway) break
                }
            }
        } catch (e: Exception) {
            // A failing read ends this ping session like the end of its output.
        } finally {
            // Order matters: stop the watchdog loop, end the process, wake the watchdog from its
            // sleep, then clear the handle `stop()` uses.
            receivedAny.set(false)
            process.destroy()
            watchdog.interrupt()
            pingProcess = null
        }
        // Gets false only when no reply was seen while still running. When stopping it gets true,
        // so the caller's `running` check ends the loop.
        return icmp || !running.get()
    }

    /**
     * Sleeps one probe period; returns false when stopped or interrupted, telling the loop to
     * exit.
     */
    internal fun pause(): Boolean = try {
        Thread.sleep(200)
        running.get()
    } catch (e: InterruptedException) {
        false
    }

    /**
     * Analyzes each event's interruption window: the longest gap across failed connectivity probes
     * within ±[MAX_WINDOW_MS] of the event. Called continuously and once more with force=true at
     * stop() (so trailing events get closed out).
     */
    private fun finalizeEvents(force: Boolean) {
        val now = System.currentTimeMillis()
        // Only unmeasured events are visited, so each event is measured once.
        for (event in events.filter { it.interruptionMs == null }) {
            // Unforced calls wait until the whole window after the event is in the past.
            if (!force && now - event.time < MAX_WINDOW_MS) continue
            val windowStart = event.time - MAX_WINDOW_MS
            val windowEnd = event.time + MAX_WINDOW_MS
            // Sorting by time keeps each run of failures contiguous for the scan below.
            val inWindow = probes.filter { it.time in windowStart..windowEnd }.sortedBy { it.time }
            event.lostProbes = inWindow.count { !it.ok }
            var longestGap = 0L
            var gapStart: Long? = null
            var failing = false
            for (probe in inWindow) {
                if (probe.ok) {
                    if (failing) {
                        gapStart?.let { start ->
                            // Gap from the last success across the failed run, less one probe period.
                            longestGap = maxOf(longestGap, probe.time - start - PROBE_INTERVAL_MS)
                        }
                    }
                    // `gapStart` always holds the time of the latest success seen.
                    gapStart = probe.time
                    failing = false
                } else {
                    failing = true
                }
            }
            // Trailing failures after the last success (no recovery observed before window end).
            val lastOk = gapStart
            // For example, ok at 1000 then failures through 1400 gives 400. With no success in the
            // window the gap stays 0, even though `lostProbes` still counts the failures.
            if (failing && lastOk != null) {
                longestGap = maxOf(longestGap, inWindow.last().time - lastOk)
            }
            // Closely spaced probes can make the subtracted gap negative, so it is clamped to 0.
            event.interruptionMs = longestGap.coerceAtLeast(0)
        }
    }

    companion object {
        private const val PROBE_INTERVAL_MS = 200L
        // ±4s look-back window for interruption analysis.
        private const val MAX_WINDOW_MS = 4_000L
        /**
         * Size at which `trim` starts pruning.
         */
        private const val MAX_RETAINED = 4_000
        /**
         * `SEQ` marks a ping reply line; `TIME` captures its round-trip milliseconds.
         */
        private val SEQ = Regex("icmp_seq=(\\d+)")
        private val TIME = Regex("time=([\\d.]+)")

        // Once a list holds MAX_RETAINED entries, drop those older than 30 minutes.
        private fun <T> trim(list: CopyOnWriteArrayList<T>, time: (T) -> Long) {
            // Below 4000 entries nothing is removed; at or above it only entries older than 30
            // minutes go, so a list of recent entries can grow past 4000.
            if (list.size < MAX_RETAINED) return
            val cutoff = System.currentTimeMillis() - 30 * 60_000L
            list.removeAll { time(it) < cutoff }
        }
    }
}
