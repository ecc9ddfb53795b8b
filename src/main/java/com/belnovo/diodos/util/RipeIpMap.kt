/*
 * Fetches the best-guess location of one address from the RIPE IPmap service and reduces the JSON
 * reply to a Result. locate builds the request and runs it synchronously on the shared client. It
 * then hands the location object to parseLocation and scans the per-engine metadata for an anycast
 * flag. An unsuccessful reply or missing body gives null, while a reply whose location lacks
 * coordinates still gives a Result with a null location.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.data.GeoInfo
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * RIPE IPmap single-target locator.
 *
 * Blocking network call: call it from a background thread.
 */
object RipeIpMap {

    data class Result(
        val location: GeoInfo?,
        /** True when RIPE geo-located this target as anycast (`contributions`). */
        val anycast: Boolean
    )

    /**
     * Built on first use and shared by every lookup; connecting may take up to 8 seconds and each
     * read up to 12 seconds before the call throws.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Locates [ip], or null when the response is unsuccessful or has no body.
     */
    fun locate(ip: String): Result? {
        val url = "https://ipmap-api.ripe.net/v1/locate/$ip/best"
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "Diodos")
            .build()
        // use closes the response on every path, including the early null returns; exceptions from
        // execute or from JSON parsing are not caught here and reach the caller.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            val body = response.body ?: return null
            val json = JSONObject(body.string())

            val location = parseLocation(json.optJSONObject("location"))

            // Anycast is reported under metadata.service.contributions keyed by
            // the queried address; any engine flagged metadata.anycast=true
            // marks the target as anycast.
            var anycast = false
            val contributions = json.optJSONObject("metadata")
                ?.optJSONObject("service")
                ?.optJSONObject("contributions")
            // Only the contributions entry whose key equals the ip string exactly is read, so when
            // no key matches, engines is null and anycast stays false.
            val engines = contributions?.optJSONObject(ip)?.optJSONArray("engines")
            if (engines != null) {
                for (i in 0 until engines.length()) {
                    val md = engines.optJSONObject(i)?.optJSONObject("metadata")
                    if (md != null && md.optBoolean("anycast", false)) {
                        anycast = true
                        break
                    }
                }
            }

            return Result(location = location, anycast = anycast)
        }
    }

    private fun parseLocation(loc: JSONObject?): GeoInfo? {
        if (loc == null) return null
        // has() separates an absent key from a present one; both coordinates must be present,
        // otherwise no GeoInfo is produced at all.
        val lat = if (loc.has("latitude")) loc.optDouble("latitude") else null
        val lon = if (loc.has("longitude")) loc.optDouble("longitude") else null
        if (lat == null || lon == null) return null
        // The ASCII city name wins and the plain name is the fallback, with blank turned into
        // null; for example cityNameAscii "" and cityName "Zürich" give "Zürich", and both blank
        // give null.
        val city = loc.optString("cityNameAscii").ifBlank { loc.optString("cityName") }.ifBlank { null }
        val country = loc.optString("countryName").ifBlank { null }
        val code = loc.optString("countryCodeAlpha2").ifBlank { null }
        return GeoInfo(latitude = lat, longitude = lon, city = city, country = country, countryCode = code)
    }
}
