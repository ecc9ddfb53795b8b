/*
 * Fetches the Showmax home page on the IO dispatcher and reads the territory from its response
 * headers. A non-2xx status returns a network failure, a missing territory returns a region
 * restriction, and any thrown exception becomes a failure result carrying its message.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.model.MediaTestResult

import java.util.regex.Pattern

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

// Showmax 测试
suspend fun MediaTestManager.testShowmax(): MediaTestResult {
    return withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("https://www.showmax.com/")
                .header("User-Agent", userAgent)
                .build()
            val call = client.newCall(req)
            val response = call.execute()
            response.use {
                if (!response.isSuccessful) {
                    return@withContext MediaTestResult(false, false, "网络连接失败")
                }
                // The headers are flattened into one text block, so a header containing
                // activeTerritory=ZA yields ZA. Only uppercase letters are captured.
                val region = Pattern.compile("activeTerritory=([A-Z]+)").matcher(response.headers.toString())
                if (region.find()) {
                    MediaTestResult(true, true, "完全支持", region.group(1))
                } else {
                    MediaTestResult(false, false, "地区限制")
                }
            }
        } catch (e: Exception) {
            MediaTestResult(false, false, "检测失败: ${e.message}")
        }
    }
}
