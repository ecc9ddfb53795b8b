/*
 * Runs one MTR trace at a time and publishes its progress as a State flow that observers read
 * without holding the job. start launches a job in the caller's scope. Inside it, a child
 * coroutine resolves the target's geo while the parent collects hops from MTREngine and merges
 * each into the hop list by hop number. running is set before launch and cleared on normal end,
 * cancellation or failure.
 */
package com.belnovo.diodos.util

import android.content.Context
import com.belnovo.diodos.data.GeoInfo
import com.belnovo.diodos.data.MTRConfig
import com.belnovo.diodos.data.MTRHop
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Process-scoped singleton holding the in-flight MTR trace so traces keep running
 * after a screen leaves composition.
 */
object RouteTraceRunner {

    data class State(
        val running: Boolean = false,
        val target: String? = null,
        val hops: List<MTRHop> = emptyList(),
        val error: String? = null,
        val targetGeo: GeoInfo? = null
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    private var job: Job? = null
    private val config = MTRConfig(maxHops = 42)

    suspend fun CoroutineScope.start(appContext: Context, target: String) {
        // A second start while a trace is running or its job is still active is ignored rather
        // than queued or restarted.
        if (_state.value.running || job?.isActive == true) return

        // Replacing the whole State drops the hops, error and geo left over from the previous
        // trace.
        _state.value = State(running = true, target = target)

        job = launch {
            // Destination geo, applied when it resolves unless the target changed meanwhile.
            launch {
                // A failing geo lookup becomes a null targetGeo and never sets error.
                val geo = runCatching {
                    GeoIPService(appContext)
                        .fetchGeoInfo(target)
                }.getOrNull()
                _state.update { if (it.target == target) it.copy(targetGeo = geo) else it }
            }

            try {
                val engine = MTREngine(appContext)
                engine.startMTR(target, config).collect { hop ->
                    _state.update { s ->
                        val merged = s.hops.toMutableList()
                        // A repeated hop number replaces the earlier entry in place, and a new
                        // number is appended; with hops 1 and 2, a fresh hop 2 replaces the second
                        // entry, and hop 3 becomes a third.
                        val idx = merged.indexOfFirst { it.hopNumber == hop.hopNumber }
                        if (idx >= 0) merged[idx] = hop else merged.add(hop)
                        s.copy(hops = merged)
                    }
                }
                _state.update { it.copy(running = false) }
            } catch (e: CancellationException) {
                _state.update { it.copy(running = false) }
                throw e
            } catch (e: Exception) {
                // The error shows the exception message, or its class name when the message is
                // null.
                _state.update { it.copy(running = false, error = e.message ?: e.javaClass.simpleName) }
            }
        }
        val j = job
        j?.invokeOnCompletion { if (job === j) _state.update { it.copy(running = false) } }
    }
}
