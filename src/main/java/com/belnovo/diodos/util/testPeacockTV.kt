/*
 * Requests the Peacock home page and classifies the result by the final URL after redirects. A
 * landing URL containing "unavailable" means a region restriction, and a plain 200 means full
 * support with the region fixed to US.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.model.MediaTestResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun MediaTestManager.testPeacockTV(): MediaTestResult = withContext(Dispatchers.IO) {
    try {
        val request = Request.Builder()
            .url("https://www.peacocktv.com/")
            .header("User-Agent", userAgent)
            .build()

        client.newCall(request).execute().use { response ->
        
        // Branches are tested in order, so a failed status is reported as a network failure before
        // the URL is inspected. A successful code other than 200 ends as a detection failure.
        when {
            !response.isSuccessful -> 
                MediaTestResult(false, false, "网络连接失败")
                
            response.request.url.toString().contains("unavailable") -> 
                MediaTestResult(false, false, "地区限制")
                
            response.code == 200 -> 
                MediaTestResult(true, true, "完全支持", "US")
                
            else -> MediaTestResult(false, false, "检测失败")
        }
        }

    } catch (e: Exception) {
        MediaTestResult(false, false, "检测失败: ${e.message}")
    }
}
