/*
 * Fetches the YouTube Premium page in English and reports support unless the page says Premium is
 * not available in the visitor's country. Non-2xx statuses, an empty page and exceptions give
 * failure results.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.model.MediaTestResult
import okhttp3.Request

internal suspend fun MediaTestManager.testYouTubePremium(): MediaTestResult {
    return try {
        val request = Request.Builder().url("https://www.youtube.com/premium").header("User-Agent", userAgent).header("Accept-Language", "en-US,en;q=0.9").build()

        val response = client.newCall(request).execute()
        if (!response.isSuccessful) {
            response.close()
            return MediaTestResult(false, false, "网络连接失败")
        }
        val body = response.body?.string() ?: ""
        // The page names Premium in every region; where it is unavailable it says so, and the
        // English request above keeps that notice in English. An empty body fails the test.
        if (body.contains("premium", ignoreCase = true) && !body.contains("Premium is not available in your country", ignoreCase = true)) {
            MediaTestResult(true, true, "支持Premium")
        } else {
            MediaTestResult(false, false, "不支持Premium")
        }
    } catch (e: Exception) {
        MediaTestResult(false, false, "检测失败: ${e.message}")
    }
}
