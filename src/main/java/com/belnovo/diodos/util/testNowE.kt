/*
 * Checks whether the Now E playback API will serve a fixed VOD item from this network. It posts a
 * preset JSON body to the getVodURL endpoint and reads the "OTTAPI_ResponseCode" field from the
 * reply. The whole call runs on the IO dispatcher because OkHttp's execute() blocks. Every
 * outcome, including a thrown exception, is turned into a MediaTestResult rather than propagated.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.model.MediaTestResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.regex.Pattern

suspend fun MediaTestManager.testNowE(): MediaTestResult = withContext(Dispatchers.IO) {
    try {
        val refererUrl = "https://www.nowe.com/"

        // The body is a fixed payload with preset content, device and session identifiers. It is
        // sent as text/plain to match the Content-Type header below, and trimIndent strips the
        // source indentation before encoding.
        val requestBody = """
        {
            "contentId":"202310181863841",
            "contentType":"Vod",
            "pin":"",
            "deviceName":"Browser",
            "deviceId":"w-678913af-3998-3998-3998-39983998",
            "deviceType":"WEB",
            "secureCookie":null,
            "callerReferenceNo":"W17370372345461425",
            "profileId":null,
            "mupId":null,
            "trackId":"738296446.226.1737037103860.2",
            "sessionId":"c39f03e6-9e74-4d24-a82f-e0d0f328bb70"
        }
    """.trimIndent().toRequestBody("text/plain".toMediaType())

        val postRequest = Request.Builder()
            .url("https://webtvapi.nowe.com/16/1/getVodURL")
            .method("POST", requestBody)
            .header("Accept", "application/json, text/javascript, */*; q=0.01")
            .header("Accept-Language", "zh-CN,zh;q=0.9,en-GB;q=0.8,en;q=0.7,en-US;q=0.6")
            .header("Content-Type", "text/plain")
            .header("Origin", "https://www.nowe.com")
            .header("Referer", refererUrl)
            .header("User-Agent", userAgent)
            .build()

        val postResponse = client.newCall(postRequest).execute()
        // Any non-2xx status is reported as a network failure, and the body is not read.
        if (!postResponse.isSuccessful) {
            postResponse.close()
            MediaTestResult(false, false, "网络连接失败")
        } else {
            // A missing body becomes an empty string, which fails the regex below and gives a
            // plain detection failure.
            val responseBody = postResponse.body?.string() ?: ""

            // Captures the first quoted string value of OTTAPI_ResponseCode and allows whitespace
            // around the colon. For example, {"OTTAPI_ResponseCode" : "GEO_CHECK_FAIL"} gives
            // group 1 = GEO_CHECK_FAIL.
            val pattern = Pattern.compile("\"OTTAPI_ResponseCode\"\\s*:\\s*\"([^\"]+)\"")
            val matcher = pattern.matcher(responseBody)

            if (!matcher.find()) {
                MediaTestResult(false, false, "检测失败")
            } else {
                // Only GEO_CHECK_FAIL and SUCCESS are mapped; any other code is echoed in the
                // failure message. Success is tagged with region HK.
                when (matcher.group(1)) {
                    "GEO_CHECK_FAIL" -> MediaTestResult(false, false, "地区限制")
                    "SUCCESS" -> MediaTestResult(true, true, "完全支持", "HK")
                    else -> MediaTestResult(false, false, "检测失败: ${matcher.group(1)}")
                }
            }
        }

    } catch (e: Exception) {
        // If the exception has no message, the string template prints "null" after the prefix.
        MediaTestResult(false, false, "检测失败: ${e.message}")
    }
}
