/*
 * Probes two endpoints one after the other on the IO dispatcher, turns each reply body into an
 * accessible flag by looking for a block marker, and maps the pair of flags to one of four
 * localized results. Any exception from either call skips the mapping and gives the generic
 * failure string, so a failure of the second call also discards what the first call found.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.MediaTestResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * ChatGPT 解锁检测测试
 * 同时检测网页版和移动端 API，给出详细分类
 */
suspend fun MediaTestManager.testChatGPT(): MediaTestResult {
    return withContext(Dispatchers.IO) {
        try {
            var webAccessible = false
            var iosAccessible = false

            // 测试网页版 cookie_requirements API
            val webUrl = "https://api.openai.com/compliance/cookie_requirements"
            val webRequest = Request.Builder()
                .url(webUrl)
                .header("Accept", "*/*")
                .header("Accept-Language", "en-US,en;q=0.9")
                .header("Authorization", "Bearer null")
                .header("Content-Type", "application/json")
                .header("Origin", "https://platform.openai.com")
                .header("Referer", "https://platform.openai.com/")
                .header("User-Agent", userAgent)
                .build()

            val webResponse = client.newCall(webRequest).execute()
            val webBody = webResponse.body?.string() ?: ""
            // The HTTP status is not checked here: any body lacking the marker, including an empty
            // or error body, counts as accessible.
            webAccessible = !webBody.contains("unsupported_country", ignoreCase = true)

            // 测试移动端 API
            val iosUrl = "https://ios.chat.openai.com/"
            val iosRequest = Request.Builder()
                .url(iosUrl)
                .header("Accept", "*/*;q=0.8,application/signed-exchange;v=b3;q=0.7")
                .header("Accept-Language", "en-US,en;q=0.9")
                .header("User-Agent", userAgent)
                .build()

            val iosResponse = client.newCall(iosRequest).execute()
            val iosBody = iosResponse.body?.string() ?: ""
            // The match ignores case, so "vpn" anywhere in the page also marks the mobile endpoint
            // as blocked.
            iosAccessible = !iosBody.contains("VPN", ignoreCase = true)

            // 根据检测结果返回相应结果
            when {
                // Both flags true gives true,true; exactly one true gives true,false, so partial
                // access keeps the first flag set; neither gives false,false.
                webAccessible && iosAccessible -> MediaTestResult(
                    true, true, context.getString(R.string.chatgpt_full_support)
                )
                webAccessible && !iosAccessible -> MediaTestResult(
                    true, false, context.getString(R.string.chatgpt_web_only)
                )
                !webAccessible && iosAccessible -> MediaTestResult(
                    true, false, context.getString(R.string.chatgpt_mobile_only)
                )
                !webAccessible && !iosAccessible -> MediaTestResult(
                    false, false, context.getString(R.string.chatgpt_region_restricted)
                )
                else -> MediaTestResult(false, false, context.getString(R.string.chatgpt_test_failed))
            }
        } catch (e: Exception) {
            MediaTestResult(false, false, context.getString(R.string.chatgpt_test_failed))
        }
    }
}
