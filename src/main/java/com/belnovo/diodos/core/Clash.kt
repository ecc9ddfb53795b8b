/*
 * Holds shared Json configurations and reads the native bridge's answers into core models: the
 * provider list, a JSON array, into Provider objects; groups, tunnel state, configuration and
 * overrides likewise. The asynchronous calls hand the bridge a CompletableDeferred, a
 * ConfigValidationCallback or a channel forwarder and return what the caller waits on.
 */
package com.belnovo.diodos.core

import com.belnovo.diodos.common.Global
import com.belnovo.diodos.core.bridge.Bridge
import com.belnovo.diodos.core.model.ConfigurationOverride
import com.belnovo.diodos.core.model.FetchStatus
import com.belnovo.diodos.core.model.LogMessage
import com.belnovo.diodos.core.model.Provider
import com.belnovo.diodos.core.model.ProxyGroup
import com.belnovo.diodos.core.model.ProxySort
import com.belnovo.diodos.core.model.ProxyUpdateEvent
import com.belnovo.diodos.core.model.TunnelState
import com.belnovo.diodos.core.model.UiConfiguration
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.decodeFromJsonElement

object Clash {
    val ProxyGroupJson = Json {
        coerceInputValues = true
    }

    val ConfigurationOverrideJson = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
    }

    /**
     * The bridge knows a slot only by its ordinal: Session is 0 and Persist is 1, so the order of
     * the constants must stay.
     */
    enum class OverrideSlot {
        Session,
        Persist,
    }

    /** The app's files directory, which holds the imported/ and pending/ profile folders. */
    val configurationDirectory: File
        get() = Global.application.filesDir

    /**
     * Uses the default Json, so an unknown key or malformed element in the native string throws
     * instead of being skipped.
     */
    fun queryProviders(): ArrayList<Provider> =
        Json
            .decodeFromString<JsonArray>(Bridge.nativeQueryProviders())
            .mapTo(ArrayList()) {
                Json.decodeFromJsonElement<Provider>(it)
            }

    /** A blank answer means the core has no provider of that name. */
    fun queryProviderDetail(name: String): Provider? =
        Bridge.nativeQueryProviderDetail(name)
            ?.takeIf { it.isNotBlank() }
            ?.let { Json.decodeFromString<Provider>(it) }

    fun queryTunnelState(): TunnelState =
        Json.decodeFromString(Bridge.nativeQueryTunnelState())

    /** The running configuration carries far more keys than UiConfiguration; those are skipped. */
    fun queryConfiguration(): UiConfiguration =
        ConfigurationOverrideJson.decodeFromString(Bridge.nativeQueryConfiguration())

    fun queryGroupNames(excludeNotSelectable: Boolean): List<String> =
        Json.decodeFromString(Bridge.nativeQueryGroupNames(excludeNotSelectable))

    /**
     * coerceInputValues turns a proxy kind the app does not know into Proxy.Type.Unknown instead
     * of failing the whole group.
     */
    fun queryGroup(name: String, sort: ProxySort): ProxyGroup =
        ProxyGroupJson.decodeFromString(Bridge.nativeQueryGroup(name, sort.name))

    fun queryGroupSummary(name: String): ProxyGroup =
        ProxyGroupJson.decodeFromString(Bridge.nativeQueryGroupSummary(name))

    /** An empty slot reads as an override with every field null. */
    fun queryOverride(slot: OverrideSlot): ConfigurationOverride =
        ConfigurationOverrideJson.decodeFromString(Bridge.nativeReadOverride(slot.ordinal))

    /** Null fields are left out of the JSON, so the core keeps the profile's values for them. */
    fun patchOverride(slot: OverrideSlot, configuration: ConfigurationOverride) {
        Bridge.nativeWriteOverride(slot.ordinal, ConfigurationOverrideJson.encodeToString(configuration))
    }

    fun clearOverride(slot: OverrideSlot) {
        Bridge.nativeClearOverride(slot.ordinal)
    }

    /**
     * Downloads url into the file at path and validates it. Each progress report reaches
     * reportStatus; the returned deferred completes when the core is done, or fails with a
     * ClashException carrying the core's error.
     */
    fun fetchAndValid(
        url: String,
        path: String,
        force: Boolean,
        reportStatus: (FetchStatus) -> Unit,
    ): CompletableDeferred<Unit> =
        CompletableDeferred<Unit>().also {
            Bridge.nativeFetchAndValid(ConfigValidationCallback(reportStatus, it), url, path, force)
        }

    /** Like fetchAndValid, but only downloads. */
    fun fetchConfigOnly(
        url: String,
        path: String,
        force: Boolean,
        reportStatus: (FetchStatus) -> Unit,
    ): CompletableDeferred<Unit> =
        CompletableDeferred<Unit>().also {
            Bridge.nativeFetchConfigOnly(ConfigValidationCallback(reportStatus, it), url, path, force)
        }

    /** Downloads the profile and its providers without the final verification. */
    fun fetchWithoutValidation(
        url: String,
        path: String,
        force: Boolean,
        reportStatus: (FetchStatus) -> Unit,
    ): CompletableDeferred<Unit> =
        CompletableDeferred<Unit>().also {
            Bridge.nativeFetchWithoutValidation(ConfigValidationCallback(reportStatus, it), url, path, force)
        }

    /** Validates the profile already at path, reporting the same way as fetchAndValid. */
    fun validateConfigOnly(path: String, reportStatus: (FetchStatus) -> Unit): CompletableDeferred<Unit> =
        CompletableDeferred<Unit>().also {
            Bridge.nativeValidateConfigOnly(ConfigValidationCallback(reportStatus, it), path)
        }

    /** Downloads the rule-set bundle at url into the core's rule-set folder. */
    fun syncMrsBundle(url: String, reportStatus: (FetchStatus) -> Unit): CompletableDeferred<Unit> =
        CompletableDeferred<Unit>().also {
            Bridge.nativeSyncMrsBundle(ConfigValidationCallback(reportStatus, it), url)
        }

    /**
     * Each subscription replaces the previous listener of its kind in the core. Messages arriving
     * while the channel is full are dropped; cancel the channel to stop receiving.
     */
    fun subscribeLogcat(): ReceiveChannel<LogMessage> =
        Channel<LogMessage>(Channel.BUFFERED).also {
            Bridge.nativeSubscribeLogcat(LogcatChannelForwarder(it))
        }

    fun subscribeProxyUpdates(): ReceiveChannel<ProxyUpdateEvent> =
        Channel<ProxyUpdateEvent>(Channel.BUFFERED).also {
            Bridge.nativeSubscribeProxyUpdates(ProxyUpdateChannelForwarder(it))
        }

    fun subscribeExtEvents(): ReceiveChannel<String> =
        Channel<String>(Channel.BUFFERED).also {
            Bridge.nativeSubscribeExtEvents(LogcatStringChannelForwarder(it))
        }

    fun setUsageRecording(track: Boolean, details: Boolean) {
        Bridge.nativeSetUsageRecording(track, details)
    }

    /** Returns the usage recorded since the last drain and clears it in the core. */
    fun drainUsage(): String = Bridge.nativeDrainUsage()
}

/**
 * Stands for one override slot in a profile's load identity: the override the core holds for it,
 * so a changed override makes a cached preview stale.
 */
@Suppress("UNCHECKED_CAST")
val slotLabel = ClashLambda1(1) as (Clash.OverrideSlot) -> CharSequence

/** Two lowercase hex digits of the byte's unsigned value. */
@Suppress("UNCHECKED_CAST")
val byteHex = ClashLambda1(25) as (Byte) -> CharSequence

@Suppress("UNCHECKED_CAST")
val digestByteHex = ClashLambda1(26) as (Byte) -> CharSequence
