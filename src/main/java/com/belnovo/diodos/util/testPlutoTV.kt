/*
 * Fetches the Pluto TV home page and reports a region restriction when redirects end on a URL
 * containing "plutotv-is-not-available". Otherwise a 200 counts as full support. Unlike the
 * similar checks, success here carries no region argument.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.model.MediaTestResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun MediaTestManager.testPlutoTV(): MediaTestResult = withContext(Dispatchers.IO) {
    try {
        val request = Request.Builder()
            .url("https://pluto.tv/")
            .header("User-Agent", userAgent)
            .build()

        client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) {
            MediaTestResult(false, false, "网络连接失败")
        } else {
            val resourceUrl = response.request.url.toString()

            when {
                resourceUrl.contains("plutotv-is-not-available") -> MediaTestResult(false, false, "地区限制")
                // Other successful 2xx codes reach the else branch and are reported as a detection
                // failure.
                response.code == 200 -> MediaTestResult(true, true, "完全支持")
                else -> MediaTestResult(false, false, "检测失败")
            }
        }
        }

    } catch (e: Exception) {
        MediaTestResult(false, false, "检测失败: ${e.message}")
    }
}
