/*
 * Runs the same playurl probe as the mainland check, but with a different episode and an added
 * cid, and reports success with the region label 港澳台 instead of a country code. Only the first
 * code field in the body is considered.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.model.MediaTestResult
import java.util.regex.Pattern
import okhttp3.Request

suspend fun MediaTestManager.testBilibiliHKMCTW(): MediaTestResult {
    return try {
        // The session value is generated again for each call and goes into the query, as in the
        // mainland check.
        val session = generateRandomString()
        val request = Request.Builder()
            .url("https://api.bilibili.com/pgc/player/web/playurl?avid=18281381&cid=29892777&qn=0&type=&otype=json&ep_id=183799&fourk=1&fnver=0&fnval=16&session=$session&module=bangumi")
            .header("User-Agent", userAgent)
            .build()

        val response = client.newCall(request).execute()

        // A non-2xx status is reported as a network failure, even if its body would contain a
        // code.
        if (response.isSuccessful) {
            val body = response.body?.string() ?: ""
            val pattern = Pattern.compile("\"code\"\\s*:\\s*(-?\\d+)")
            val matcher = pattern.matcher(body)

            if (matcher.find()) {
                // 0 means unlocked, -10403 means not unlocked, and any other captured code is
                // appended to the failure message.
                when (matcher.group(1)) {
                    "0" -> MediaTestResult(true, true, "已解锁港澳台内容", "港澳台")
                    "-10403" -> MediaTestResult(false, false, "未解锁港澳台内容")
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
