/*
 * Runs a chain of three requests against Bahamut Anime. It fetches a device ID, asks for a
 * playback token with that ID, and reads the site's region from the home page only when the token
 * reply looks valid. Each step needs the one before it, so an early failure returns at once with
 * its own result. Any exception along the way gives a failure result with the exception message.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.model.MediaTestResult
import java.util.regex.Pattern
import okhttp3.Request

suspend fun MediaTestManager.testBahamutAnime(): MediaTestResult {
    return try {
        // 获取设备ID
        val deviceIdRequest = Request.Builder()
            .url("https://ani.gamer.com.tw/ajax/getdeviceid.php")
            .header("User-Agent", userAgent)
            .build()

        val deviceIdResponse = client.newCall(deviceIdRequest).execute()

        if (!deviceIdResponse.isSuccessful) {
            deviceIdResponse.close()
            return MediaTestResult(false, false, "网络连接失败")
        }

        val deviceIdBody = deviceIdResponse.body?.string() ?: ""
        // Extracts the quoted deviceid value, which the token URL needs; if it is missing, the
        // function returns a generic failure before making any further request.
        val deviceIdPattern = Pattern.compile("\"deviceid\"\\s*:\\s*\"([^\"]+)\"")
        val deviceIdMatcher = deviceIdPattern.matcher(deviceIdBody)

        if (!deviceIdMatcher.find()) {
            return MediaTestResult(false, false, "检测失败")
        }

        val deviceId = deviceIdMatcher.group(1)

        // 获取令牌
        val tokenRequest = Request.Builder()
            .url("https://ani.gamer.com.tw/ajax/token.php?adID=89422&sn=37783&device=$deviceId")
            .header("User-Agent", userAgent)
            .build()

        val tokenResponse = client.newCall(tokenRequest).execute()

        if (tokenResponse.isSuccessful) {
            val tokenBody = tokenResponse.body?.string() ?: ""

            // The check is case-sensitive: the token reply must contain animeSn, and any other
            // reply counts as region-limited.
            if (tokenBody.contains("animeSn", ignoreCase = false)) {
                // 获取地区信息
                val regionRequest = Request.Builder()
                    .url("https://ani.gamer.com.tw/")
                    .header("User-Agent", userAgent)
                    .build()

                // The status of this home-page request is not checked; an error page simply fails
                // the regex below.
                val regionResponse = client.newCall(regionRequest).execute()

                val regionBody = regionResponse.body?.string() ?: ""
                val regionPattern = Pattern.compile("data-geo=\"([^\"]+)\"")
                val regionMatcher = regionPattern.matcher(regionBody)

                // When no data-geo attribute is found the region falls back to TW, so a success
                // always carries a region.
                val region = if (regionMatcher.find()) regionMatcher.group(1) else "TW"

                MediaTestResult(true, true, "完全支持", region)
            } else {
                MediaTestResult(false, false, "地区限制")
            }
        } else {
            tokenResponse.close()
            MediaTestResult(false, false, "网络连接失败")
        }
    } catch (e: Exception) {
        MediaTestResult(false, false, "检测失败: ${e.message}")
    }
}
