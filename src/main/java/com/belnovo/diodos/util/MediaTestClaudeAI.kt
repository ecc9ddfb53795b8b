/*
 * Requests the home page on the IO dispatcher and classifies the result purely by HTTP status,
 * never reading the body.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.MediaTestResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.Response

/**
 * Claude AI 解锁检测测试
 * 检测 Claude AI 访问限制
 */
suspend fun MediaTestManager.testClaudeAI(): MediaTestResult {
    return withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("https://claude.ai/")
                .header("User-Agent", userAgent)
                .build()

            val response: Response = client.newCall(request).execute()
            // Only 200 counts as supported and only 403 as region-restricted; any other status
            // maps to the localized failure text.
            when (response.use { it.code }) {
                200 -> MediaTestResult(true, true, context.getString(R.string.claude_full_support))
                403 -> MediaTestResult(false, false, context.getString(R.string.claude_region_restricted))
                else -> MediaTestResult(false, false, context.getString(R.string.claude_test_failed))
            }
        } catch (e: Exception) {
            // Unlike the status branches, this path uses a fixed message with the exception text
            // instead of a string resource.
            MediaTestResult(false, false, "检测失败: ${e.message}")
        }
    }
}
