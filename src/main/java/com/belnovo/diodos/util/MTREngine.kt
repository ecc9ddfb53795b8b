/*
 * Finds ping and traceroute executables once, parses their text output into hop data, and builds
 * hop records with geo and ISP details from GeoIPService. Command discovery runs in the init
 * block, so pingCommand and tracerouteCommand stay fixed for the engine's lifetime and are null
 * when no candidate qualifies. probeWithCore asks ClashManager for a hop first, and its first
 * failure sets a shared volatile flag that turns the core path off for all later calls. Traceroute
 * lines become ParsedTracerouteHop values, which buildHopFromParsed turns into MTRHop.
 */
package com.belnovo.diodos.util

import android.content.Context
import android.util.Log
import com.belnovo.diodos.data.HopStatus
import com.belnovo.diodos.data.MTRConfig
import com.belnovo.diodos.data.MTRHop
import com.belnovo.diodos.data.ProbeResult
import com.belnovo.diodos.model.ClashManager
import java.io.File
import java.util.concurrent.CancellationException
import java.util.regex.Pattern
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class MTREngine(private val context: Context) {

    internal val TAG = "MTREngine"
    /**
     * The SupervisorJob keeps one failing async child from cancelling its siblings or the scope
     * itself.
     */
    private val lookupScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val geoIPService = GeoIPService(context)
    internal val pingCommand: List<String>?
    internal val tracerouteCommand: List<String>?
    @Volatile
    internal var coreProbeUnavailable = false

    /**
     * Candidates are tried in order, so absolute paths win over toybox or busybox applets; the
     * bare name comes last and is accepted without a check.
     */
    init {
        pingCommand = detectCommand(
            listOf(
                listOf("/system/bin/ping"),
                listOf("/system/xbin/ping"),
                listOf("/vendor/bin/ping"),
                listOf("/system/bin/toybox", "ping"),
                listOf("/system/bin/busybox", "ping"),
                listOf("ping")
            )
        )
        
        tracerouteCommand = detectCommand(
            listOf(
                listOf("/system/bin/traceroute"),
                listOf("/system/xbin/traceroute"),
                listOf("/vendor/bin/traceroute"),
                listOf("/system/bin/toybox", "traceroute"),
                listOf("/system/bin/busybox", "traceroute"),
                listOf("traceroute")
            )
        )
    }

    class PingExecutionException(message: String, cause: Throwable? = null) : Exception(message, cause)

    internal data class ParsedTracerouteHop(
        val hopNumber: Int,
        val ip: String?,
        val hostname: String?,
        val rtts: List<Float>,
        val isTimeout: Boolean
    )

    /**
     * On timeout this yields null cast to T; only the await is abandoned, and the async job keeps
     * running in lookupScope. A timeoutMs of zero or less waits with no limit.
     */
    internal suspend fun <T> awaitAtMost(timeoutMs: Long, block: suspend () -> T): T {
        val deferred = lookupScope.async { block() }
        return when {
            timeoutMs > 0 -> {
                withTimeoutOrNull(timeoutMs) { deferred.await() } as T
            }
            else -> deferred.await()
        }
    }

    /**
     * Latency stats come from the parsed RTTs, so [10, 20, 30] gives avg 20, min 10 and max 30,
     * and an empty list gives 0 for all three. Loss is all-or-nothing: 100 for a timeout hop,
     * otherwise 0.
     */
    internal suspend fun buildHopFromParsed(parsed: ParsedTracerouteHop): MTRHop {
        val ip = parsed.ip
        val geoInfo = ip?.let { geoIPService.fetchGeoInfo(it) }
        val ispInfo = ip?.let { geoIPService.fetchISPInfo(it) }
        val avgLatency = if (parsed.rtts.isNotEmpty()) parsed.rtts.average().toFloat() else 0f
        val minLatency = parsed.rtts.minOrNull() ?: 0f
        val maxLatency = parsed.rtts.maxOrNull() ?: 0f
        val loss = if (parsed.isTimeout) 100f else 0f
        // The display hostname falls back to the IP, and it stays null for a starred hop.
        val hopDisplayHostname = parsed.hostname ?: ip
        return MTRHop(
            hopNumber = parsed.hopNumber,
            ipAddress = ip,
            hostname = hopDisplayHostname,
            rttAvg = avgLatency,
            rttMin = minLatency,
            rttMax = maxLatency,
            packetLoss = loss,
            geoInfo = geoInfo,
            ispInfo = ispInfo,
            asNumber = null,
            status = if (parsed.isTimeout) HopStatus.TIMEOUT else HopStatus.ACTIVE
        )
    }

    /**
     * For ttl 5, timeout 2 and host h this yields the base command plus "-c 1 -t 5 -W 2 h", which
     * sends one packet with a limited TTL. It throws PingExecutionException when no ping binary
     * was detected.
     */
    internal fun buildPingCommand(ttl: Int, perAttemptTimeoutSec: Int, target: String): List<String> {
        val base = pingCommand ?: throw PingExecutionException("Ping command not found", null)
        return ArrayList<String>().apply {
            addAll(base)
            addAll(listOf("-c", "1", "-t", ttl.toString(), "-W", perAttemptTimeoutSec.toString(), target))
        }
    }

    internal fun parseIpFromPingOutput(line: String): String? {
        return try {
            // Handle Linux format: "From 1.2.3.4: ..."
            val fromIdx = line.indexOf("From", ignoreCase = true)
            if (fromIdx != -1) {
                val rest = line.substring(fromIdx + 4).trim()
                val open = rest.indexOf('(')
                val close = rest.indexOf(')')
                return if (open != -1 && close != -1) {
                    rest.substring(open + 1, close).trim()
                } else {
                    val space = rest.indexOf(' ')
                    val colon = rest.indexOf(':')
                    val end = when {
                        space != -1 && colon != -1 -> min(space, colon)
                        space != -1 -> space
                        colon != -1 -> colon
                        else -> rest.length
                    }
                    rest.substring(0, end).trim()
                }
            } else {
                null
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to parse IP from line: $line", e)
            null
        }
    }

    /**
     * Returns the first parenthesised value on the first header line that starts with PING and has
     * one, otherwise null.
     */
    internal fun parseTargetIpFromPingOutput(output: String): String? {
        return try {
            output.split("\n").forEach { line ->
                // Match "PING example.com (1.2.3.4) 56(84) bytes of data"
                if (line.startsWith("PING", ignoreCase = true)) {
                    val start = line.indexOf('(')
                    val end = line.indexOf(')')
                    if (start != -1 && end != -1) {
                        return line.substring(start + 1, end).trim()
                    }
                }
            }
            null
        } catch (e: Exception) {
            Log.w(TAG, "Failed to parse target IP from output", e)
            null
        }
    }

    internal fun parseTracerouteLine(line: String): ParsedTracerouteHop? {
        val trimmed = line.trim()
        if (trimmed.isEmpty() || trimmed.startsWith("traceroute", ignoreCase = true)) {
            return null
        }

        val match = "^\\s*(\\d+)".toRegex().find(line) ?: return null
        val hopNumber = match.groupValues[1].toInt()
        var remainder = line.substring(match.range.last + 1).trim()
        // Leading stars are skipped, and the hop is a timeout only when nothing follows them.
        remainder = remainder.trimStart { it == '*' || it.isWhitespace() }
        if (remainder.isEmpty()) {
            return ParsedTracerouteHop(hopNumber, null, null, emptyList(), true)
        }

        var hostname: String? = null
        var ipAddress: String? = null

        val openIdx = remainder.indexOf('(')
        val closeIdx = remainder.indexOf(')')
        if (openIdx != -1 && closeIdx != -1 && closeIdx > openIdx) {
            hostname = remainder.substring(0, openIdx).trim().takeIf { it.isNotEmpty() }
            ipAddress = remainder.substring(openIdx + 1, closeIdx).trim()
            remainder = remainder.substring(closeIdx + 1).trim()
        } else {
            val tokens = remainder.split(Regex("\\s+"), limit = 2)
            val firstToken = tokens.firstOrNull()
            if (firstToken != null && Pattern.compile("[\\da-fA-F:/.]+").matcher(firstToken).matches()) {
                ipAddress = firstToken
                remainder = remainder.removePrefix(firstToken).trim()
            }
        }

        // The unit may follow the number directly or after spaces, so both "5 ms" and "5.20ms"
        // match.
        val rttMatches = Regex("([0-9]+\\.?[0-9]*)\\s*ms").findAll(remainder)
        val rtts = rttMatches.mapNotNull { matchResult ->
            matchResult.groupValues[1].toFloatOrNull()
        }.toList()

        // A hop is a timeout only when it has neither an RTT nor an IP, so an address with no
        // times counts as active.
        return ParsedTracerouteHop(
            hopNumber = hopNumber,
            ip = ipAddress,
            hostname = hostname,
            rtts = rtts,
            isTimeout = rtts.isEmpty() && ipAddress == null
        )
    }

    /**
     * A null return tells the caller to fall back to ping. Otherwise the list always has at least
     * three entries, and it keeps every RTT when the core returns more than three.
     */
    internal suspend fun probeWithCore(host: String, ttl: Int, config: MTRConfig): List<ProbeResult>? {
        try {
            if (coreProbeUnavailable) return null

            // The response is parsed as JSON, and any non-empty "error" field disables the core
            // path permanently.
            val responseStr = ClashManager.getInstance(context).probeHop(host, ttl)

            val obj = JSONObject(responseStr)
            val error = obj.optString("error")
            if (error.isNotEmpty()) {
                Log.w(TAG, "Core probe unavailable: $error")
                coreProbeUnavailable = true
                return null
            }

            val ip = obj.optString("ip").takeIf { it.isNotEmpty() }
            val rtts = obj.optJSONArray("rtts")
            val results = ArrayList<ProbeResult>(3)
            
            // When either "ip" or "rtts" is missing, the core call still counts as successful and
            // the result is three failed probes.
            if (ip != null && rtts != null) {
                for (i in 0 until rtts.length()) {
                    results.add(ProbeResult(true, ip, rtts.optDouble(i).toFloat()))
                }
            }
            // Fill remaining
            while (results.size < 3) {
                results.add(ProbeResult(false, null, 0f))
            }
            return results
        } catch (ce: CancellationException) {
            // Do not swallow cancellation.
            throw ce
        } catch (e: Exception) {
            // Any other exception, including a JSON parse error, also disables the core path for
            // good.
            Log.w(TAG, "Core probe failed, falling back to ping", e)
            coreProbeUnavailable = true
            return null
        }
    }

    /**
     * A path containing a slash must exist and be executable. A bare name is accepted unchecked
     * and is resolved only when it runs. An empty candidate is skipped, and null means nothing
     * matched.
     */
    private fun detectCommand(candidates: List<List<String>>): List<String>? {
        for (candidate in candidates) {
            val executable = candidate.firstOrNull() ?: continue
            if (executable.contains("/")) {
                val file = File(executable)
                if (!file.exists() || !file.canExecute()) {
                    continue
                }
            }
            return candidate
        }
        return null
    }
}
