/*
 * Polls the native core's usage counters in a loop and writes them to the usage database, pruning
 * old rows at most once an hour. Two broadcast receivers feed conflated channels that wake the
 * loop on a usage-settings change or a screen on/off event. Each pass re-reads the settings and
 * pushes them to the core only when they differ from what was last applied. When the loop ends,
 * the finally block flushes once more if recording was on, then switches native recording off.
 */
package com.belnovo.diodos.service.clash.module

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import androidx.core.content.ContextCompat
import com.belnovo.diodos.common.compat.registerReceiverCompat
import com.belnovo.diodos.common.constants.Intents
import com.belnovo.diodos.common.constants.Permissions
import com.belnovo.diodos.common.log.Log
import com.belnovo.diodos.core.Clash
import com.belnovo.diodos.service.store.ServiceStore
import com.belnovo.diodos.service.usage.UsageDatabase
import com.belnovo.diodos.service.usage.UsageRecord
import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.selects.select
import org.json.JSONArray

/**
 * Feeds traffic accounting from the native core into the usage database.
 * Flushes every 15 seconds while the screen is on and every minute while it
 * is off. While usage recording is disabled it waits for a settings change
 * and the native recording stays switched off.
 */
class UsageModule(service: Service) : Module<Unit>(service) {
    private val store = ServiceStore(service)
    private val database = UsageDatabase.get(service)

    override suspend fun run() {
        // Forwards every received broadcast into the given channel
        fun channelReceiver(channel: Channel<Intent>) = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                channel.trySend(intent)
            }
        }

        // CONFLATED keeps only the latest intent, so a burst of broadcasts wakes the loop once and
        // trySend from onReceive never fails for lack of buffer room.
        val settingsChanged = Channel<Intent>(Channel.CONFLATED)
        val changedReceiver = channelReceiver(settingsChanged).also {
            service.registerReceiverCompat(
                it,
                IntentFilter().apply {
                    addAction(Intents.ACTION_USAGE_CHANGED)
                },
                Permissions.RECEIVE_SELF_BROADCASTS,
            )
        }
        receivers += changedReceiver

        val powerEvents = Channel<Intent>(Channel.CONFLATED)
        val powerReceiver = channelReceiver(powerEvents).also {
            service.registerReceiverCompat(it, IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
            })
        }
        receivers += powerReceiver

        // If PowerManager is unavailable this assumes the screen is on, which gives the shorter
        // 15-second interval.
        var interactive = ContextCompat.getSystemService(service, PowerManager::class.java)?.isInteractive ?: true
        // Both start as null, so the first syncConfig always calls the core.
        var appliedEnabled: Boolean? = null
        var appliedDetail: Boolean? = null

        // Pushes the recording settings to the core only when they changed
        fun syncConfig(): Pair<Boolean, Boolean> {
            val enabled = store.usageEnabled
            val detail = store.usageDetail
            // A detail change while disabled is not pushed, because recording is off anyway; once
            // re-enabled, the enabled mismatch pushes both values together.
            if (enabled != appliedEnabled || (enabled && detail != appliedDetail)) {
                Clash.setUsageRecording(enabled, detail)
                appliedEnabled = enabled
                appliedDetail = detail
            }
            return enabled to detail
        }

        var lastPrune = 0L
        try {
            while (true) {
                val (enabled, detail) = syncConfig()
                if (!enabled) {
                    // Waits with no timeout, so nothing is flushed or pruned until a broadcast
                    // arrives.
                    select<Unit> {
                        settingsChanged.onReceive {}
                        powerEvents.onReceive {
                            interactive = it.action != Intent.ACTION_SCREEN_OFF
                        }
                    }
                    continue
                }

                val interval = if (interactive) 15_000L else 60_000L
                val woken = withTimeoutOrNull(interval) {
                    select<Boolean> {
                        settingsChanged.onReceive { true }
                        powerEvents.onReceive {
                            interactive = it.action != Intent.ACTION_SCREEN_OFF
                            true
                        }
                    }
                } ?: false

                // A timeout always flushes. A wakeup flushes only if recording was just disabled,
                // so counters from the old setting are written with the old detail before the next
                // syncConfig turns the core off. Any other wakeup restarts the wait, using the new
                // interval if the screen changed.
                if (!woken || !store.usageEnabled) flush(detail)

                val now = System.currentTimeMillis()
                // lastPrune starts at 0, so the first enabled pass prunes at once.
                if (now - lastPrune > 1.hours.inWholeMilliseconds) {
                    lastPrune = now
                    withContext(Dispatchers.IO) {
                        // Failures are ignored, and because lastPrune is already set the next try
                        // comes an hour later.
                        runCatching { database.prune(now, store.usageRetentionDays) }
                    }
                }
            }
        } finally {
            // NonCancellable lets the suspending flush finish even when the loop ends through
            // cancellation.
            withContext(NonCancellable) {
                if (appliedEnabled == true) flush(store.usageDetail)
                Clash.setUsageRecording(false, false)
            }
        }
    }

    /**
     * Errors are caught and logged, so a failed drain or write never ends the loop. An empty parse
     * skips the write, and rows are stamped with the flush time.
     */
    private suspend fun flush(detail: Boolean) = withContext(Dispatchers.IO) {
        runCatching {
            val raw = Clash.drainUsage()
            val buckets = parse(raw)
            if (buckets.isNotEmpty()) {
                database.write(System.currentTimeMillis(), buckets, detail)
            }
        }.onFailure { Log.w("Usage: flush failed: $it") }
    }

    /**
     * The core drains its counters as a JSON array with one object per connection key, its fields
     * named like UsageRecord's; missing fields count as empty or zero.
     */
    private fun parse(raw: String?): List<UsageRecord> {
        if (raw.isNullOrBlank()) return emptyList()
        val array = JSONArray(raw)
        return List(array.length()) { i ->
            val item = array.getJSONObject(i)
            UsageRecord(
                item.optString("host"),
                item.optString("app"),
                item.optString("node"),
                item.optString("via"),
                item.optString("group"),
                item.optString("rule"),
                item.optBoolean("proxy"),
                item.optLong("up"),
                item.optLong("down"),
                item.optLong("conns"),
            )
        }
    }
}
