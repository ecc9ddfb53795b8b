/*
 * Loads the active profile's configuration whenever a reload is requested, either by broadcast or
 * by the internal channel, and reports each result by broadcast. run() queues one reload at start,
 * waits on either source, absorbs later bursts through coalescePendingReloadSignals, and skips
 * loading when the same profile's config identity is unchanged. Only the first successful load
 * also announces start. Any failure enqueues a LoadException and ends the loop.
 */
package com.belnovo.diodos.service.clash.module

import android.app.Service
import android.content.Intent
import com.belnovo.diodos.common.constants.Intents
import com.belnovo.diodos.service.clash.ProfileConfigLoader
import com.belnovo.diodos.service.store.ServiceStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.selects.select
import java.util.UUID

class ConfigurationModule(service: Service) : Module<ConfigurationModule.LoadException>(service) {
    /**
     * Conflated, so several sends made before a receive collapse into one pending signal.
     */
    private val reload = Channel<Unit>(Channel.CONFLATED)
    private val store = ServiceStore(service)

    data class LoadException(val message: String)

    /**
     * Returns only after a full delayMs window passes with no new signal on either channel. For
     * example, with 180 ms, a signal arriving at 100 ms is drained and the wait restarts, so a
     * whole burst leads to one reload.
     */
    suspend fun coalescePendingReloadSignals(broadcasts: ReceiveChannel<*>, delayMs: Long) {
        delay(delayMs)
        while (true) {
            // Drain every signal that arrived while waiting; wait again if any did.
            var consumedAny = false
            while (true) {
                // Both channels are polled on each pass, so signals from one source do not stay
                // queued behind the other.
                val consumedBroadcast = broadcasts.tryReceive().isSuccess
                val consumedReload = reload.tryReceive().isSuccess
                if (!consumedBroadcast && !consumedReload) {
                    break
                }
                consumedAny = true
            }
            if (!consumedAny) {
                return
            }
            delay(delayMs)
        }
    }

    override suspend fun run() {
        val broadcasts = receiveBroadcast {
            addAction(Intents.ACTION_CLASH_REQUEST_RELOAD)
            addAction(Intents.ACTION_PROFILE_CHANGED)
            addAction(Intents.ACTION_OVERRIDE_CHANGED)
        }
        // Trigger the initial load.
        reload.trySend(Unit)

        var last: UUID? = null
        var lastIdentity: String? = null
        var first = true

        while (true) {
            select<Unit> {
                broadcasts.onReceive { }
                reload.onReceive { }
            }

            // The first load runs at once; later loads wait at least 180 ms so that bursts of
            // requests are absorbed.
            val coalesceMs = if (first) 0L else 180L
            if (coalesceMs > 0) {
                coalescePendingReloadSignals(broadcasts, coalesceMs)
            }

            try {
                val active = store.activeProfile ?: throw NullPointerException("No profile selected")
                // The identity is recomputed only when the last load matched the active value and
                // produced an identity. Otherwise it stays null, so the skip check below cannot
                // pass.
                val currentIdentity = if (last == active && lastIdentity != null) {
                    ServiceStore(service).activeProfile?.let {
                        ProfileConfigLoader.configIdentity(service, it)
                    }
                } else {
                    null
                }
                // Skip reloading when the same profile is active and its config is unchanged.
                if (last == active && lastIdentity != null && lastIdentity == currentIdentity) {
                    continue
                }

                val loaded = ProfileConfigLoader.loadActive(
                    preview = false,
                    context = service,
                    reason = "Service"
                )
                // The skip check on the next signal compares against these values.
                last = loaded.uuid
                lastIdentity = loaded.identity

                service.sendBroadcastSelf(
                    Intent(Intents.ACTION_PROFILE_LOADED).putExtra("uuid", last.toString())
                )

                // ACTION_CLASH_STARTED is sent once, after the first successful load.
                if (first) {
                    service.sendBroadcastSelf(Intent(Intents.ACTION_CLASH_STARTED))
                    first = false
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any other error, including having no profile selected, is reported once and ends
                // run(). After that, no further reload requests are handled.
                enqueueEvent(LoadException(e.message ?: "Unknown"))
                return
            }
        }
    }

}
