/*
 * Requests the BBC media selector for a live channel and decides the outcome by searching the
 * response text for marker substrings, ignoring case.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.model.MediaTestResult
import okhttp3.Request

suspend fun MediaTestManager.testBBCiPlayer(): MediaTestResult {
    return try {
        val request = Request.Builder()
            .url("https://open.live.bbc.co.uk/mediaselector/6/select/version/2.0/mediaset/pc/vpid/bbc_one_london/format/json/jsfunc/JS_callbacks0")
            .header("User-Agent", userAgent)
            .build()

        val response = client.newCall(request).execute()

        if (response.isSuccessful) {
            val body = response.body?.string() ?: ""

            // Order matters: a body that mentions geolocation counts as blocked even if it also
            // contains the UK stream marker. A body with neither marker gives a generic failure,
            // and a success carries no country code.
            when {
                body.contains("geolocation", ignoreCase = true) ->
                    MediaTestResult(false, false, "地区限制")
                body.contains("vs-hls-push-uk", ignoreCase = true) ->
                    MediaTestResult(true, true, "完全支持")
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
