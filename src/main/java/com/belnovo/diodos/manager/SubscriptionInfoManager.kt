/*
 * Turns a semicolon-separated usage string into upload, download, total and expiry figures, stores
 * them as JSON in private shared preferences, and reads them back as SubscriptionInfo. Each save
 * writes the same JSON under both the provider name and the config name, plus mapping entries
 * linking the two, so a lookup by either name finds the record. Expiry is stored in milliseconds
 * and converted back to seconds on every read. Preference work runs on Dispatchers.IO, and
 * failures are logged and become null or an empty map instead of being thrown.
 */
package com.belnovo.diodos.manager

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit
import com.belnovo.diodos.core.model.SubscriptionInfo
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class SubscriptionInfoManager(context: Context) {
    /**
     * Holds JSON records under "subscription_<name>" and plain-name cross-links under
     * "subscription_mapping_<name>"; readers tell them apart by the "mapping_" text in the key.
     */
    val prefs: SharedPreferences = context.getSharedPreferences("subscription_info", Context.MODE_PRIVATE)

    /**
     * Field defaults let kotlinx.serialization decode stored JSON that lacks some fields.
     */
    @Serializable
    data class PersistentSubscriptionInfo(
        val upload: Long = 0L,
        val download: Long = 0L,
        val total: Long = 0L,
        val expire: Long = 0L,
        val lastUpdated: Long = System.currentTimeMillis(),
        val providerName: String = "",
        val configName: String = ""
    )

    suspend fun saveSubscriptionInfoFromUserInfo(providerName: String, configName: String, userInfo: String) {
        val persistentInfo = try {
            var upload = 0L
            var download = 0L
            var total = 0L
            var expire = 0L

            // For "upload=1.5E3; total=2000" the parts give upload 1500 and total 2000; a leading
            // space in a key still matches because keys are tested with contains, and any text
            // after a second "=" is ignored.
            val parts = userInfo.split(";")
            for (part in parts) {
                val keyValue = part.split("=")
                if (keyValue.size >= 2) {
                    val key = keyValue[0]
                    val value = keyValue[1]
                    when {
                        // longValueExact throws on a fractional value such as "1.5" or one outside
                        // the Long range, and the outer catch then drops the whole string.
                        key.contains("upload", ignoreCase = true) && value.isNotEmpty() ->
                            upload = BigDecimal(value).longValueExact()
                        key.contains("download", ignoreCase = true) && value.isNotEmpty() ->
                            download = BigDecimal(value).longValueExact()
                        // Branches are tried in order, so a key containing several of these words
                        // sets only the first matching field.
                        key.contains("total", ignoreCase = true) && value.isNotEmpty() ->
                            total = BigDecimal(value).longValueExact()
                        // expire comes in seconds and is stored in milliseconds
                        key.contains("expire", ignoreCase = true) && value.isNotEmpty() ->
                            expire = if (value.isNotEmpty()) (value.toDouble() * 1000).toLong() else 0L
                    }
                }
            }
            // The provider and config names keep their defaults until the copy made during saving.
            PersistentSubscriptionInfo(
                upload = upload,
                download = download,
                total = total,
                expire = expire
            )
        } catch (e: Exception) {
            // On any parse error nothing is written, so the previously stored record stays in
            // place.
            Log.e("SubscriptionInfoManager", "Failed to parse subscription userinfo: $userInfo", e)
            null
        }

        persistentInfo?.let { info ->
            withContext(Dispatchers.IO) {
                try {
                    // Keys are trimmed here and in getSubscriptionInfo, so whitespace around a
                    // name does not change which entry is used.
                    val providerKey = providerName.trim()
                    val configKey = configName.trim()

                    val updatedInfo = info.copy(
                        providerName = providerKey,
                        configName = configKey,
                        lastUpdated = System.currentTimeMillis()
                    )

                    val serializedData = Json.encodeToString(updatedInfo)

                    // Both records get identical JSON, so a lookup by either name returns the same
                    // figures.
                    prefs.edit {
                        putString("subscription_$providerKey", serializedData)
                        putString("subscription_$configKey", serializedData)

                        // Cross-link provider and config names so either can be used for lookup
                        if (providerKey != configKey) {
                            putString("subscription_mapping_$providerKey", configKey)
                            putString("subscription_mapping_$configKey", providerKey)
                        }
                    }
                    Log.d("SubscriptionInfoManager", "Subscription details: " +
                            "upload=${info.upload}, " +
                            "download=${info.download}, " +
                            "total=${info.total}, " +
                            "expire=${info.expire}")
                } catch (e: Exception) {
                    Log.e("SubscriptionInfoManager", "Failed to save subscription info for $providerName", e)
                }
            }
        }
    }

    /**
     * Tries the record stored under the name, then follows that name's mapping entry to the other
     * record.
     */
    suspend fun getSubscriptionInfo(name: String): SubscriptionInfo? = withContext(Dispatchers.IO) {
        val key = name.trim()

        try {
            val primaryKey = "subscription_$key"
            loadFromKey(primaryKey)?.let { return@withContext it }

            val mappingKey = "subscription_mapping_$key"
            val mappedKey = prefs.getString(mappingKey, null)
            // The mapping is consulted only when the direct record is missing or cannot be
            // decoded.
            if (!mappedKey.isNullOrBlank()) {
                val subMappedKey = "subscription_${mappedKey.trim()}"
                loadFromKey(subMappedKey)?.let { return@withContext it }
            }
            Log.w("SubscriptionInfoManager", "No subscription info found for: $key")
        } catch (e: Exception) {
            Log.e("SubscriptionInfoManager", "Failed to get subscription info for $key", e)
        }
        null
    }

    /**
     * Because every save writes under two names, one subscription usually appears twice, once
     * under each name.
     */
    suspend fun getAllSubscriptionInfo(): Map<String, SubscriptionInfo> = withContext(Dispatchers.IO) {
        try {
            val result = mutableMapOf<String, SubscriptionInfo>()
            prefs.all.entries.forEach { entry ->
                val key = entry.key
                val valueJson = entry.value
                // Any key containing "mapping_" is skipped, including a record whose own name
                // contains that text.
                if (key.startsWith("subscription_") && !key.contains("mapping_") && valueJson is String) {
                    try {
                        val persistentInfo =
                            Json.decodeFromString<PersistentSubscriptionInfo>(valueJson)
                        result[key.removePrefix("subscription_")] = SubscriptionInfo(
                            persistentInfo.upload,
                            persistentInfo.download,
                            persistentInfo.total,
                            persistentInfo.expire / 1000
                        )
                    } catch (e: Exception) {
                        // A bad entry is skipped without discarding the records already collected.
                        Log.w(
                            "SubscriptionInfoManager",
                            "Failed to parse subscription info for key: $key",
                            e
                        )
                    }
                }
            }
            result
        } catch (e: Exception) {
            Log.e("SubscriptionInfoManager", "Failed to get all subscription info", e)
            emptyMap()
        }
    }

    /**
     * Expects the full preference key including the "subscription_" prefix, and returns null for
     * an absent or undecodable entry.
     */
    fun loadFromKey(key: String): SubscriptionInfo? {
        val jsonData = prefs.getString(key, null) ?: return null

        return try {
            val persistentInfo = Json.decodeFromString<PersistentSubscriptionInfo>(jsonData)
            SubscriptionInfo(
                persistentInfo.upload,
                persistentInfo.download,
                persistentInfo.total,
                persistentInfo.expire / 1000
            )
        } catch (e: Exception) {
            Log.w("SubscriptionInfoManager", "Failed to parse subscription info for key: $key", e)
            null
        }
    }
}
