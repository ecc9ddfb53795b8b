/*
 * Holds shared Json configurations and reads the native bridge's provider list, a JSON array, into
 * Provider objects.
 */
package com.belnovo.diodos.core

import com.belnovo.diodos.core.bridge.Bridge
import com.belnovo.diodos.core.model.Provider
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
     * Uses the default Json, so an unknown key or malformed element in the native string throws
     * instead of being skipped.
     */
    fun queryProviders(): ArrayList<Provider> =
        Json
            .decodeFromString<JsonArray>(Bridge.nativeQueryProviders())
            .mapTo(ArrayList()) {
                Json.decodeFromJsonElement<Provider>(it)
            }
}
