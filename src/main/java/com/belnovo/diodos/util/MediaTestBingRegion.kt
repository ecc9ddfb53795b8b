/*
 * Fetches the search home page on the IO dispatcher and labels the region by text markers in the
 * HTML; only a non-2xx status or an exception gives a failure result.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.model.MediaTestResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.Response

/**
 * Bing 地区检测测试
 * 检测 Bing 搜索地区分布
 */
suspend fun MediaTestManager.testBingRegion(): MediaTestResult {
    return withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("https://www.bing.com/")
                .header("User-Agent", userAgent)
                .build()

            val response: Response = client.newCall(request).execute()
            if (response.isSuccessful) {
                val body = response.body?.string() ?: ""
                // Either marker string is enough for the mainland result; every other successful
                // page, even an empty body, is reported as the global edition.
                if (body.contains("cn.bing.com") || body.contains("中国")) {
                    MediaTestResult(true, true, "中国大陆", "CN")
                } else {
                    MediaTestResult(true, true, "国际版", "Global")
                }
            } else {
                response.close()
                MediaTestResult(false, false, "网络连接失败")
            }
        } catch (e: Exception) {
            MediaTestResult(false, false, "检测失败: ${e.message}")
        }
    }
}
