/*
 * Probes the game API root with a fixed mobile-browser User-Agent and decides by status code
 * alone. 403 is read as a region restriction, and 404 as reachable, giving full support in JP. The
 * body is never read.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.model.MediaTestResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun MediaTestManager.testPrettyDerbyJP(): MediaTestResult = withContext(Dispatchers.IO) {
    try {
        val request = Request.Builder()
            .url("https://api-umamusume.cygames.jp/")
            .header("User-Agent", "Mozilla/5.0 (Linux; Android 10; Pixel 4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/125.0.0.0 Mobile Safari/537.36")
            .build()

        val response = client.newCall(request).execute()
        response.use {
            // isSuccessful is not checked because the expected "reachable" answer is itself an error
            // status. Any other code, including 200, counts as a failed detection.
            when (response.code) {
                403 -> MediaTestResult(false, false, "地区限制")
                404 -> MediaTestResult(true, true, "完全支持", "JP")
                else -> MediaTestResult(false, false, "检测失败")
            }
        }

    } catch (e: Exception) {
        MediaTestResult(false, false, "检测失败: ${e.message}")
    }
}
