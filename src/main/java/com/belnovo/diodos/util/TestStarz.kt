/*
 * Checks STARZ access with two sequential calls on the IO dispatcher. The first fetches a token
 * from a header endpoint, and the second sends that token to the geolocation API and reads three
 * boolean flags from the JSON body. The first call must succeed because its raw body becomes the
 * second call's auth header. A non-2xx status at either step ends early with a network failure,
 * and any exception becomes a failure carrying its message.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.model.MediaTestResult

import java.util.regex.Pattern

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

// STARZ 测试
suspend fun MediaTestManager.testStarz(): MediaTestResult {
    return withContext(Dispatchers.IO) {
        try {
            val authReq = Request.Builder()
                .url("https://www.starz.com/sapi/header/v1/starz/us/09b397fc9eb64d5080687fc8a218775b")
                .header("Referer", "https://www.starz.com/us/en/")
                .header("User-Agent", userAgent)
                .build()
            val authCall = client.newCall(authReq)
            val authRes = authCall.execute()
            if (!authRes.isSuccessful) {
                authRes.close()
                return@withContext MediaTestResult(false, false, "网络连接失败")
            }
            // The whole body text is used as the token. An absent body gives an empty string,
            // which is still sent in the next request.
            val auth = authRes.body?.string() ?: ""
            val geoReq = Request.Builder()
                .url("https://auth.starz.com/api/v4/User/geolocation")
                .header("AuthTokenAuthorization", auth)
                .header("User-Agent", userAgent)
                .build()
            val geoCall = client.newCall(geoReq)
            val geoRes = geoCall.execute()
            if (!geoRes.isSuccessful) {
                geoRes.close()
                return@withContext MediaTestResult(false, false, "网络连接失败")
            }
            val body = geoRes.body?.string() ?: ""
            val allowRegex = Pattern.compile("\"isAllowedAccess\"\\s*:\\s*(false|true)")
            val countryRegex = Pattern.compile("\"isAllowedCountry\"\\s*:\\s*(false|true)")
            val proxyRegex = Pattern.compile("\"isKnownProxy\"\\s*:\\s*(false|true)")
            // A flag counts as true only if its key is found with the literal true, so a missing
            // key reads as false.
            val isAllowedAccess = allowRegex.matcher(body).run { find() && group(1) == "true" }
            val isAllowedCountry = countryRegex.matcher(body).run { find() && group(1) == "true" }
            val isKnownProxy = proxyRegex.matcher(body).run { find() && group(1) == "true" }
            when {
                // Full support needs all three flags to line up: access allowed, country allowed,
                // and no known proxy, for example true, true, false.
                isAllowedAccess && isAllowedCountry && !isKnownProxy -> MediaTestResult(true, true, "完全支持")
                // Access allowed with no proxy but country not allowed is reported as a detection
                // failure rather than a region block. Every other combination, including any known
                // proxy, is a region restriction.
                isAllowedAccess && !isKnownProxy -> MediaTestResult(false, false, "检测失败")
                else -> MediaTestResult(false, false, "地区限制")
            }
        } catch (e: Exception) {
            MediaTestResult(false, false, "检测失败: ${e.message}")
        }
    }
}
