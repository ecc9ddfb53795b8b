/*
 * Posts a fixed startup JSON payload on the IO dispatcher and scans the reply text with regexes
 * for the isAllowed flag and the geolocated country. The flag decides the outcome, and the country
 * code is attached only when access is allowed.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.model.MediaTestResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.util.regex.Pattern

/**
 * DAZN 可用性测试
 * 检测 DAZN 流媒体服务的可用性和地区
 */
suspend fun MediaTestManager.testDazn(): MediaTestResult {
    return withContext(Dispatchers.IO) {
        try {
            val url = "https://startup.core.indazn.com/misl/v5/Startup"
            // trimIndent removes the common leading whitespace from every line before the text
            // becomes the request body.
            val jsonBody = """
            {
                "LandingPageKey":"generic",
                "languages":"en-US,en",
                "Platform":"web",
                "PlatformAttributes":{},
                "Manufacturer":"",
                "PromoCode":"",
                "Version":"2"
            }
            """.trimIndent()

            val request = Request.Builder()
                .url(url)
                .method("POST", jsonBody.toRequestBody("application/json".toMediaType()))
                .header("Content-Type", "application/json")
                .header("User-Agent", userAgent)
                .build()

            val response: Response = client.newCall(request).execute()

            if (response.isSuccessful) {
                val body = response.body?.string() ?: ""

                val isAllowedRegex = Pattern.compile("\"isAllowed\"\\s*:\\s*(false|true)")
                val geolocatedCountryRegex = Pattern.compile("\"GeolocatedCountry\"\\s*:\\s*\"([^\"]+)\"")

                val isAllowedMatcher = isAllowedRegex.matcher(body)
                val geolocatedCountryMatcher = geolocatedCountryRegex.matcher(body)

                // region holds the matched isAllowed text. When the field is absent it defaults to
                // "false", so a reply without the flag reads as region-restricted rather than as a
                // failure.
                val region = if (isAllowedMatcher.find())
                    isAllowedMatcher.group(1)
                else
                    "false"

                // The country is uppercased, so "gb" becomes "GB". If the field is absent the
                // label is "Unknown", which only appears in an allowed result.
                val countryCode = if (geolocatedCountryMatcher.find())
                    geolocatedCountryMatcher.group(1)?.uppercase()
                else
                    "Unknown"

                when (region) {
                    "false" -> MediaTestResult(false, false, "地区限制")
                    "true" -> MediaTestResult(true, true, "完全支持", countryCode)
                    else -> MediaTestResult(false, false, "检测失败")
                }
            } else {
                response.close()
                MediaTestResult(false, false, "网络连接失败")
            }
        } catch (e: Exception) {
            MediaTestResult(false, false, "检测失败: ${e.message}")
        }
    }
}
