/*
 * Checks the region lock by calling a playback URL endpoint on the IO dispatcher and classifying
 * the first numeric "code" field in the JSON reply. A zero code yields an unlocked result tagged
 * with a region label and -10403 yields a locked result. Any other code, a missing code, a non-2xx
 * status or a thrown exception each yields a failure result carrying the reason.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.model.MediaTestResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.Response
import java.util.regex.Pattern

/**
 * Bilibili 台湾限定内容解锁检测测试
 * 检测是否能观看台湾限定内容
 */
suspend fun MediaTestManager.testBilibiliTW(): MediaTestResult {
    return withContext(Dispatchers.IO) {
        try {
            val randomString = generateRandomString()
            val request = Request.Builder()
                .url("https://api.bilibili.com/pgc/player/web/playurl?avid=50762638&cid=100279344&qn=0&type=&otype=json&ep_id=268176&fourk=1&fnver=0&fnval=16&session=$randomString&module=bangumi")
                .header("User-Agent", userAgent)
                .build()

            val response: Response = client.newCall(request).execute()
            if (response.isSuccessful) {
                val body = response.body?.string() ?: ""

                // The pattern allows spaces around the colon and a leading minus, so "code" :
                // -10403 captures -10403. find() uses only the first match in the body, so later
                // "code" fields are ignored.
                val codePattern = Pattern.compile("\"code\"\\s*:\\s*(-?\\d+)")
                val codeMatcher = codePattern.matcher(body)

                if (codeMatcher.find()) {
                    when (codeMatcher.group(1)) {
                        "0" -> MediaTestResult(true, true, "已解锁台湾限定内容", "台湾")
                        "-10403" -> MediaTestResult(false, false, "未解锁台湾限定内容")
                        else -> MediaTestResult(false, false, "检测失败: " + codeMatcher.group(1))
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
}
