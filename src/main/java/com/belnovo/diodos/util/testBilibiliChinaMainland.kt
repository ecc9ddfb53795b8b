/*
 * Asks Bilibili's playurl API for a fixed episode, adding a new session value each time, and reads
 * the numeric code field of the reply to decide whether mainland-only content plays. Its steps
 * match the Hong Kong/Macau/Taiwan check; only the episode queried and the result labels differ.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.model.MediaTestResult
import java.util.regex.Pattern
import okhttp3.Request

suspend fun MediaTestManager.testBilibiliChinaMainland(): MediaTestResult {
    return try {
        // A new string from generateRandomString() goes into the session query parameter on every
        // call.
        val session = generateRandomString()
        val request = Request.Builder()
            .url("https://api.bilibili.com/pgc/player/web/playurl?avid=82846771&qn=0&type=&otype=json&ep_id=307247&fourk=1&fnver=0&fnval=16&session=$session&module=bangumi")
            .header("User-Agent", userAgent)
            .build()

        val response = client.newCall(request).execute()

        if (response.isSuccessful) {
            val body = response.body?.string() ?: ""
            // Captures the first code integer together with a leading minus sign, so -10403 is
            // matched whole rather than as 10403.
            val pattern = Pattern.compile("\"code\"\\s*:\\s*(-?\\d+)")
            val matcher = pattern.matcher(body)

            if (matcher.find()) {
                // 0 gives success with region CN, -10403 gives the not-unlocked result, and any
                // other code is echoed in the failure message; for example, -404 produces a
                // message that ends in -404.
                when (matcher.group(1)) {
                    "0" -> MediaTestResult(true, true, "已解锁大陆限定内容", "CN")
                    "-10403" -> MediaTestResult(false, false, "未解锁大陆限定内容")
                    else -> MediaTestResult(false, false, "检测失败: ${matcher.group(1)}")
                }
            } else {
                MediaTestResult(false, false, "检测失败")
            }
        } else {
            response.close()
            MediaTestResult(false, false, "网络连接失败")
        }
    } catch (e: Exception) {
        MediaTestResult(false, false, "检测失败: ${e.message}")
    }
}
