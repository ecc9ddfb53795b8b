/*
 * Probes this game's API root with a fixed mobile-browser User-Agent instead of the manager's
 * shared one. Only the status code is used: 403 means a region restriction, 404 means full support
 * tagged JP.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.model.MediaTestResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun MediaTestManager.testPrincessConnectJP(): MediaTestResult = withContext(Dispatchers.IO) {
    try {
        val request = Request.Builder()
            .url("https://api-priconne-redive.cygames.jp/")
            .header("User-Agent", "Mozilla/5.0 (Linux; Android 10; Pixel 4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/125.0.0.0 Mobile Safari/537.36")
            .build()

        val response = client.newCall(request).execute()
        // A 200 or any other unlisted code is not taken as success and falls to the
        // detection-failure branch.
        when (response.use { it.code }) {
            403 -> MediaTestResult(false, false, "地区限制")
            404 -> MediaTestResult(true, true, "完全支持", "JP")
            else -> MediaTestResult(false, false, "检测失败")
        }

    } catch (e: Exception) {
        MediaTestResult(false, false, "检测失败: ${e.message}")
    }
}
