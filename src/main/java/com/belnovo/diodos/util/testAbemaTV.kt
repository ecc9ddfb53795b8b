/*
 * Checks whether the current network can use AbemaTV by asking its IP-check endpoint for a country
 * code and turning the reply into a MediaTestResult. A failed HTTP status, a body without a
 * country code and any thrown exception each map to their own failure result, so the function
 * never throws to its caller.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.model.MediaTestResult
import java.util.regex.Pattern
import okhttp3.Request

suspend fun MediaTestManager.testAbemaTV(): MediaTestResult {
    return try {
        val request = Request.Builder()
            .url("https://api.abema.io/v1/ip/check?device=android")
            .header("User-Agent", "Mozilla/5.0 (Linux; Android 10; Pixel 4) AppleWebKit/537.36")
            .build()

        val response = client.newCall(request).execute()

        if (response.isSuccessful) {
            val body = response.body?.string() ?: ""
            // Captures the quoted value after isoCountryCode and allows whitespace around the
            // colon; for {"isoCountryCode": "JP"} group 1 is JP.
            val pattern = Pattern.compile("\"isoCountryCode\"\\s*:\\s*\"([^\"]+)\"")
            val matcher = pattern.matcher(body)

            if (matcher.find()) {
                val countryCode = matcher.group(1)
                // Only JP counts as full support; any other code, such as US, is reported as
                // reachable but not supported, and the code is kept in the result.
                if (countryCode == "JP") {
                    MediaTestResult(true, true, "完全支持", countryCode)
                } else {
                    MediaTestResult(true, false, "海外版本", countryCode)
                }
            } else {
                MediaTestResult(false, false, "地区限制")
            }
        } else {
            response.close()
            MediaTestResult(false, false, "网络连接失败")
        }
    } catch (e: Exception) {
        MediaTestResult(false, false, "检测失败: ${e.message}")
    }
}
