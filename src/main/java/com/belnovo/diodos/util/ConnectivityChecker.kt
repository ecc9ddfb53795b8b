/*
 * Probes a fixed set of HTTPS targets at once, times a GET to each, grades the time into a level
 * and publishes every round as one immutable snapshot through a StateFlow. check() first publishes
 * an all-pending snapshot, then runs one coroutine per target in a process-wide scope and awaits
 * them all before publishing the finished snapshot in a single write. measure() does the timing.
 * The retry loop in check() turns any exception from it into a failed attempt. The only shared
 * state is the flow and the current job, both written by check().
 */
package com.belnovo.diodos.util

import android.os.SystemClock
import com.belnovo.diodos.meta.R
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Runs a quick reachability + latency probe against a few well-known HTTPS
 * endpoints. Results are exposed via a [StateFlow] so observers
 * can persist across navigation and not lose state when re-entering.
 *
 * Measurement strategy:
 * - Use an HTTP `GET` request. TCP + TLS + first response —
 *   which matches the latency users actually feel when loading a page,
 *   unlike raw ICMP pings.
 * - Each target is measured up to 2 times, with a short pause after the
 *   first failure; the first successful attempt wins.
 * - A target is considered FAILED if both attempts fail.
 */
object ConnectivityChecker {

    /**
     * PENDING marks both the initial state and targets still running; FAILED is set only when no
     * attempt produced a time.
     */
    enum class Level { PENDING, GOOD, FAIR, SLOW, FAILED }

    /**
     * delayMs is null for PENDING and FAILED results; otherwise it holds the milliseconds of the
     * first successful attempt.
     */
    data class Result(val target: Target, val level: Level, val delayMs: Long?)
    /**
     * [checkedAt] is a monotonic [android.os.SystemClock.elapsedRealtime] stamp
     * recorded when the current snapshot was produced, so it is not affected
     * by wall-clock changes.
     */
    data class Snapshot(
        val results: List<Result>,
        val running: Boolean,
        val checkedAt: Long = 0L,
    )

    /**
     * One probed target. [label] is the short display name, [iconRes] the
     * brand mark, and [url] is what the GET request runs against.
     */
    enum class Target(
        val iconRes: Int,
        val label: String,
        val url: String,
    ) {
        /**
         * Entry order fixes result order in every snapshot, because results are mapped from
         * Target.values() and awaitAll keeps list order.
         */
        GOOGLE(R.drawable.ic_brand_google, "Google", "https://www.google.com/generate_204"),
        YOUTUBE(R.drawable.ic_brand_youtube, "YouTube", "https://www.youtube.com/generate_204"),
        GITHUB(R.drawable.ic_brand_github, "GitHub", "https://github.com/"),
        CHATGPT(R.drawable.ic_brand_openai, "ChatGPT", "https://chatgpt.com/"),
        TELEGRAM(R.drawable.ic_brand_telegram, "Telegram", "https://api.telegram.org/"),
        CLOUDFLARE(R.drawable.ic_brand_cloudflare, "Cloudflare", "https://www.cloudflare.com/cdn-cgi/trace"),
    }

    /**
     * The SupervisorJob keeps one failing child from cancelling the scope, and nothing here
     * cancels the scope, so a round keeps running after its observers leave.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * With redirects off, a 3xx answer ends the call, so the time covers one request. callTimeout
     * caps each attempt at 5 s, so a target that fails twice takes about 5 + 0.3 + 5 = 10.3 s.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(4, TimeUnit.SECONDS)
            .callTimeout(5, TimeUnit.SECONDS)
            .followRedirects(false)
            .build()
    }

    /**
     * checkedAt of 0 in this initial snapshot means no round has finished yet.
     */
    private val _state = MutableStateFlow(
        Snapshot(
            results = Target.values().map { Result(it, Level.PENDING, null) },
            running = false,
        )
    )
    val state: StateFlow<Snapshot> = _state.asStateFlow()

    /**
     * Handle of the latest round; check() reads it to refuse a second round while one is active.
     */
    private var job: Job? = null

    /** Kick off a fresh round. Ignores overlapping calls. */
    fun check() {
        if (job?.isActive == true) return
        // The previous checkedAt is carried over so the last completion time stays available while
        // the new round runs.
        _state.value = Snapshot(
            results = Target.values().map { Result(it, Level.PENDING, null) },
            running = true,
            checkedAt = _state.value.checkedAt,
        )
        job = scope.launch {
            val results = Target.values().map { target ->
                async {
                    withContext(Dispatchers.IO) {
                        // Up to two attempts; the first success wins.
                        var best: Long? = null
                        var attempts = 0
                        // Example: the first attempt throws, the loop waits 300 ms and tries
                        // again. If that also fails, attempts reaches 2 with best still null. No
                        // pause follows the last attempt.
                        while (attempts < MAX_ATTEMPTS && best == null) {
                            // Timeouts, DNS and TLS errors all surface as exceptions here and
                            // become null, counting as a failed attempt.
                            val ms = runCatching { measure(target) }.getOrNull()
                            if (ms != null) best = ms
                            else if (attempts == 0) delay(RETRY_DELAY_MS)
                            attempts++
                        }
                        // Bounds are inclusive: 300 ms is GOOD, 301 ms and 800 ms are FAIR, 801 ms
                        // is SLOW.
                        val level = when (val ms = best) {
                            null -> Level.FAILED
                            else -> when {
                                ms <= 300L -> Level.GOOD
                                ms <= 800L -> Level.FAIR
                                else -> Level.SLOW
                            }
                        }
                        Result(target, level, best)
                    }
                }
            }.awaitAll()
            // Mark the completion instant with a monotonic clock so the UI
            // can render "X minutes ago" reliably even if the system clock
            // is changed mid-run.
            _state.value = Snapshot(
                results = results,
                running = false,
                checkedAt = android.os.SystemClock.elapsedRealtime(),
            )
        }
    }

    /** Times a single GET request to the target, including closing the response. */
    private fun measure(target: Target): Long {
        val req = Request.Builder()
            .url(target.url)
            .header("User-Agent", "Mozilla/5.0 (Linux; Android) Diodos")
            .header("Cache-Control", "no-cache")
            .build()
        // elapsedRealtime is monotonic & doesn't jump with system time
        // changes (manual time-of-day edits, NTP sync, DST).
        val t0 = android.os.SystemClock.elapsedRealtime()
        // execute() returns once response headers arrive; the body is never read, and use closes
        // the response before the stop time is taken.
        client.newCall(req).execute().use { _ ->
            // We don't care about status — 404/401 still reached the edge.
        }
        return android.os.SystemClock.elapsedRealtime() - t0
    }

    /**
     * The pause is applied only between the first and second attempt.
     */
    private const val RETRY_DELAY_MS = 300L
    private const val MAX_ATTEMPTS = 2
}
