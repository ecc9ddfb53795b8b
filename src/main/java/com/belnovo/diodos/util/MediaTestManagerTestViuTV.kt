/*
 * Posts a fixed JSON live-URL request for channel 099 to the ViuTV API and turns the reply into a
 * MediaTestResult. A non-2xx status gives the connection-failure result. Otherwise the
 * responseCode field in the body decides the outcome, and any thrown exception becomes a failure
 * result that carries its message.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.model.MediaTestResult
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun MediaTestManager.testViuTV(): MediaTestResult {
    return try {
        val jsonBody =
            """
            {
                "callerReferenceNo":"20210726112323",
                "contentId":"099",
                "contentType":"Channel",
                "channelno":"099",
                "mode":"prod",
                "deviceId":"29b3cb117a635d5b56",
                "deviceType":"ANDROID_WEB"
            }
            """.trimIndent()

        val body = jsonBody.toRequestBody("application/json".toMediaType())
        val request =
                Request.Builder()
                        .url("https://api.viu.now.com/p8/3/getLiveURL")
                        .method("POST", body)
                        .header("Content-Type", "application/json")
                        .header("User-Agent", userAgent)
                        .build()

        // execute() runs the call synchronously on the calling thread, even though the function is
        // suspend.
        val response = client.newCall(request).execute()
        if (!response.isSuccessful) {
            response.close()
            return MediaTestResult(false, false, "网络连接失败")
        }
        // A null body is read as empty text, which then finds no responseCode and ends in the
        // plain failure branch.
        val responseText = response.body?.string() ?: ""

        // Check for responseCode in JSON
        // Example: "responseCode":"GEO_CHECK_FAIL" or "responseCode":"SUCCESS"
        val responseCodeMatch = Regex("\"responseCode\"\\s*:\\s*\"([^\"]+)\"").find(responseText)

        // The regex captures the quoted value after "responseCode" and allows whitespace around
        // the colon. For example, {"responseCode" : "SUCCESS"} yields SUCCESS. Only the first
        // match in the body is used.
        if (responseCodeMatch != null) {
            val responseCode = responseCodeMatch.groupValues[1]
            if (responseCode == "GEO_CHECK_FAIL") {
                MediaTestResult(false, false, "地区限制")
            } else if (responseCode == "SUCCESS") {
                MediaTestResult(true, true, "完全支持", region = "HK")
            } else {
                    // Any code other than the two known ones is appended as-is after the failure
                    // prefix.
                    MediaTestResult(false, false, "检测失败: ${responseCodeMatch.groupValues[1]}")
            }
        } else {
            MediaTestResult(false, false, "检测失败")
        }
    } catch (e: Exception) {
        // Network errors and parse errors end up here; a null exception message prints as "null"
        // in the template.
        MediaTestResult(false, false, "检测失败: ${e.message}")
    }
}
