/*
 * Requests the Sling home page on the IO dispatcher and judges access from two things: the final
 * URL reached after OkHttp follows redirects, and the status code.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.model.MediaTestResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

// Sling TV 测试
suspend fun MediaTestManager.testSlingTV(): MediaTestResult {
    return withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("https://www.sling.com/")
                .header("User-Agent", userAgent)
                .build()
            val call = client.newCall(req)
            call.execute().use { response ->
                if (!response.isSuccessful) {
                    return@withContext MediaTestResult(false, false, "网络连接失败")
                }
                // response.request is the last request actually made, so a redirect to a geo-block
                // page shows up in this URL and not in the status code.
                val finalUrl = response.request.url.toString()
                if (finalUrl.contains("geo-block")) {
                    MediaTestResult(false, false, "地区限制")
                } else if (response.code == 200) {
                    // The region is fixed to US rather than read from the response.
                    MediaTestResult(true, true, "完全支持", "US")
                } else {
                    MediaTestResult(false, false, "检测失败")
                }
            }
        } catch (e: Exception) {
            MediaTestResult(false, false, "检测失败: ${e.message}")
        }
    }
}
