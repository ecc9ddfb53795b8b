/*
 * Probes a WOWOW JSON lineup resource with browser-like AJAX headers and maps only the HTTP status
 * to a result. A 200 means supported in JP, a 403 means region-restricted, and any other status is
 * a generic failure.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.model.MediaTestResult
import okhttp3.Request

internal suspend fun MediaTestManager.testWowow(): MediaTestResult {
    return try {
        // The current millis is added as the _ query parameter so each request URL is unique and
        // caches do not answer it.
        val timestamp = System.currentTimeMillis()
        val request =
                Request.Builder()
                        .url("https://www.wowow.co.jp/drama/original/json/lineup.json?_=$timestamp")
                        .header("Accept", "application/json, text/javascript, */*; q=0.01")
                        .header("Referer", "https://www.wowow.co.jp/drama/original/")
                        .header("X-Requested-With", "XMLHttpRequest")
                        .header("Accept-Language", "en-US,en;q=0.9")
                        .header("User-Agent", userAgent)
                        .build()

        val response = client.newCall(request).execute()
        // The body is never read. For example, a 301 or a 500 falls into the else branch.
        val code = response.use { it.code }

        when (code) {
            200 -> {
                MediaTestResult(true, true, "完全支持", region = "JP")
            }
            403 -> {
                MediaTestResult(false, false, "地区限制")
            }
            else -> {
                MediaTestResult(false, false, "检测失败")
            }
        }
    } catch (e: Exception) {
        MediaTestResult(false, false, "检测失败: ${e.message}")
    }
}
