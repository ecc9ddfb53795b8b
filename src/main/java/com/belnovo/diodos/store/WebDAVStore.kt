/*
 * Persists a single WebDAVConfig as JSON text under one key in the private "webdav" preferences
 * file. A read falls back to a default config when the text is blank or fails to parse. Clearing
 * writes an empty string, which the next read treats as blank.
 */
package com.belnovo.diodos.store

import android.content.Context

import com.belnovo.diodos.common.store.Store
import com.belnovo.diodos.common.store.asMapSettings
import com.belnovo.diodos.model.WebDAVConfig

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

class WebDAVStore(context: Context) {
    private val store = Store(context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).asMapSettings())
    /**
     * Unknown keys are skipped when decoding, and defaults are encoded so every field is stored.
     */
    private val json = Json { configureJson(this) }

    fun getWebDAVConfig(): WebDAVConfig {
        val raw = store.provider.getString("webdav_config", "")
        if (raw.isBlank()) return WebDAVConfig()
        return try {
            json.decodeFromString(WebDAVConfig.serializer(), raw)
        } catch (e: Exception) {
            WebDAVConfig()
        }
    }

    fun setWebDAVConfig(config: WebDAVConfig) {
        val jsonStr = json.encodeToString(WebDAVConfig.serializer(), config)
        store.provider.setString("webdav_config", jsonStr)
    }

    fun clearWebDAVConfig() {
        // An empty string rather than a removed key; getWebDAVConfig's blank check turns it back
        // into a default config.
        store.provider.setString("webdav_config", "")
    }

    companion object {
        /** The store's Json settings, also run as a builder lambda elsewhere. */
        @JvmStatic
        fun configureJson(builder: JsonBuilder) {
            builder.ignoreUnknownKeys = true
            builder.encodeDefaults = true
        }

        private const val FILE_NAME = "webdav"
    }
}
