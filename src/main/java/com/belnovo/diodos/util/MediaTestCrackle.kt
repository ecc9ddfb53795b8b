/*
 * Calls an app-config endpoint with browser-like origin and custom headers on the IO dispatcher,
 * then decides from the x-crackle-region response header alone, without reading the body.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.model.MediaTestResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Crackle 美国地区检测测试
 * 检测美国地区可访问性
 */
suspend fun MediaTestManager.testCrackle(): MediaTestResult {
    return withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("https://prod-api.crackle.com/appconfig")
                .header("Accept-Language", "en-US,en;q=0.9")
                .header("Content-Type", "application/json")
                .header("Origin", "https://www.crackle.com")
                .header("Referer", "https://www.crackle.com/")
                .header("x-crackle-apiversion", "v2.0.0")
                .header("x-crackle-brand", "crackle")
                .header("x-crackle-platform", "YOUR_CRACKLE_PLATFORM_ID")
                .header("User-Agent", userAgent)
                .build()

            client.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                val region = response.header("x-crackle-region")
                // A missing or empty header is treated as a failed detection rather than as a
                // restriction.
                if (!region.isNullOrEmpty()) {
                    // The comparison is exact and case-sensitive: "US" passes and is passed
                    // through as the result region, while "us" or "CA" fall to the region-limited
                    // result.
                    if (region == "US") {
                        MediaTestResult(true, true, "完全支持", region)
                    } else {
                        MediaTestResult(false, false, "地区限制")
                    }
                } else {
                    MediaTestResult(false, false, "检测失败")
                }
            } else {
                // Any non-2xx status is reported as a network failure even though the server did
                // answer.
                MediaTestResult(false, false, "网络连接失败")
            }
            }
        } catch (e: Exception) {
            MediaTestResult(false, false, "检测失败: ${e.message}")
        }
    }
}
