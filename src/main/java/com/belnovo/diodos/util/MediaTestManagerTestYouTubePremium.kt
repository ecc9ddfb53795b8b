/*
 * Fetches the YouTube Premium page and reports support when the page text contains "premium" in
 * any letter case. Non-2xx statuses and exceptions give failure results.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.model.MediaTestResult
import okhttp3.Request

internal suspend fun MediaTestManager.testYouTubePremium(): MediaTestResult {
    return try {
        val request = Request.Builder().url("https://www.youtube.com/premium").header("User-Agent", userAgent).build()

        val response = client.newCall(request).execute()
        if (!response.isSuccessful) {
            response.close()
            return MediaTestResult(false, false, "网络连接失败")
        }
        val body = response.body?.string() ?: ""
        // Any occurrence anywhere in the HTML passes this case-insensitive substring test, while
        // an empty body fails it.
        if (body.contains("premium", ignoreCase = true)) {
            MediaTestResult(true, true, "支持Premium")
        } else {
            MediaTestResult(false, false, "不支持Premium")
        }
    } catch (e: Exception) {
        MediaTestResult(false, false, "检测失败: ${e.message}")
    }
}
