/*
 * Loads the Paramount+ home page and judges availability by the URL where redirects end, because
 * response.request is the last request OkHttp made. A landing path containing /intl counts as a
 * region restriction. Otherwise, the first two-letter lowercase path segment is taken as the
 * region, with US as the fallback.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.model.MediaTestResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.util.regex.Pattern

suspend fun MediaTestManager.testParamountPlus(): MediaTestResult = withContext(Dispatchers.IO) {
    try {
        val request = Request.Builder()
            .url("https://www.paramountplus.com/")
            .header("User-Agent", userAgent)
            .build()

        client.newCall(request).execute().use { response ->
        if (response.isSuccessful) {
            val resourceUrl = response.request.url.toString()
            
            // Matches a segment of exactly two lowercase letters between slashes. For example, a
            // landing URL ending in "/gb/" yields region GB.
            val pattern = Pattern.compile("/([a-z]{2})/")
            val matcher = pattern.matcher(resourceUrl)
            
            when {
                // The /intl check runs first, so a URL with both /intl and a two-letter segment is
                // still reported as restricted.
                resourceUrl.contains("/intl") -> 
                    MediaTestResult(false, false, "地区限制")
                
                // isSuccessful already holds here, so this branch admits only 200; any other 2xx
                // code falls through to detection failure.
                response.code == 200 -> {
                    val region: String = if (matcher.find()) {
                        matcher.group(1)?.uppercase() ?: "US"
                    }else{
                        "US"
                    }

                    MediaTestResult(true, true, "完全支持", region)
                }
                else -> MediaTestResult(false, false, "检测失败")
            }
        } else {
            MediaTestResult(false, false, "网络连接失败")
        }
        }

    } catch (e: Exception) {
        MediaTestResult(false, false, "检测失败: ${e.message}")
    }
}
