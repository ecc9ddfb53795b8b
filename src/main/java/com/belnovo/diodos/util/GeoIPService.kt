/*
 * Resolves an IP string to a GeoInfo location or an ISP label on the IO dispatcher, through one
 * shared process-wide instance. fetchGeoInfo tries, in order, its own cache, a fixed
 * private-network result, a RIPE lookup (anycast or a known location), then IpAddressUtil data
 * with coordinates. fetchISPInfo uses the same per-IP IpAddressUtil cache, so looking up an
 * address's location and then its ISP costs one remote lookup.
 */
package com.belnovo.diodos.util

import android.content.Context
import android.util.Log
import android.util.LruCache
import com.belnovo.diodos.data.GeoInfo
import com.belnovo.diodos.model.ClashManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves endpoint IPs to geographic and ISP information.
 * Uses a layered approach:
 * 1. RIPE blocks (Anycast resolution)
 * 2. IpAddressUtil lookup (region/city/lat/lon when available)
 */
class GeoIPService(private val context: Context) {
    companion object {
        @Volatile
        private var INSTANCE: GeoIPService? = null

        /**
         * The volatile read skips the lock once an instance exists, and the second check inside
         * synchronized stops two threads from each building one. Only the application context is
         * kept, so a passed Activity is not retained.
         */
        fun getInstance(context: Context): GeoIPService {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: GeoIPService(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    /**
     * Stores up to 200 final answers, including private, anycast and RIPE results. Null results
     * and answers without coordinates are never stored, so they are retried on every call.
     */
    internal val geoCache = LruCache<String, GeoInfo>(200)
    private val ipInfoCache = LruCache<String, IpAddressUtil.IpInfo>(200)

    /**
     * The lock is not held during the remote call, so two callers asking for the same uncached IP
     * may both fetch it, and the later put overwrites the earlier one. A null result is not
     * cached.
     */
    private suspend fun getOrFetchIpInfo(ip: String): IpAddressUtil.IpInfo? {
        synchronized(ipInfoCache) {
            ipInfoCache.get(ip)?.let { return it }
        }
        val info = IpAddressUtil.getIpInfo(ip)
        if (info != null) {
            synchronized(ipInfoCache) {
                ipInfoCache.put(ip, info)
            }
        }
        return info
    }

    private fun isPrivateIP(ip: String): Boolean {
        return try {
            val parts = ip.split(".")
            if (parts.size != 4) return false

            val first = parts[0].toIntOrNull() ?: return false
            val second = parts[1].toIntOrNull() ?: return false

            when {
                first == 10 -> true
                first == 172 && second in 16..31 -> true
                first == 192 && second == 168 -> true
                first == 127 -> true
                first == 100 && second in 64..127 -> true
                first == 169 && second == 254 -> true
                first == 0 -> true
                first >= 224 -> true
                else -> false
            }
        } catch (e: Exception) {
            false
        }
    }

    suspend fun fetchGeoInfo(ip: String): GeoInfo? = withContext(Dispatchers.IO) {
        geoCache.get(ip)?.let { return@withContext it }

        if (isPrivateIP(ip)) {
            val localInfo = GeoInfo(
                latitude = 0.0,
                longitude = 0.0,
                city = "Local Network",
                country = "Private",
                countryCode = "XX"
            )
            geoCache.put(ip, localInfo)
            return@withContext localInfo
        }

        // Any RIPE failure becomes null, so the lookup falls through to IpAddressUtil.
        val ripeResult = runCatching { RipeIpMap.locate(ip) }.getOrNull()
        if (ripeResult?.anycast == true) {
            val cloudflareColo = runCatching {
                val ipB = CloudflareRanges.toLong(ip)
                // An address matches when masking it yields the range's base address. An
                // unparsable IP gives null and skips the colo query.
                val isCloudflare = ipB != null && CloudflareRanges.ranges.any { (addr, mask) ->
                    (ipB.and(mask.toLong())) == addr.toLong()
                }
                if (isCloudflare) {
                    // A colo code is kept only if it has exactly three characters; otherwise the
                    // city falls back to "Anycast".
                    ClashManager.getInstance(context).cloudflareColo(ip)?.takeIf { it.length == 3 }
                } else null
            }.getOrNull()
            return@withContext GeoInfo(
                latitude = 0.0,
                longitude = 0.0,
                city = cloudflareColo?.let { "Cloudflare $it" } ?: "Anycast",
                country = null,
                countryCode = null,
                anycast = true,
                pop = cloudflareColo
            ).also { geoCache.put(ip, it) }
        }
        ripeResult?.location?.let {
            geoCache.put(ip, it)
            return@withContext it
        }

        try {
            // A null lookup returns null without writing to geoCache.
            val ipInfo = getOrFetchIpInfo(ip) ?: return@withContext null
            val latitude = ipInfo.latitude
            val longitude = ipInfo.longitude

            if (latitude != null && longitude != null) {
                val geoInfo = GeoInfo(
                    latitude = latitude,
                    longitude = longitude,
                    city = ipInfo.city ?: ipInfo.region,
                    country = ipInfo.country,
                    countryCode = ipInfo.countryCode
                )
                geoCache.put(ip, geoInfo)
                geoInfo
            } else {
                Log.w("GeoIPService", "Missing coordinates for $ip")
                null
            }
        } catch (e: Exception) {
            Log.e("GeoIPService", "Failed to fetch geo info for $ip", e)
            null
        }
    }

    suspend fun fetchISPInfo(ip: String): String? = withContext(Dispatchers.IO) {
        if (isPrivateIP(ip)) {
            return@withContext "Local Network"
        }

        try {
            val ipInfo = getOrFetchIpInfo(ip) ?: return@withContext null
            // Prefers the ISP name, then the organization, then the ASN. Private addresses return
            // earlier without any lookup or caching.
            ipInfo.isp ?: ipInfo.org ?: ipInfo.asn
        } catch (e: Exception) {
            Log.e("GeoIPService", "Failed to fetch ISP info for $ip", e)
            null
        }
    }
}
