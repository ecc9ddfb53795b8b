/*
 * Loads the active profile's config into the native core through Bridge, either as a full load or
 * as a preview, and then reapplies the saved proxy selections. A preview result is cached together
 * with an identity string built from the config file, the override file and the override slot
 * labels. A repeat preview with unchanged inputs returns that cache without touching the core.
 * resetGuard records whether nativeReset has run since the last load: every load clears it, and
 * releasePreview, resetRuntime and a failed preview set it, so the core is reset at most once
 * between loads.
 */
package com.belnovo.diodos.service.clash

import android.content.Context
import android.os.SystemClock
import android.util.Log

import com.belnovo.diodos.core.Clash
import com.belnovo.diodos.core.bridge.Bridge
import com.belnovo.diodos.core.byteHex
import com.belnovo.diodos.core.digestByteHex
import com.belnovo.diodos.core.slotLabel
import com.belnovo.diodos.service.ServiceController
import com.belnovo.diodos.service.StatusProvider
import com.belnovo.diodos.service.data.Selection
import com.belnovo.diodos.service.store.ProfileDirectories
import com.belnovo.diodos.service.store.ServiceStore

import java.io.File
import java.security.MessageDigest
import java.util.UUID

import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object ProfileConfigLoader {
    /**
     * identity holds the configIdentity string computed at load time, and a later preview compares
     * against it to decide whether the cache still applies.
     */
    data class LoadedProfile(val uuid: UUID, val name: String, val identity: String)

    /**
     * Built from the profile's override JSON. ruleType reaches the core only as a flag for whether
     * it equals "OVERRIDE".
     */
    data class SimpleOverrideData(
        val enable: Boolean,
        val ruleType: String,
        val rules: List<String>,
    )

    // Tracks whether the core runtime has already been reset since the last load.
    class ResetGuard {
        var runtimeReset = false
    }

    val gate = CoreLifecycleGate()
    val resetGuard = ResetGuard()
    /**
     * Holds the last successful preview result. It is cleared by every new load, by releasePreview
     * and by resetRuntime.
     */
    var loadedPreview: LoadedProfile? = null

    /** Identity of the profile config, its override file and the override slots. */
    fun configIdentity(context: Context, uuid: UUID): String {
        // When no loadable directory exists, configFile is null and its identity becomes
        // "missing".
        val configFile = ProfileDirectories.loadableProfileDir(context, uuid)?.resolve("config.yaml")
        val overrideFile = overrideFile(context, uuid)
        val configIdentity = fileContentIdentity(configFile)
        val overrideIdentity =
            if (overrideFile.exists()) fileContentIdentity(overrideFile) else "no-override"
        // The digest changes whenever the set or the labels of OverrideSlot entries change, so a
        // cached preview from before such a change is not reused.
        val slotDigest = java.security.MessageDigest.getInstance("SHA-256")
            .digest(Clash.OverrideSlot.entries.joinToString("\n", transform = slotLabel).toByteArray())
            .joinToString("", transform = byteHex)
        // With no config and no override file, the result looks like
        // "<uuid>:missing:no-override:<64 hex chars>".
        return "$uuid:$configIdentity:$overrideIdentity:$slotDigest"
    }

    /**
     * Combines the absolute path, the byte length and a SHA-256 of the content, so any edit to the
     * file changes the identity. A directory yields "path:not-file" and is not hashed.
     */
    fun fileContentIdentity(file: File?): String {
        if (file == null || !file.exists()) {
            return "missing"
        }
        if (!file.isFile) {
            return "${file.absolutePath}:not-file"
        }
        val length = file.length()
        val digest = MessageDigest.getInstance("SHA-256")
        // Reads the file in fixed-size chunks, so a large config is never held in memory whole.
        file.inputStream().use { stream ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = stream.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        val hash = digest.digest().joinToString("", transform = digestByteHex)
        return "${file.absolutePath}:$length:$hash"
    }

    /**
     * Each profile has at most one override JSON, named by its UUID, under profile_overrides in
     * the app's external files directory.
     */
    fun overrideFile(context: Context, uuid: UUID): File =
        File(context.getExternalFilesDir(null), "profile_overrides").resolve("$uuid.json")

    /** Loads the active profile into the core and reapplies its saved proxy selections. */
    suspend fun loadActive(
        preview: Boolean, context: Context, reason: String,
    ): LoadedProfile {
        SystemClock.elapsedRealtime()
        if (preview) {
            // The four ServiceController fields are read under its lock so they give one
            // consistent snapshot. A preview is refused while a service is running, starting,
            // pending or stopping.
            val transitioning = synchronized(ServiceController.lock) {
                ServiceController.current != null || ServiceController.starting != null ||
                    ServiceController.pending != null || ServiceController.stopping
            }
            if (transitioning) {
                throw IllegalStateException("Service transition in progress")
            }
        }
        // Each missing link (no active UUID, no imported profile, no loadable directory) throws
        // NullPointerException before the core is touched.
        val active = ServiceStore(context).activeProfile ?: throw NullPointerException("No profile selected")
        val profile = ImportedDao().queryByUUID(active) ?: throw NullPointerException("No profile selected")
        val file = ProfileDirectories.loadableProfileDir(context, profile.uuid)
            ?: throw NullPointerException("No profile config found")
        val identity = configIdentity(context, profile.uuid)
        if (preview) {
            // On a cache hit, override parsing, the core load and the selection patching are all
            // skipped.
            loadedPreview?.takeIf { it.identity == identity }?.let { return it }
        }
        // The cache and reset flag are cleared before loading, so a load that throws leaves no
        // stale preview behind.
        loadedPreview = null
        resetGuard.runtimeReset = false
        // A broken override file is logged and the profile is loaded without it.
        val overrideData: SimpleOverrideData? = try {
            val overrideFile = overrideFile(context, profile.uuid)
            if (overrideFile.exists()) {
                val json = kotlinx.serialization.json.Json.parseToJsonElement(
                    overrideFile.readText(),
                ).jsonObject
                // A missing key or any value other than a case-insensitive "true" turns the
                // override off.
                val enable = json["enable"]?.jsonPrimitive?.content?.toBoolean() ?: false
                val rule = json["rule"]?.jsonObject
                // An unknown type reads addedRules but keeps its own string, so the core sees it
                // as not being "OVERRIDE". Entries without a "value" are dropped.
                val type = rule?.get("type")?.jsonPrimitive?.content ?: "ADDED"
                val rules = when (type) {
                    "ADDED" -> rule?.get("addedRules")?.jsonArray?.mapNotNull {
                        it.jsonObject["value"]?.jsonPrimitive?.content
                    }
                    "OVERRIDE" -> rule?.get("overrideRules")?.jsonArray?.mapNotNull {
                        it.jsonObject["value"]?.jsonPrimitive?.content
                    }
                    else -> rule?.get("addedRules")?.jsonArray?.mapNotNull {
                        it.jsonObject["value"]?.jsonPrimitive?.content
                    }
                } ?: emptyList()
                SimpleOverrideData(enable, type, rules)
            } else null
        } catch (e: Exception) {
            Log.e("Diodos", "Failed to load profile override data for ${profile.uuid}", e)
            null
        }

        context.applyToCore()
        SystemClock.elapsedRealtime()
        // Previews always ignore overrides. Example: enable=true with an empty rule list takes the
        // plain nativeLoad branch.
        if (!preview && overrideData?.enable == true && overrideData.rules.isNotEmpty()) {
            // Each native call completes the CompletableDeferred it is given. Awaiting it suspends
            // until the core finishes, and the whole load runs under
            // ResourceDownloadReporter.track.
            ResourceDownloadReporter.track(context) {
                val done = CompletableDeferred<Unit>()
                Bridge.nativeLoadWithRules(
                    done,
                    file.absolutePath,
                    overrideData.rules.toTypedArray(),
                    overrideData.ruleType == "OVERRIDE",
                )
                done.await()
            }
            Log.d(
                "Diodos",
                "$reason loaded configuration with rule override: " +
                    "${overrideData.rules.size} rules, type=${overrideData.ruleType}",
                null,
            )
        } else if (!preview) {
            ResourceDownloadReporter.track(context) {
                val done = CompletableDeferred<Unit>()
                Bridge.nativeLoad(done, file.absolutePath)
                done.await()
            }
            Log.d("Diodos", "$reason loaded configuration without rule override", null)
        } else {
            // Unlike full loads, a preview is not wrapped in ResourceDownloadReporter.track.
            try {
                val done = CompletableDeferred<Unit>()
                Bridge.nativeLoadPreview(done, file.absolutePath)
                done.await()
            } catch (e: Exception) {
                // A failed preview load leaves the core runtime reset before the error is passed on.
                if (!resetGuard.runtimeReset) {
                    Bridge.nativeReset()
                    resetGuard.runtimeReset = true
                }
                throw e
            }
        }
        SystemClock.elapsedRealtime()
        // Patch each persisted selection into the core and collect the ones the core rejects.
        val selections = SelectionDao().querySelections(profile.uuid)
        val unpatched = mutableListOf<Selection>()
        for (s in selections) {
            // A false result means the core did not accept this proxy/selected pair. Such pairs
            // are only counted in the warning below and are not retried here.
            if (!Bridge.nativePatchSelector(s.proxy, s.selected)) {
                unpatched.add(s)
            }
        }
        if (unpatched.isNotEmpty()) {
            com.belnovo.diodos.common.log.Log.w(
                "$reason deferred ${unpatched.size} proxy selections for ${profile.uuid}",
            )
        }
        // Only a full load updates the profile name shown by StatusProvider.
        if (!preview) {
            StatusProvider.currentProfile = profile.name
        }
        SystemClock.elapsedRealtime()
        // A preview is cached under the identity computed before loading, so it matches the next
        // call's check only while the files stay unchanged.
        return LoadedProfile(profile.uuid, profile.name, identity).also {
            if (preview) {
                loadedPreview = it
            }
        }
    }

    /**
     * Loads an arbitrary directory with no override rules and no selection patching, and
     * invalidates any cached preview.
     */
    suspend fun loadDirectory(directory: File) {
        loadedPreview = null
        resetGuard.runtimeReset = false
        val done = CompletableDeferred<Unit>()
        Bridge.nativeLoad(done, directory.absolutePath)
        done.await()
    }

    /**
     * Does nothing while a service transition is underway or when no preview is cached. Otherwise
     * it drops the cache and resets the core at most once.
     */
    fun releasePreview() {
        val transitioning = synchronized(ServiceController.lock) {
            ServiceController.current != null || ServiceController.starting != null ||
                ServiceController.pending != null || ServiceController.stopping
        }
        if (transitioning || loadedPreview == null) {
            return
        }
        loadedPreview = null
        if (!resetGuard.runtimeReset) {
            Bridge.nativeReset()
            resetGuard.runtimeReset = true
        }
    }

    /**
     * requestedAt must be an elapsedRealtime timestamp, so gateWaitMs measures the delay before
     * this call started. The Persist override slot is cleared even when the reset itself is
     * skipped, and the value returned by Log.d becomes the result.
     */
    fun resetRuntime(requestedAt: Long): Int {
        val started = SystemClock.elapsedRealtime()
        loadedPreview = null
        val performed: Boolean
        if (resetGuard.runtimeReset) {
            performed = false
        } else {
            Bridge.nativeReset()
            resetGuard.runtimeReset = true
            performed = true
        }
        Bridge.nativeClearOverride(Clash.OverrideSlot.Persist.ordinal)
        return Log.d(
            "Diodos",
            "StopTiming stage=runtimeReset gateWaitMs=${started - requestedAt} " +
                "resetMs=${SystemClock.elapsedRealtime() - started} performed=$performed",
            null,
        )
    }
}
