/*
 * Probes a fixed AnimeFesta title endpoint with browser-like JSON headers and judges the region
 * only by the HTTP status, without reading the body. The caller supplies the User-Agent, and any
 * exception becomes a failure result that carries its message.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.model.MediaTestResult
import okhttp3.Request

suspend fun MediaTestManager.testAnimeFesta(): MediaTestResult {
    return try {
        val request = Request.Builder()
            .url("https://api-animefesta.iowl.jp/v1/titles/1560")
            .header("Accept", "application/json")
            .header("Accept-Language", "en-US,en;q=0.9")
            .header("Anime-User-Tracking-Id", "YOUR_ANIME_USER_TRACKING_ID")
            .header("Authorization", "")
            .header("Origin", "https://animefesta.iowl.jp")
            .header("Referer", "https://animefesta.iowl.jp/")
            .header("X-Requested-With", "XMLHttpRequest")
            .header("User-Agent", userAgent)
            .build()

        val response = client.newCall(request).execute()

        // 200 means full support with country JP, 403 means region-blocked, and every other
        // status, such as 500, gives a generic failure.
        when (response.use { it.code }) {
            200 -> MediaTestResult(true, true, "完全支持", "JP")
            403 -> MediaTestResult(false, false, "地区限制")
            else -> MediaTestResult(false, false, "检测失败")
        }
    } catch (e: Exception) {
        MediaTestResult(false, false, "检测失败: ${e.message}")
    }
}
